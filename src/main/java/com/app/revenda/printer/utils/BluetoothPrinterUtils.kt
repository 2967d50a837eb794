package com.app.revenda.printer.utils

import android.graphics.Bitmap
import android.graphics.Color

object BluetoothPrinterUtils {

    /**
     * ESC/POS raster command (GS v 0) for the bitmap: one bit per pixel, set for dark pixels,
     * rows padded to whole bytes.
     */
    fun decodeBitmap(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = (width + 7) / 8

        val command = ByteArray(8 + bytesPerRow * height)
        command[0] = 0x1D
        command[1] = 0x76
        command[2] = 0x30
        command[3] = 0x00
        command[4] = (bytesPerRow % 256).toByte()
        command[5] = (bytesPerRow / 256).toByte()
        command[6] = (height % 256).toByte()
        command[7] = (height / 256).toByte()

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                // Luminance below the middle grey prints black; transparent pixels stay blank.
                val gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    val i = 8 + y * bytesPerRow + x / 8
                    command[i] = (command[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return command
    }
}
