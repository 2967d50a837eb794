/*
 * Connects to a separately installed printer service and prints bitmaps through it. The
 * constructor binds to the service by package and action, and the service connection stores the
 * remote interface, sets the connected flag and posts a printer init to the main thread. Both
 * print methods flatten the image onto white, send it in strips of at most 900 pixels, then ask
 * the service to perform the print. Every service call goes through a nullable reference, so
 * before the connection arrives those calls are skipped.
 */
package com.app.revenda.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService

class JicaiPrinter() : Printer {
    val TAG = "JicaiPrinter"
    var mIPosPrinterService: IPosPrinterService? = null
    private var isConnected: Boolean = false

    /**
     * Receives the service's asynchronous replies for every call made by this class; it only logs
     * them, so print results are not passed back to the print methods' callers.
     */
    private var callback: IPosPrinterCallback? = object : IPosPrinterCallback.Stub() {


        @Throws(RemoteException::class)
        override fun onRunResult(isSuccess: Boolean) {
            Log.i(
                TAG,
                "result:" + isSuccess + "\n"
            )
        }

        @Throws(RemoteException::class)
        override fun onReturnString(value: String) {
            Log.i(
                TAG,
                "result:" + value + "\n"
            )
        }

    }

    /**
     * 连接服务
     */
    private val connectService = ServiceConnector()

    /**
     * Binding callbacks arrive after the constructor returns, so the service reference stays null
     * until onServiceConnected runs.
     */
    private inner class ServiceConnector : ServiceConnection {
        override fun onServiceConnected(
            componentName: ComponentName,
            iBinder: IBinder
        ) {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(iBinder)
            setConnected(true)
            val handler = Handler(Looper.getMainLooper())
            // Printer init runs as a posted task on the main looper rather than inside the
            // connection callback itself.
            handler.post(InitPrinterTask1())
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the reference makes later calls through the nullable reference no-ops
            // instead of remote calls.
            mIPosPrinterService = null
            setConnected(false)
        }
    }

    /**
     * Only the connected flag is cleared here.
     */
    override fun onDestroy() {
        setConnected(false)
    }

    override fun isConnected(): Boolean {
        return this.isConnected
    }

    fun setConnected(isConnected: Boolean) {
        this.isConnected = isConnected
    }

    /**
     * 获取打印机状态
     */
    var printerStatus = 0
        get() {
            // Each read makes one remote call when connected, logging the cached value before and
            // the refreshed value after.
            Log.i(
                TAG, "***** printerStatus" +
                        field
            )
            try {
                // Without the service the last status read is kept
                field = mIPosPrinterService?.getPrinterStatus() ?: field
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            Log.i(
                TAG, "#### printerStatus" +
                        field
            )
            return field
        }

    /**
     * Sends printerInit once the service reference exists; a RemoteException is only printed.
     */
    private inner class InitPrinterTask1 : Runnable {
        override fun run() {
            try {
                if (mIPosPrinterService != null) {
                    mIPosPrinterService!!.printerInit(callback)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Performs the same init as InitPrinterTask1.
     */
    private inner class InitPrinterTask2 : Runnable {
        override fun run() {
            try {
                if (mIPosPrinterService != null) {
                    mIPosPrinterService!!.printerInit(callback)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns true once all calls have been issued without throwing; a missing service still
     * yields true.
     */
    override fun printImage(
        image: Bitmap,
        onPrinterResult: ((result: Boolean) -> Unit)?
    ): Boolean {
        return try {
            // Maximum strip height in pixels sent per printBitmap call.
            var imagesize = 900

            var imageWithBG = Bitmap.createBitmap(
                image.getWidth(),
                image.getHeight(),
                Bitmap.Config.ARGB_4444
            )  // Create another image the same size
            // Transparent pixels of the source become white rather than staying transparent in the
            // copy sent to the printer.
            imageWithBG.eraseColor(Color.WHITE); // set its background to white
            var canvas = Canvas(imageWithBG);  // create a canvas to draw on the new image
            canvas.drawBitmap(image, 0.0f, 0.0f, null); // draw old image on the background


            mIPosPrinterService?.setPrinterPrintAlignment(0, callback);
            // A 2000-pixel image gives size 2: strips at y 0, 900 and 1800 with heights 900, 900
            // and 200.
            if (imageWithBG.height > imagesize) {
                var size = imageWithBG.height / imagesize;
                for (i in 0..size) {
                    var height = imageWithBG.height - i * imagesize;
                    // The range 0..size is inclusive, so an exact multiple such as 1800 reaches i
                    // 2 with height 0, and a zero-height bitmap cannot be created.
                    if (height <= 0) break

                    var slice = Bitmap.createBitmap(
                        imageWithBG, 0, i * imagesize,
                        imageWithBG.width,
                        if (height < imagesize) height else imagesize
                    );
                    mIPosPrinterService?.printBitmap(0, 16, slice, callback);
                }
            } else
                mIPosPrinterService?.printBitmap(0, 16, imageWithBG, callback);

            // Queued strips are printed only after this call.
            mIPosPrinterService?.printerPerformPrint(50, callback)

            true
        } catch (ex: Exception) {
            Log.d("SunmiPrinter", ex.message.toString());
            false
        }
    }

    /**
     * Same steps as printImage; no thread is started here.
     */
    override fun printImageWithThread(
        image: Bitmap,
        onPrinterResult: ((result: Boolean) -> Unit)?
    ): Boolean {
        return try {
            var imagesize = 900

            var imageWithBG = Bitmap.createBitmap(
                image.getWidth(),
                image.getHeight(),
                Bitmap.Config.ARGB_4444
            )  // Create another image the same size
            imageWithBG.eraseColor(Color.WHITE); // set its background to white
            var canvas = Canvas(imageWithBG);  // create a canvas to draw on the new image
            canvas.drawBitmap(image, 0.0f, 0.0f, null); // draw old image on the background


            mIPosPrinterService?.setPrinterPrintAlignment(0, callback);
            if (imageWithBG.height > imagesize) {
                var size = imageWithBG.height / imagesize;
                for (i in 0..size) {
                    var height = imageWithBG.height - i * imagesize;
                    if (height <= 0) break

                    var slice = Bitmap.createBitmap(
                        imageWithBG, 0, i * imagesize,
                        imageWithBG.width,
                        if (height < imagesize) height else imagesize
                    );
                    mIPosPrinterService?.printBitmap(0, 16, slice, callback);
                }
            } else
                mIPosPrinterService?.printBitmap(0, 16, imageWithBG, callback);

            mIPosPrinterService?.printerPerformPrint(50, callback)

            true
        } catch (ex: Exception) {
            Log.d("SunmiPrinter", ex.message.toString());
            false
        }
    }

    /**
     * The callback argument is not used by this constructor; replies go to the class's own
     * callback.
     */
    constructor(context: Context, callback: IPosPrinterCallback? = null) : this() {

        //启动 iposprinterservice 服务

        val intent = Intent()
        val pkg = "com.iposprinter.iposprinterservice"
        val cls = "$pkg.IPosPrintService"
        intent.setPackage(pkg)
        intent.action = cls
        // BIND_AUTO_CREATE starts the service if needed; binding completes asynchronously through
        // connectService.
        context.bindService(intent, connectService, Context.BIND_AUTO_CREATE)
    }


}
