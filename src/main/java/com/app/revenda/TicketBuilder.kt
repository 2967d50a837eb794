/*
 * Collects text and image fragments through chained calls and renders them top to bottom onto a
 * single ARGB_4444 bitmap. text measures each newline-separated piece with its Paint when it is
 * added, and qrCode turns a string into a bitmap that is passed to image. build allocates a bitmap
 * sized from the sum of fragment heights, places each fragment from the previous one's height,
 * width and dropLine, wraps overlong text through breakTextLines, and calls expandBitmap to grow
 * the page. The image and canvas fields are shared by build, breakTextLines and expandBitmap and
 * are replaced together; build clears the fragment list when it is done.
 */
package com.app.revenda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

import com.app.revenda.utils.extensions.asString
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.itextpdf.text.pdf.BarcodePDF417

import java.util.Date

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import net.glxn.qrgen.android.QRCode

class TicketBuilder {

    /**
     * Fragments queued by text and image, read by build in insertion order and then replaced with
     * an empty list.
     */
    private var printFragments = mutableListOf<TicketItem>()
    /**
     * build replaces this with the real page and expandBitmap with taller copies; canvas must
     * always draw onto the current value.
     */
    var image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444)
    private var canvas = Canvas(image)

    /**
     * The label uses dropLine false, so the date that follows is placed on the same row, right
     * after it.
     */
    fun test(): Bitmap {
        return line()
            .text("TESTE", Typeface.DEFAULT_BOLD, TicketItemAlign.Center)
            .line()
            .text("TESTE REALIZADO ÀS: ", Typeface.DEFAULT_BOLD, TicketItemAlign.Left, 22f, false)
            .text(Date().asString("dd/MM/yyyy HH:mm"))
            .line()
            .build()
    }

    /**
     * build recognises text starting with "------" and draws it unwrapped even when it is wider
     * than the page.
     */
    fun line(): TicketBuilder {
        return text("----------------------------------------------", fontSize = 32f)
    }

    /**
     * Each empty fragment still has the full font height, so n calls move later content down n
     * rows; zero or negative n adds nothing.
     */
    fun dropLine(n: Int): TicketBuilder {
        if(n >= 0) {
            for (i in 1..n) {
                text("")
            }
        }
        return this
    }

    fun qrCode(str: String, width: Int = 250, height: Int = 250): TicketBuilder {
        val bitmap = QRCode.from(str)
            .withSize(width, height)
            .withErrorCorrection(ErrorCorrectionLevel.Q)
            .bitmap()

        return image(bitmap)
    }

    fun barCode(str:String, width: Int = 250, height: Int = 250):TicketBuilder{
        BarcodePDF417()

        return this
    }

    fun text(
        str: String,
        typeface: Typeface = Typeface.DEFAULT,
        align: TicketItemAlign = TicketItemAlign.Left,
        fontSize: Float = 25f,
        dropLine: Boolean = true,
        isLabel:Boolean = false,
        breakLineCharacter:String = " "
    ): TicketBuilder {

        // Each newline-separated piece becomes its own fragment with the same style; its width and
        // height (descent minus ascent, rounded up) are measured here, so build never re-measures.
        str.split("\n").forEach {partial->
            val paint = Paint().apply {
                this.typeface = typeface
                this.textSize = fontSize
            }

            printFragments.add(
                TicketItemText(
                    height = ceil(paint.descent().toDouble() - paint.ascent()),
                    width = ceil(paint.measureText(partial).toDouble()),
                    align = align,
                    str = partial,
                    paint = paint,
                    dropLine = dropLine,
                    isLabelToAValue = isLabel,
                    breakCharacter = breakLineCharacter
                )
            )
        }
        return this
    }

    fun image(
        img: Bitmap,
        align: TicketItemAlign = TicketItemAlign.Center,
        dropLine: Boolean = true
    ): TicketBuilder {
        printFragments.add(
            TicketItemImage(
                image = img,
                width = img.width.toDouble(),
                height = img.height.toDouble(),
                align = align,
                dropLine = dropLine
            )
        )
        return this
    }

    private fun sizeCharacterBreakLine(
            text: String,
            breakCharacter: String
    ): Int{
        // Returns how many characters follow the last break character, or the last '.' if there is
        // none; "ABC DEF" with " " gives 7 - 4 = 3, "AB.CD" gives 2, and text with neither gives
        // 0, so the cut falls at the last boundary.
        val lastSpaceIndex = text.lastIndexOf(breakCharacter)
        val lastPointIndex = text.lastIndexOf(".")

        return text.length - if(lastSpaceIndex == -1){
            (if(lastPointIndex == -1) text.length else lastPointIndex + 1)
        }else{
            lastSpaceIndex + 1
        }
    }

    /**
     * Each trim strips only leading and trailing runs of one character, applied one kind after
     * another.
     */
    private fun trimString(str:String):String =
        str.trim('\n').trim('\b').trim('\r').trim('\t')

    private fun breakTextLines(
        item: TicketItemText,
        x: Int,
        y: Int,
        width: Int,
        spaceBetweenLines:Int,
        nextItem:TicketItem
    ):Int{
        // Any exception is logged and the original y is returned, while lines already drawn stay
        // on the canvas.
        try {
            var dynamicY : Int = y
            var dynamicWidth: Int = width

            //ajusta a quantidade de caracteres a ser quebrado se o item for um label
            if(item.isLabelToAValue) dynamicWidth = ceil(width - nextItem.width).toInt()

            //obtem a quantidade maxima de caracteres a ser impressos por linha
            val characterWidth = ceil(item.width / item.str.length)
            // Uses an average character width: width 300 over 20 characters gives 15, so with a
            // width of 381 and x at 0 the first line holds 25 characters before backing off to the
            // last break.
            val firstLineLength = ((dynamicWidth - x) / characterWidth).toInt()
            var end = firstLineLength.minus(sizeCharacterBreakLine(item.str.substring(0,firstLineLength), item.breakCharacter))

            //realiza os crop do text conforme a quantidade maxima de characters por linha
            canvas.drawText(trimString(item.str.substring(0, end)), x.toFloat(), (dynamicY + 30f), item.paint)
            // Only the first line starts at x; continuation lines are drawn from 0f.
            var cropStr = trimString(item.str.substring(end, item.str.length))

            while(cropStr.isNotEmpty()){
                //expande o bitmap para a proxima linha a ser impressa
                dynamicY += item.height.toInt()

                // A tail shorter than the per-line capacity is drawn whole; otherwise it is cut at
                // the last break inside that capacity.
                if(cropStr.length < (dynamicWidth / characterWidth)) {
                    end = cropStr.length
                } else {
                    end = (dynamicWidth / characterWidth).toInt()
                    end -= sizeCharacterBreakLine(cropStr.substring(0 , end), item.breakCharacter)
                }
                canvas.drawText(trimString(cropStr.substring(0, end)), 0f, (dynamicY + 30f), item.paint)
                cropStr = trimString(cropStr.substring(end, cropStr.length))

                //redimenciona o canvas a medida que as linhas sejam processadas
                expandBitmap(dynamicY)
            }
            // This is the top of the last drawn line, so the next fragment is offset from there by
            // one line height.
            return dynamicY
        }catch(ex:Exception){
            Log.d("TicketBuilder", item.str + '\n' + ex.message)
        }
        return y
    }

    fun expandBitmap(y:Int): Unit{
        // Será expandido o bitmap caso a posição que for dar poderá ocorrer um pane no canvas.
        if(y >= image.height - 1000){
            try {
                val newBitmap = Bitmap.createBitmap(image.width, image.height + 5000, Bitmap.Config.ARGB_4444)
                val newCanvas = Canvas(newBitmap)
                newCanvas.drawBitmap(image, 0f, 0f, Paint())

                canvas = newCanvas
                image = newBitmap
            }catch (ex:Exception){
                Log.d("Image", ex.message.toString())
            }
        }
    }

    fun build(
        width: Int = 381,
        verticalSpacing: Int = 0,
        horizontalSpacing: Int = 0,
        footerSpacing: Int = 180
    ): Bitmap {
        // Ten 30-row fragments with the defaults give 10 × (30 + 0 + 180) = 2100, plus 5060 more
        // rows below.
        val totalHeight = printFragments.sumBy{ it.height.toInt() + verticalSpacing + footerSpacing }

        image = Bitmap.createBitmap(width, totalHeight + 60 + 5000, Bitmap.Config.ARGB_4444)
        canvas = Canvas(image)

        var x = 0
        var y = 0
        // y is the top of the current fragment; each case first advances it by the previous
        // fragment's height.
        printFragments.forEachIndexed { i, f ->

            when (f.align) {
                TicketItemAlign.Left -> {
                    // For i = 0 this reads fragment 0 itself, and the i > 0 check keeps y at 0.
                    val previousDropLine = printFragments[max(0, i - 1)].dropLine
                    y += if (i > 0 && previousDropLine) printFragments[max(0, i - 1)].height.toInt() + verticalSpacing else 0
                    // When the previous fragment kept the row (dropLine false), this one is placed
                    // right after it; otherwise it starts at the left edge.
                    x = if (!previousDropLine) x + printFragments[max(
                        0,
                        i - 1
                    )].width.toInt() + horizontalSpacing else 0
                }

                TicketItemAlign.Right -> {
                    val previousDropLine = printFragments[max(0, i - 1)].dropLine
                    y += if (i > 0 && previousDropLine) printFragments[max(0, i - 1)].height.toInt() + verticalSpacing else 0
                    // Right-aligned items end flush with the page width.
                    x = width - f.width.toInt()
                }

                TicketItemAlign.Center -> {
                    // Centered items always move down by the previous height, even at i = 0 or
                    // after dropLine false; width 381 and an item 100 wide give x = floor(281 / 2)
                    // = 140.
                    y += printFragments[max(0, i - 1)].height.toInt() + verticalSpacing
                    x = (floor((width - f.width) / 2)).toInt()
                }
            }

            when (f) {
                is TicketItemText -> {
                    // A label leaves room for the next fragment, so it overflows once it reaches
                    // the width minus that fragment's width.
                    val maxWidthToCheck = if(f.isLabelToAValue) width - printFragments[min(printFragments.size - 1, i + 1)].width else width.toDouble()
                    if ((x + f.width) > ceil(maxWidthToCheck).toInt()) { //se o text cortou
                        if (!f.str.startsWith("------"))
                            y = breakTextLines(f, x, y, width, verticalSpacing, printFragments[min(printFragments.size - 1, i + 1)])
                        else
                            canvas.drawText(f.str, x.toFloat(), y.toFloat() + 30f, f.paint)
                    } else
                        canvas.drawText(f.str, x.toFloat(), y.toFloat() + 30f, f.paint)
                }
                is TicketItemImage -> {
                    val imagePaint = Paint()
                    // Images are drawn with their top at y, while text baselines sit 30 rows below
                    // y.
                    canvas.drawBitmap(f.image, x.toFloat(), y.toFloat(), imagePaint)
                }
            }

            // Checked after every fragment so the next one still lands inside the bitmap.
            expandBitmap(y)
        }

        Log.d("Imagem", "height:${image.height} ${y}")
        // y is the top of the last item: its height comes before the footer space
        image.setHeight(y + (printFragments.lastOrNull()?.height?.toInt() ?: 0) + footerSpacing)
        // Clearing lets the builder be reused; image keeps the last result until the next build.
        printFragments = mutableListOf()
        return image
    }
}
