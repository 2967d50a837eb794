/*
 * Two Canvas extensions draw black text from integer coordinates and size, each building a fresh
 * Paint per call with bold, filled defaults. Their bodies are identical.
 */
package com.app.revenda.utils.extensions

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

fun Canvas.drawTextToBoleto(text: String, x: Int = 0, y: Int = 0, textSize: Int = 14, typeface: Typeface = Typeface.DEFAULT_BOLD, style: Paint.Style = Paint.Style.FILL) {
    val paint = Paint()
    paint.color = Color.BLACK
    paint.textSize = textSize.toFloat()
    paint.typeface = typeface
    paint.style = style

    // y is the text baseline, so with the default y = 0 the glyphs sit above the top edge.
    this.drawText(text, x.toFloat(), y.toFloat(), paint)
}

fun Canvas.drawText(text: String, x: Int = 0, y: Int = 0, textSize: Int = 14, typeface: Typeface = Typeface.DEFAULT_BOLD, style: Paint.Style = Paint.Style.FILL) {
    val paint = Paint()
    paint.color = Color.BLACK
    paint.textSize = textSize.toFloat()
    paint.typeface = typeface
    paint.style = style

    // This resolves to the platform member taking Float coordinates and a Paint, not to this
    // extension, so it does not recurse.
    this.drawText(text, x.toFloat(), y.toFloat(), paint)
}
