/*
 * Loads drawable resources as bitmaps and saves a bitmap as a JPEG named bilhete.jpg in the public
 * Downloads directory, replacing any file already there.
 */
package com.app.revenda.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import java.io.FileOutputStream
import java.io.IOException

fun bitmapFrom(context: Context, resId: Int): Bitmap {
    return BitmapFactory.decodeResource(context.resources, resId)
}

fun saveBitmap(image: Bitmap): Boolean {
    var savedSuccessfully = true
    var out: FileOutputStream? = null
    try {
        val imageWithBG = Bitmap.createBitmap(
            image.width,  // Width
            image.height,  // Height
            Bitmap.Config.ARGB_4444
        ) // Config

        // JPEG has no alpha channel, so the image is drawn over a white canvas first and
        // transparent areas come out white.
        imageWithBG.eraseColor(Color.WHITE)
        // set default background color
        val canvas = Canvas(imageWithBG)
        canvas.drawBitmap(image, 0f, 0f, null)

        out = FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/bilhete.jpg")
        // Quality is 70 on the 0-100 scale. Any exception while building or writing, or a failure
        // closing the stream, makes the function return false.
        imageWithBG.compress(Bitmap.CompressFormat.JPEG, 70, out)
    } catch (e: Exception) {
        savedSuccessfully = false
        e.printStackTrace()
    } finally {
        try {
            out?.close()
        } catch (e: IOException) {
            savedSuccessfully = false
            e.printStackTrace()
        }
    }
    return savedSuccessfully
}
