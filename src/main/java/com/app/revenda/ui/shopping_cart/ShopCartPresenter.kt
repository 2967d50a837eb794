/*
 * Sends a bet to the API and turns the stored response into a ticket image that can be printed,
 * saved as a JPEG in Downloads, or shared through WhatsApp as a PDF. A successful apostar stores
 * resposta and a new ApostaUnico built from the sent bet in apostaPresenter. buildBilhete,
 * printBilheteHeader and printPalpites read both of them, so printing or sharing only works after
 * a successful bet. buildBilhete feeds one TicketBuilder through the header and guess sections for
 * each ticket and each teimosinha. sendWhatsapp and the emulator branch of printBilhete write the
 * image with saveBitmap, and envieBilheteWhatsapp reads that same file path. printBilhete uses
 * flagImprimindo and isBoletoPrinted to block a second print.
 */
package com.app.revenda.ui.shopping_cart

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Environment
import android.support.v4.content.FileProvider
import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.data.models.RespostaBilheteUnico
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.LocationHelper
import com.app.revenda.utils.PDFUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.VersionInfoHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateNow
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.parseArmyLongDate
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import kotlin.math.roundToInt

class ShopCartPresenter(val apiInterface: ApiInterface, val printer: Printer) : ShopCartContract.Presenter {

    /**
     * Nullable after detachView, so every call on the view goes through ?. and does nothing once
     * the screen is gone.
     */
    internal var view: ShopCartContract.View? = null
    /**
     * Set by attachView and start, and replaced by sendWhatsapp; apostar and envieBilheteWhatsapp
     * dereference it with !!, so one of those must run first.
     */
    var context: Context? = null
    /**
     * Response of the last successful bet; its bilhetes are matched by index to
     * apostaPresenter.bilhetes, and it supplies dtAposta and cdSegurancaUnico for the ticket.
     */
    var resposta: RespostaUnico? = null
    /**
     * Its idBilheteUnico is split on "." and the second segment is used as the terminal id on the
     * ticket and in the QR code; the code uses it with !!.
     */
    internal var apostaPresenter: ApostaUnico? = null
    /**
     * Set to true when a real print starts; within this class it goes back to false only when
     * printing throws, so the same ticket prints once.
     */
    private var isBoletoPrinted = false

    /**
     * Read once at construction; a missing config gives the text "null". It is compared with
     * "RP15" to choose the RP15 ticket layouts.
     */
    val idPrograma = (StartupDataHelper.loadConfig()?.idPrograma).toString()
    /**
     * True while the background print thread runs; printBilhete checks it to reject overlapping
     * prints.
     */
    internal var flagImprimindo = false

    /**
     * Loaded once at construction; supplies the prize-validity and footer messages printed under
     * the QR code.
     */
    val appConfig: AppConfig? = loadConfig()

    override fun start() {
        this.context = view?.parentActivity
    }

    override fun attachView(view: ShopCartContract.View) {
        this.view = view
        this.context = view.parentActivity
    }

    override fun detachView() {
        this.view = null
    }


    /**
     * Stamps the date, builds the ticket id from region and terminal, and attaches location and
     * app version before sending. Only a reply with idTransacao counts as success.
     */
    override fun apostar(cpf: String, aposta: ApostaUnico, idRegiao: String, idTerminal: String) {

        aposta.dataAposta = dateNow()
        aposta.gerarIDBilheteUnico(idRegiao, idTerminal)

        view?.showLoader(true, "Apostando...", "Apostando...")

        // With no known location both parts become the text "null", giving "null,null".
        aposta.latLong = (LocationHelper.lastLocation?.latitude.toString() + "," + LocationHelper.lastLocation?.longitude.toString())
        aposta.version = VersionInfoHelper.getInfo(context!!)

        apiInterface.sendEvent(RevendaAPIEvent.apostar, aposta, RespostaUnico::class.java) { it ->

            view?.showLoader(false)

            if (it?.error != null) {

                // An error message containing this text sends the user to the splash screen to
                // update and shows the message as a toast; any other error is shown as an alert.
                if (it.error?.message?.contains("antiga favor atualizar!") == true) {
                    view?.chamarSplashParaAtualizar()
                    view?.showToast(it?.error!!.message!!)
                } else
                    view?.showAlert("Atenção!!", it?.error?.message)

            } else if (it.data?.idTransacao != null) {
                // Stored before the dialog opens, because the dialog's print and share actions
                // rebuild the ticket from these two fields.
                resposta = it.data
                apostaPresenter = ApostaUnico(aposta)

                view?.showBilheteDialog(it.data!!)

            } else {
                view?.showAlert("Erro!", "Houve algum problema ao processar a aposta.")
            }
        }
    }

