/*
 * Renders a bank payment slip as two bitmaps by stamping the fields of a BoletoModel onto front
 * and back template images. Each method decodes its drawable, rotates it 90 degrees and shrinks it
 * to 80% with one matrix, then draws on a mutable copy through a Canvas rotated by another 90
 * degrees. The front also carries an ITF barcode built from barcode_data. Both sides print amounts
 * converted from cents and reference numbers padded with zeros. The two methods share no state, so
 * either can be called alone or in any order.
 */
package com.app.revenda.data.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.app.revenda.R
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.drawTextToBoleto
import com.app.revenda.utils.extensions.encodeAsBitmap
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.formatCnpj
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException

/**
 * Wraps one BoletoModel; every call re-reads the model, so changes to its fields show up in the
 * next render.
 */
class Boleto(val boleto: BoletoModel) {

    /**
     * WriterException is declared for Java callers, since it comes from the barcode encoding step.
     */
    @Throws(WriterException::class)
    fun getBoletoFrontBitmap(context: Context): Bitmap? {

        /* Bitmap */

        val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.boleto)

        // Rotation is about the origin and scaling is applied after it, so the template ends up
        // turned a quarter turn and at 80% of its size.
        val matrix = Matrix().also {
            it.postRotate(90F, 0F, 0F)
            it.postScale(0.8F, 0.8F)
        }
        // createBitmap applies the matrix to the whole source, so the result is the rotated,
        // scaled template.
        val decodedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)

        // A bitmap decoded from resources may not be mutable, and Canvas needs a mutable target,
        // so drawing goes to this ARGB_8888 copy.
        val decodedColorBitmapBoleto = decodedBitmap.copy(Bitmap.Config.ARGB_8888, true)

        // Used only for drawing the barcode bitmap; text drawing goes through drawTextToBoleto.
        val p = Paint()
        // After canvas.rotate(90F), a point (x, y) lands on the bitmap at column -y, row x, so the
        // negative y values below map to positive columns; for example, y = -355 falls 355 pixels
        // in.
        val canvas = Canvas(decodedColorBitmapBoleto)

        /* Vertical */

        canvas.rotate(90F)

        /* Canhoto */

        canvas.drawTextToBoleto(this.boleto.linha_digitacel, 350, -355, 26)
        // The fourth positional argument is the text size, as in the calls that name textSize.
        canvas.drawTextToBoleto(this.boleto.codigo_banco, 240, -355, 26)

        /* Recibo do Sacado */

        // Local de pagamento
        canvas.drawTextToBoleto(
            this.boleto.local_de_pagamento,
            x = 200,
            y = -325
        )

        // Cedente
        canvas.drawTextToBoleto(
            this.boleto.cedente + " - " + this.boleto.cedente_cnpj.formatCnpj(),
            x = 150,
            y = -300
        )


        /* Ficha de Compensação */

        // Instrução 1
        canvas.drawTextToBoleto(
            "Sr. caixa, não receber após 15 dias do vencimento.",
            x = 40,
            y = -225
        )

        // Instrução 2
        canvas.drawTextToBoleto(
            "Após o vencimento multa de 2,0%.",
            x = 40,
            y = -205
        )

        // Instrução 3
        canvas.drawTextToBoleto(
            "Cobrar mora de 0,033% ao dia.",
            x = 40,
            y = -185
        )

        // Pagador
        canvas.drawTextToBoleto(
            this.boleto.pagador,
            x = 120,
            y = -152
        )

        // Cedente
        canvas.drawTextToBoleto(
            this.boleto.cedente,
            x = 150,
            y = -123
        )

        // Código de barras
        val barcodeBitmap = this.boleto.barcode_data.encodeAsBitmap(
            format = BarcodeFormat.ITF,
            img_width = 980,
            img_height = 200
        )
        // Positioned in the same rotated coordinate space as the text; if encodeAsBitmap returns
        // null, the !! throws here.
        canvas.drawBitmap(barcodeBitmap!!, 0F, -100F, p)

        // Vencimento
        canvas.drawTextToBoleto(
            this.boleto.data_vencimento.asString("dd/MM/yyyy"),
            x = 1180,
            y = -325
        )

        // Agência/Código cedente
        val codigoCedenteAgencia =
            this.boleto.codigo_cedente.substring(
                0,
                this.boleto.codigo_cedente.length - 1
            ) +
                    "-" +
                    this.boleto.codigo_cedente.substring(
                        this.boleto.codigo_cedente.length - 1,
                        this.boleto.codigo_cedente.length
                    )
        // codigoCedenteAgencia splits off the last character as the check digit, so "123456"
        // becomes "12345-6"; an empty codigo_cedente makes substring throw.
        canvas.drawTextToBoleto(
            this.boleto.agencia + "/" + codigoCedenteAgencia,
            x = 1180,
            y = -300
        )

        // Nosso número
        val nosso_numero = String.format("%012d", this.boleto.nosso_numero.toInt())
        // The %012d format pads to 12 digits with leading zeros, so 345 prints as 000000000345;
        // nosso_numero must convert with toInt().
        canvas.drawTextToBoleto(nosso_numero, x = 1180, y = -275)

        // Valor cobrado
        var valorCobrado = (this.boleto.valor.toFloat() / 100F).formatMoney()
        // valor is treated as cents: 12345 becomes 123.45 before formatMoney, and any "R$" in its
        // output is removed so the box shows only the number.
        canvas.drawTextToBoleto(
            "${valorCobrado.replace("R$", "")}",
            x = 1180,
            y = -250
        )

        // Desconto
        canvas.drawTextToBoleto(
            "0,00",
            x = 1180,
            y = -225
        )

        // (-) outras deduções
        canvas.drawTextToBoleto(
            "0,00",
            x = 1180,
            y = -200
        )

        // (-) mora ou multa
        canvas.drawTextToBoleto(
            "0,00",
            x = 1180,
            y = -175
        )

        // (+) outros acréscimos
        canvas.drawTextToBoleto(
            "0,00",
            x = 1180,
            y = -150
        )

        // (=) valor cobrado
        valorCobrado = (this.boleto.valor.toFloat() / 100F).formatMoney()
        // Prints the same cents-based amount as the charged-value box, larger at size 26, in the
        // total field near the bottom.
        canvas.drawTextToBoleto(
            "${valorCobrado.replace("R$", "")}",
            x = 1065,
            y = -90,
            textSize = 26
        )
        // Returns the drawn copy; the template bitmaps decoded above are not returned.
        return decodedColorBitmapBoleto
    }

    /**
     * Uses the same decode, rotate, copy and canvas steps as the front, but with the back template
     * and no barcode; most text is drawn at sizes 16 and 18.
     */
    fun getBoletoBackBitmap(context: Context): Bitmap {

        /* Bitmap */

        val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.boleto_back)

        val matrix = Matrix().also {
            it.postRotate(90F, 0F, 0F)
            it.postScale(0.8F, 0.8F)
        }
        val decodedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)

        val decodedColorBitmapBoleto = decodedBitmap.copy(Bitmap.Config.ARGB_8888, true)

        val canvas = Canvas(decodedColorBitmapBoleto)

        /* Vertical */

        canvas.rotate(90F)

        /* Boleto */

        // Beneficiário
        canvas.drawTextToBoleto(
            this.boleto.cedente,
            x = 30,
            y = -325,
            textSize = 18
        )

        // Pagador
        canvas.drawTextToBoleto(
            this.boleto.pagador,
            x = 450,
            y = -325,
            textSize = 18
        )


        // Número do documento
        val numero_documento = String.format("%09d", this.boleto.numero_documento.toInt())
        // The %09d format pads to 9 digits, so 42 prints as 000000042; numero_documento must
        // convert with toInt().
        canvas.drawTextToBoleto(
            numero_documento,
            x = 30,
            y = -268,
            textSize = 16
        )

        // Espécie do documento
        canvas.drawTextToBoleto(
            "",
            x = 300,
            y = -268,
            textSize = 16
        )

        // Data do documento
        canvas.drawTextToBoleto(
            this.boleto.data_emissao.asString("dd/MM/yyyy"),
            x = 580,
            y = -268,
            textSize = 16
        )

        // Espécie de documento
        canvas.drawTextToBoleto(
            "DS",
            x = 30,
            y = -225,
            16
        )

        // Aceite
        canvas.drawTextToBoleto(
            "N",
            x = 235,
            y = -225,
            16
        )

        // Espécie
        canvas.drawTextToBoleto(
            "R$",
            x = 455,
            y = -225,
            16
        )

        // Carteira
        canvas.drawTextToBoleto(
            this.boleto.carteira,
            x = 655,
            y = -225,
            16
        )

        // Nosso número
        val cod_cedente = this.boleto.codigo_cedente
        // Same 12-digit padding as the front. Unlike the front, the agency code is printed as
        // stored, without the hyphen split.
        val nosso_num = String.format("%012d", this.boleto.nosso_numero.toInt())
        // For example, codigo_cedente "123456", nosso_numero 345 and check digit "7" print as
        // "AG./COD.BENEF.: 123456 NS NUM.: 000000000345-7".
        canvas.drawTextToBoleto(
            "AG./COD.BENEF.: " + cod_cedente + " NS NUM.: " + nosso_num + "-" + this.boleto.nosso_numero_dv,
            x = 30,
            y = -190
        )

        // Endereço do beneficiário
        canvas.drawTextToBoleto(
            "End. Benef.: " + this.boleto.endereco,
            x = 30,
            y = -175
        )

        // Endereço do pagador
        canvas.drawTextToBoleto(
            "End. Pag.: " + this.boleto.pagador_endereco,
            x = 30,
            y = -160
        )

        // Instrução 1
        canvas.drawTextToBoleto(
            "Sr. Caixa, não receber após vencimento.",
            x = 30,
            y = -145
        )

        // Instrução 2
        canvas.drawTextToBoleto(
            "Após o vencimento cobrar multa de 2%.",
            x = 30,
            y = -130
        )

        // Instrução 3
        canvas.drawTextToBoleto(
            "Cobrar mora de 0,033% ao dia.",
            x = 30,
            y = -115
        )

        /* (+) Parte superior direita */

        // Vencimento
        canvas.drawTextToBoleto(
            this.boleto.data_vencimento.asString("dd/MM/yyyy"),
            x = 860,
            y = -325,
            18
        )

        // Valor cobrado
        var valorCobrado = (this.boleto.valor.toFloat() / 100F).formatMoney()
        // Amount in cents divided by 100 and stripped of "R$", as on the front, at size 18.
        canvas.drawTextToBoleto(
            "${valorCobrado.replace("R$", "")}",
            x = 980,
            y = -280,
            18
        )

        // Desconto
        canvas.drawTextToBoleto(
            "0,00",
            x = 980,
            y = -235,
            18
        )

        // (-) outras deduções
        canvas.drawTextToBoleto(
            "0,00",
            x = 980,
            y = -190,
            18
        )

        // (-) mora ou multa
        canvas.drawTextToBoleto(
            "0,00",
            x = 980,
            y = -145,
            18
        )

        // (+) outros acréscimos
        canvas.drawTextToBoleto(
            "0,00",
            x = 980,
            y = -100,
            18
        )

        // (=) valor cobrado
        valorCobrado = (this.boleto.valor.toFloat() / 100F).formatMoney()
        // The total repeats the same value at size 26.
        canvas.drawTextToBoleto(
            "${valorCobrado.replace("R$", "")}",
            x = 860,
            y = -30,
            textSize = 26
        )

        // Returns the mutable copy that holds all the drawn fields.
        return decodedColorBitmapBoleto
    }

}
