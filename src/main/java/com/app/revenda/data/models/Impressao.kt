/*
 * Turns a JSON-described list of ticket lines into a TicketBuilder, renders it to one bitmap and
 * hands that to a Printer. buildTicket walks lines in order and picks a single kind per line:
 * image first, then a separator, otherwise styled text with defaults for every missing field.
 * getAlign and getTypeFace map the line's string settings onto platform values. print calls
 * buildTicket, builds the image and sends it on.
 */
package com.app.revenda.data.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.Locale
import kotlin.math.roundToInt

class Impressao(
    @JsonProperty("lines")
    var lines: List<Linha>?
) : Serializable {

    fun buildTicket(context: Context): TicketBuilder {
        val ticket = TicketBuilder()

        ticket.text("")

        lines?.forEach { linha ->
            when {
                linha.img != null -> {
                    // A bundled custom image takes priority. The drawable named by img is loaded,
                    // and scaled, only when no custom image is found.
                    var bitmap = CustomImageHelper(context).getBitmap("ic_impressao.png")

                    if (bitmap == null) {
                        bitmap = bitmapFrom(
                            context,
                            context.resources.getIdentifier(
                                linha.img ?: "logo", "drawable", context.packageName
                            )
                        )

                        // Shrinks the drawable to a fifth of its size, e.g. 500x200 becomes
                        // 100x40. The custom image above is used at its own size.
                        bitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmap.width * 0.2).roundToInt(),
                            (bitmap.height * 0.2).roundToInt(),
                            false
                        )
                    }
                    ticket.image(bitmap!!)
                }

                // Reached only when img is null. Any non-null value here, false included, draws a
                // separator.
                linha.line != null -> ticket.line()
                else -> ticket.text(
                    linha.text ?: "Erro",
                    typeface = getTypeFace(linha.fontType ?: ""),
                    align = getAlign(linha.align ?: ""),
                    fontSize = linha.fontSize?.toFloat() ?: 24f,
                    dropLine = linha.breakLine ?: true,
                    isLabel = linha.isLabel ?: false,
                    breakLineCharacter = linha.breakLineCharacter ?: " "
                )
            }
        }

        return ticket
    }

    /**
     * Matching ignores case, so "CENTER" also centres. Empty or unknown values align left.
     */
    fun getAlign(value: String): TicketItemAlign {
        return when (value.lowercase(Locale.getDefault())) {
            "center" -> TicketItemAlign.Center
            "right" -> TicketItemAlign.Right
            else -> TicketItemAlign.Left
        }
    }

    /**
     * Matching is exact and case-sensitive. Any other value, including empty, gives the default
     * typeface.
     */
    fun getTypeFace(value: String): Typeface {
        return when (value) {
            "mono" -> Typeface.MONOSPACE
            "serif" -> Typeface.SERIF
            "sans" -> Typeface.SANS_SERIF
            "bold" -> Typeface.DEFAULT_BOLD
            "mono_bold" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            else -> Typeface.DEFAULT
        }
    }

    fun print(context: Context, printer: Printer) {
        val ticket = buildTicket(context)

        // build() may return null; then nothing is printed or saved.
        val image = ticket.build()

        image?.let {
            printer.printImage(it)

            // On emulators the printed ticket is also saved as a PNG for inspection
            if (Build.FINGERPRINT.contains("generic")) {
                // The stream is declared outside the try so finally can close it even if compress
                // throws. A failure to close is only logged.
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream("/sdcard/impressao.png")
                    image.compress(Bitmap.CompressFormat.PNG, 100, out)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        out?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
