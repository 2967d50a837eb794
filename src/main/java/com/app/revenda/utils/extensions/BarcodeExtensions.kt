/*
 * Renders a string as a barcode bitmap with ZXing. encodeAsBitmap asks guessAppropriateEncoding
 * whether a character-set hint is needed and encodes into a BitMatrix. It then maps each module to
 * a black or white ARGB pixel. An IllegalArgumentException from the writer yields null, while a
 * WriterException propagates to the caller.
 */
package com.app.revenda.utils.extensions

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import java.util.EnumMap

@Throws(WriterException::class)
fun String.encodeAsBitmap(format : BarcodeFormat, img_width: Int, img_height:Int): Bitmap? {
    val WHITE = 0xFFFFFFFF.toInt()
    val BLACK = 0xFF000000.toInt()

    val contentsToEncode: String = this

    // Stays null when every character is at most 0xFF, so the writer uses its default character
    // set.
    var hints: EnumMap<EncodeHintType, Any>? = null

    val encoding = guessAppropriateEncoding(contentsToEncode)

    if (encoding != null) {
        hints = EnumMap(EncodeHintType::class.java)
        hints[EncodeHintType.CHARACTER_SET] = encoding
    }

    val writer = MultiFormatWriter()
    val result: BitMatrix
    try {
        result = writer.encode(contentsToEncode, format, img_width, img_height, hints)
    } catch (iae: IllegalArgumentException) {
        // Unsupported format
        return null
    }

    val width = result.width
    val height = result.height
    // Row-major layout: with width 200, pixel (5, 2) lands at 2*200+5 = 405.
    val pixels = IntArray(width * height)

    for (y in 0 until height) {
        val offset = y * width
        for (x in 0 until width) {
            pixels[offset + x] = if (result[x, y]) BLACK else WHITE
        }
    }

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The stride equals width because the rows are packed without padding.
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}

/**
 * Returns "UTF-8" when any character lies above 0xFF, otherwise null,
 * so the character set hint is only set when needed.
 */
fun guessAppropriateEncoding(contents: CharSequence): String? {
    for (i in 0 until contents.length) {
        // For example, "é" (0xE9) leaves the result null, while "€" (0x20AC) returns UTF-8.
        if (contents[i].toInt() > 0xFF) {
            return "UTF-8"
        }
    }
    return null
}
