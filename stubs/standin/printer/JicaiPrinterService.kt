// Stand-in for the Jicai printer's device service (com.iposprinter.iposprinterservice), a device that
// can't be had here: it implements IPosPrinterService in-process, assembles the slices the app
// sends for one job and, when the job is performed, writes the whole printed image as a PNG file.
package standin.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService
import java.io.File

class JicaiPrinterService(
    private val outputDir: File = File(System.getProperty("standin.printer.dir", "target/printed"))
) : IPosPrinterService.Stub() {

    private val slices = mutableListOf<Bitmap>()
    val printed = mutableListOf<File>()

    override fun printerInit(callback: IPosPrinterCallback?) {
        slices.clear()
        callback?.onRunResult(true)
    }

    override fun getPrinterStatus(): Int = 0

    override fun setPrinterPrintAlignment(alignment: Int, callback: IPosPrinterCallback?) {
        callback?.onRunResult(true)
    }

    override fun printBitmap(alignment: Int, bitmapSize: Int, bitmap: Bitmap?, callback: IPosPrinterCallback?) {
        if (bitmap != null) slices.add(bitmap.copy(Bitmap.Config.ARGB_8888, false))
        callback?.onRunResult(bitmap != null)
    }

    @Synchronized
    override fun printerPerformPrint(feedLines: Int, callback: IPosPrinterCallback?) {
        if (slices.isEmpty()) {
            callback?.onRunResult(false)
            return
        }
        val page = Bitmap.createBitmap(slices.maxOf { it.width }, slices.sumOf { it.height } + feedLines, Bitmap.Config.ARGB_8888)
        page.eraseColor(Color.WHITE)
        val canvas = Canvas(page)
        var y = 0f
        for (slice in slices) {
            canvas.drawBitmap(slice, 0f, y, null)
            y += slice.height
        }
        slices.clear()
        outputDir.mkdirs()
        val file = File(outputDir, "print-%03d.png".format(printed.size + 1))
        file.outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printed.add(file)
        callback?.onRunResult(true)
    }
}