    /**
     * Closing the ticket dialog empties the cart view and then closes it.
     */
    override fun bilheteDidClose() {
        view?.clear()
        view?.close()
    }

    /**
     * Writes the ticket header into the shared builder. A text with dropLine = false keeps the
     * next text on the same line, so each label sits left and its value right. The number of the
     * game is padded to five digits: 42 becomes "00042". Emission comes from resposta.dtAposta,
     * but the bet date comes from the given bilheteResposta. A teimosinha therefore shows its own
     * contest date under the same emission time.
     */
    fun printBilheteHeader(ticketBuilder: TicketBuilder, bilheteResposta: RespostaBilheteUnico?, bilheteEnviado: ApostaUnico.BilheteUnico?) {

        //<editor-fold desc="Cabecalho">
        ticketBuilder
                .text(bilheteResposta?.msgCabecalho ?: "", typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Center)
                .text("Nº Bilhete:", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
                .text(apostaPresenter?.idBilheteUnico!!, align = TicketItemAlign.Right)
                .text("Emissão:", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
                .text(resposta?.let { parseArmyLongDate(it.dtAposta)?.asString("dd/MM/yyyy HH:mm:ss") } ?: "", align = TicketItemAlign.Right)
                .text(" ", dropLine = true)
                .text(apostaPresenter?.idBilheteUnico!!.split(".")[1], typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = false, isLabel = true)
                .text("NR JOGO: " + bilheteResposta?.nrJogo.toString().padStart(5,'0'), fontSize = 30f, align = TicketItemAlign.Right)
                .text("Data Aposta: ", typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = false)
                .text(bilheteResposta?.let { parseArmyLongDate(it.dtConcurso)?.asString("dd/MM/yyyy") } ?: "", fontSize = 30f, align = TicketItemAlign.Right)
                .text(bilheteEnviado?.dsLoteria ?: "", typeface = Typeface.DEFAULT_BOLD, fontSize = 32f)
        //</editor-fold>

    }

    /**
     * Converts the first AppConfigRealm with toObject inside use, so the Realm instance is closed
     * when the value is returned; null when there is no row.
     */
    private fun loadConfig(): AppConfig? {

        Realm.getDefaultInstance().use { realm ->

            return realm.where(AppConfigRealm::class.java).findFirst()?.toObject()

        }
    }

    /**
     * Writes each guess as modality, contest, numbers and amounts, and sums valorTotal into the
     * printed TOTAL. Then it adds the optional result, the QR code, the config messages and the
     * signature block. It runs once per ticket and once per teimosinha.
     */
    fun printPalpites(ticketBuilder: TicketBuilder, bilhete: ApostaUnico.BilheteUnico?, bilheteResposta: RespostaBilheteUnico?) {

        var totalLoteria = 0.0

        //<editor-fold desc="Palpites">
        bilhete?.palpites?.forEach { palpite ->

            if (idPrograma=="RP15") {
                ticketBuilder.text("${palpite.modalidade}", typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = true, isLabel = false, breakLineCharacter = "-")
            } else {
                    ticketBuilder.text("${palpite.modalidade} ${palpite.getPremioLabel()}", typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = true, isLabel = false, breakLineCharacter = "-")
            }

            // The contest line is skipped only when a response is present and its idConcurso is 0.
            if (!(bilheteResposta != null && bilheteResposta!!.idConcurso == 0)){
                ticketBuilder.text("CONCURSO: ${bilheteResposta?.idConcurso}", typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = true, isLabel = false, breakLineCharacter = "-")
            }

            // Each number string is split on "." and laid out three groups per line, with a blank
            // line between numbers: "01.02.03.04.05" prints as "01.02.03" then "04.05".
            if ((palpite.idModalidade == "E" && idPrograma != "RP15") || palpite.idModalidade == "P") {
                val texto=palpite.numeros.map { numero ->
                                val elementos = numero.split(".")
                                val linhas = elementos.chunked(3) { it.joinToString(".") }
                                linhas.joinToString("\n")
                            }.joinToString("\n\n")
                ticketBuilder.text(texto, typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = true, isLabel = false, breakLineCharacter = " ")
            } else {
                if (idPrograma =="RP15" && listOf("N", "F", "H", "L").indexOf(palpite.idModalidade) != -1) {
                    ticketBuilder.text(palpite.numeros.map { it.chunked(1).joinToString(".") }.joinToString(" - "), typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = true, isLabel = false, breakLineCharacter = " ")
                } else {
                    ticketBuilder.text(palpite.numeros.joinToString(" - "), typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = true, isLabel = false, breakLineCharacter = " ")
                }
            }

            totalLoteria += palpite.valorTotal

            // RP15 prints one line per prize with the unit value (comma decimal, padded to 6, so
            // 2.5 becomes "   2,5") and the padded total. Then it prints a marker line with the
            // game number and emission time. Other programs print the guess count and total on one
            // line.
            if (idPrograma=="RP15") {
                for (premio in palpite.premiosEnvio) {
                    ticketBuilder.text("${premio.getPremioLabel(palpite.idModalidade)}", typeface = Typeface.DEFAULT_BOLD, dropLine = false)
                            .text("R$ ${premio.valor.toString().replace(".",",").padStart(6,' ')} R$ ${premio.valorTotal.formatDecimal().padStart(8,' ')}", typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Right)
                }

                ticketBuilder.text("x-x ${bilheteResposta?.nrJogo.toString().padStart(5,'0')} ${resposta?.let { parseArmyLongDate(it.dtAposta)?.asString("dd/MM/yyyy HH:mm:ss") } ?: ""} x-x\n", align = TicketItemAlign.Center, fontSize = 20f, dropLine = true)
            } else {
                ticketBuilder
                        .text("    Qtd: ${palpite.qtdPalpites()}", typeface = Typeface.DEFAULT_BOLD, fontSize = 30f, dropLine = false, isLabel = false)
                        .text(palpite.valorTotal.formatMoney(), typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Right, fontSize = 30f)
            }

        }

        // The gift thousand line appears only when the response carries a non-empty value.
        if (!bilheteResposta?.milharBrinde.isNullOrEmpty())
            ticketBuilder.text("Milhar Brinde: ${bilheteResposta?.milharBrinde}", typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Center, dropLine = false)

        ticketBuilder.text(" ", dropLine = true)
                .text("TOTAL: ${totalLoteria.formatMoney()}", typeface = Typeface.DEFAULT_BOLD, fontSize = 32f)
        //</editor-fold desc="Palpites">


        if (bilhete?.idLoteria == 29) {
            // A "#" in the result text becomes a line break on the ticket.
            ticketBuilder.text(if (bilheteResposta != null && bilheteResposta.resultado != null) bilheteResposta.resultado!!.replace("#", "\n") else null.toString(), typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Center, fontSize = 32f)
        }

        // The QR content is this terminal segment, the five-digit game number, the contest date as
        // ddMMyyyyHHmm and "001". Segment "123" with game 42 gives "12300042" followed by the date
        // digits and "001". The signature for the same values is "123/00042".
        val idTerminal = apostaPresenter?.idBilheteUnico!!.split(".")[1]
        val sequencialJogo = bilheteResposta?.nrJogo.toString().padStart(5, '0')
        val dtAposta = if (bilheteResposta == null) null else parseArmyLongDate(bilheteResposta!!.dtConcurso)?.asString("ddMMyyyyHHmm")
        val assinaturaDigital = idTerminal + "/" + sequencialJogo
        var widthQRCode = 250
        var heightQRCode = 250
        // Region R12 prints a larger 350×350 QR code instead of 250×250.
        if (view?.parentActivity?.idRegiao == "R12") {
            widthQRCode = 350
            heightQRCode = 350
        }

        // The security code line reads cdSegurancaUnico, a dash, then the game number.
        ticketBuilder.text("${resposta?.cdSegurancaUnico}-${bilheteResposta?.nrJogo}", align = TicketItemAlign.Center, fontSize = 20f)
                .qrCode(idTerminal + sequencialJogo + dtAposta + "001", widthQRCode, heightQRCode)
                .text(appConfig?.msgValidadePremio ?: "", fontSize = 22f, align = TicketItemAlign.Center)
                .text(appConfig?.msgRodape?.replace("#", "\n") ?: "", fontSize = 22f, align = TicketItemAlign.Center)

        ticketBuilder.text("\n", dropLine = true)
                .text("____________________", align = TicketItemAlign.Center, typeface = Typeface.MONOSPACE)
                .text(assinaturaDigital, typeface = Typeface.DEFAULT_BOLD, align = TicketItemAlign.Center, fontSize = 22f)
                .text("\n", dropLine = true)

    }

    /**
     * Uses the custom ic_impressao.png logo when present, otherwise the bundled drawable. It pairs
     * response tickets with sent tickets by position, so both lists must line up. With no
     * resposta, the image holds only the logo and the grand total.
     */
    fun buildBilhete(context: Context): Bitmap {

        val customIconHelper = CustomImageHelper(context)

        var logo = customIconHelper.getBitmap("ic_impressao.png") ?: bitmapFrom(context, R.drawable.logo)
        // The scale factor is 1, so the scaled logo keeps its original size.
        val newWidth = (logo.width.toDouble() * 1).roundToInt()
        val newHeight = (logo.height.toDouble() * 1).roundToInt()
        logo = Bitmap.createScaledBitmap(logo, newWidth, newHeight, false)

        val builder = TicketBuilder().text(" ").image(logo)

        //<editor-fold desc="Palpites">
        resposta?.bilhetes?.indices?.forEach { index ->

            val bilheteResposta = resposta?.bilhetes?.get(index)

            val bilheteEnviado = apostaPresenter?.bilhetes!![index]

            printBilheteHeader(builder, bilheteResposta, bilheteEnviado)
            printPalpites(builder, bilheteEnviado, bilheteResposta)

            // Each teimosinha repeats the header and the guesses with its own response data
            // (concurso, game number and codes).
            if (bilheteResposta?.teimosinhas?.isNotEmpty() == true)
                bilheteResposta?.teimosinhas?.forEach {
                    printBilheteHeader(builder, it, bilheteEnviado)
                    printPalpites(builder, bilheteEnviado, it)
                }
        }
        //</editor-fold desc="Palpites">

        builder.line().text("TOTAL GERAL: " + apostaPresenter?.valorTotal?.formatMoney(), typeface = Typeface.DEFAULT_BOLD, fontSize = 30f)

        // Renders everything added so far into one bitmap with footer spacing of 10.
        return builder.build(footerSpacing = 10)
    }

    /**
     * Builds and saves the ticket image, then shares it. The "Contato" type sends the file at
     * once. Any other type first opens a chat with the number, after registering
     * onWhatsappResponse so the file is sent afterwards.
     */
    override fun sendWhatsapp(context: Context, celular: String, tipo: String) {

        this.celular = celular
        this.context = context

        val bilhete = buildBilhete(context)

        val ok = saveBitmap(bilhete, context)

        if (ok == false) {
            view?.showAlert("Erro", "Problema para salvar o bilhete no dispositivo.")
            return
        }

        if (tipo == "Contato")
            envieBilheteWhatsapp()
        else {
            view?.parentActivity?.onWhatsappResponse = { envieBilheteWhatsapp() }
            envieWhatsappSimples(context as Activity, celular)
        }

    }

    /**
     * Number kept from the last sendWhatsapp call.
     */
    var celular = ""

    /**
     * Needs the JPEG written by saveBitmap. PDFUtils.imageToPDF converts it and returns the PDF
     * path, which FileProvider turns into a content URI. The intent grants read permission on that
     * URI and targets the WhatsApp package. If WhatsApp is not installed,
     * ActivityNotFoundException gives a specific toast.
     */
    fun envieBilheteWhatsapp() {

        try {

            val imageFile = File(PDFUtils.imageToPDF(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg"))

            val fileUri = FileProvider.getUriForFile(context!!, "com.app.revenda.fileprovider", imageFile)

            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg")
            // Only the JPEG is removed after conversion; the PDF stays for the share intent to
            // read.
            file.delete()

            val share = Intent(Intent.ACTION_SEND)
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setPackage("com.whatsapp");//package for WhatsApp
            share.type = "application/pdf"
            share.putExtra(Intent.EXTRA_STREAM, fileUri)

            context?.startActivity(share)

        } catch (e: ActivityNotFoundException) {
            view?.showToast("Whatsapp have not been installed.")
        } catch (ex: Exception) {
            view?.showToast("Whatsapp: " + ex.message.toString())
        }

    }

    /**
     * Opens a WhatsApp chat with the number and a pre-filled message. The result code comes from
     * the parent activity, falling back to 666 when it is unavailable. Failures are only printed
     * to the log.
     */
    fun envieWhatsappSimples(context: Activity, celular: String) {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            // the digits of the number only; the field's mask (CellPhoneUtils) already starts with the country code
            val toNumber = celular.replace("+", "").replace("(", "").replace(")", "").replace("-", "").replace(Regex("\\s"), "")
            // For example, "+55 (11) 98765-4321" becomes "5511987654321".
            val url = "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + URLEncoder.encode("Olá .. seu bilhete será enviado em seguida...", "UTF-8")
            intent.setPackage("com.whatsapp")
            intent.data = Uri.parse(url)
            // The chat is opened only when some activity can handle the intent; otherwise nothing
            // happens.
            if (intent.resolveActivity(pm) != null) {
                context.startActivityForResult(intent, this.view?.parentActivity?.CODE_CALLING_WHATSAPP ?: 666)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Draws the ticket onto a white bitmap before saving, because JPEG has no alpha channel. The
     * file is written to Downloads/bilhete.jpg, replacing any earlier ticket. Returns false, with
     * a toast, when writing or closing fails.
     */
    fun saveBitmap(image: Bitmap, context: Context): Boolean {
        var out: FileOutputStream? = null

        var result = true

        try {

            val imageWithBG = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_4444)  // Create a new image sized the same as the input bitmap
            imageWithBG.eraseColor(Color.WHITE)  // Draw the color that shall form the background
            val canvas = Canvas(imageWithBG)
            canvas.drawBitmap(image, 0f, 0f, null)  // Draw the old bitmap onto it

            out = FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg")
            // JPEG quality 70 keeps the file small for sharing.
            imageWithBG.compress(Bitmap.CompressFormat.JPEG, 70, out)

        } catch (e: Exception) {
            result = false
            view?.showToast("Erro1: " + e.message.toString())

            e.printStackTrace()
        } finally {
            // The stream is closed in finally so it is released even when compress throws.
            try {
                if (out != null) {
                    out.close()
                }
            } catch (e: IOException) {
                result = false
                view?.showToast("Erro2: " + e.message.toString())

                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * Test step that PrintBilheteJob runs on a background dispatcher; it does no work of its own.
     */
    suspend fun somenteTeste() {
    }

    /**
     * On a real device three guards each show a toast, call the callback and return: the activity
     * is already printing, this presenter is printing, or the ticket was already printed. On
     * emulators or developer devices the ticket is saved as a JPEG instead of being printed.
     */
    override fun printBilhete(context: Context, callback: () -> Unit) {

        if (!DeviceUtils.isEmulator() && !DeviceUtils.checkIsDeveloperLocalDevice(context)) {
            // The context must be a MainActivity here; any other type makes this cast throw.
            if ((context as MainActivity).jaEstaImprimindo) {
                view?.showToast("Bilhete já está sendo impresso!")

                callback()
                return
            }

            if (flagImprimindo) {
                view?.showToast("Bilhete está sendo impresso ... aguarde ... ")
                callback()
                return
            }

            if (isBoletoPrinted) {
                view?.showToast("Bilhete já foi impresso!")
                callback()
                return

            }

            var flagError = false


            // Both flags are set before the thread starts, so a second tap during printing hits
            // the guards above.
            flagImprimindo = true
            isBoletoPrinted = true

            // printing runs off the calling thread
            Thread(Runnable {
                try {
                    printer.printImage(buildBilhete(context))
                } catch (e: Exception) {
                    flagError = true
                    e.printStackTrace()
                }
                // A failed print clears isBoletoPrinted so the user can try again.
                if (flagError) isBoletoPrinted = false
                flagImprimindo = false
                // The callback touches the dialog's views, so it runs on the main thread.
                Handler(Looper.getMainLooper()).post { callback() }
            }).start()
        } else {
            // When saving fails the alert is shown, but the toast and callback still follow.
            val bilhete = buildBilhete(context)

            val ok = saveBitmap(bilhete, context)

            if (ok == false) {
                view?.showAlert("Erro", "Problema para salvar o bilhete no dispositivo.")

            }

            view?.showToast("Emulador detectado! Bilhete salvo em jpg!")
            callback()

        }
    }
}
