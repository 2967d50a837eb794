/*
 * Wraps one image file in a one-page PDF written beside it with the same base name, so
 * dir/photo.jpg gives dir/photo.pdf, and returns that path.
 */
package com.app.revenda.utils

import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter

import java.io.FileOutputStream

class PDFUtils {

    companion object {
        fun imageToPDF(filePath: String):String {
            val image = Image.getInstance(filePath)
            val rect = Rectangle(image.width + 20, image.height + 20, 0.toFloat(), 0.toFloat())
            val document = Document(rect, 5.toFloat(), 5.toFloat(), 5.toFloat(), 5.toFloat())
            val path =  filePath.substringBeforeLast("/")
            val fileName =  filePath.substringAfterLast("/").substringBeforeLast(".")
            PdfWriter.getInstance(document, FileOutputStream("$path/$fileName.pdf"))
            document.open()
            document.newPage()
            // The image is drawn at its natural size at offset 10,10 on a page 20 larger in each
            // dimension, leaving a 10-unit border.
            image.setAbsolutePosition(10.toFloat(), 10.toFloat())
            image.scaleToFit(image.width.toFloat(), image.height.toFloat())
            document.add(image)
            // close writes out the PDF and closes the stream, so the file is complete only after
            // this call.
            document.close()
            return "$path/$fileName.pdf"

        }
    }

}
