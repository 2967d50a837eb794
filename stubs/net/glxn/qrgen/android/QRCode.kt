// Stand-in for QRGen's Android module (net.glxn.qrgen.android; not served here): encodes with zxing core's QRCodeWriter into a black-on-white Bitmap; only the members this app calls.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class QRCode private constructor(private val text: String) {
    private var width = 125
    private var height = 125
    private var errorCorrection = ErrorCorrectionLevel.L

    fun withSize(width: Int, height: Int): QRCode = apply {
        this.width = width
        this.height = height
    }

    fun withErrorCorrection(level: ErrorCorrectionLevel): QRCode = apply {
        errorCorrection = level
    }

    /** The code as a bitmap at least the requested size (larger if the code needs more modules). */
    fun bitmap(): Bitmap {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to errorCorrection)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h) { i -> if (matrix.get(i % w, i / w)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    companion object {
        @JvmStatic
        fun from(text: String): QRCode = QRCode(text)
    }
}
