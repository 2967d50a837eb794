/*
 * Drives a printer service bound over AIDL. Construction starts and binds the service, and the
 * binder becomes usable only after onServiceConnected fires. printImage and printImageWithThread
 * flatten the bitmap onto white and send it in strips of up to 900 px, between an alignment call
 * and a trailing feed, recording in printCallCounter how many service calls are pending. The
 * shared ICallback counts those calls down through onRunResult and hands the combined outcome to
 * onPrinterResult once the last one reports. onRaiseException fails the job at once, and onDestroy
 * unbinds and clears the handler's messages.
 */
package com.app.revenda.printer

import android.annotation.SuppressLint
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
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.widget.Toast

import com.app.revenda.printer.utils.MemInfo

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

@SuppressLint("HandlerLeak")
class SunmiPrinter(internal val context: Context) : Printer {

    /**
     * Only read by the handler's log line.
     */
    private var printCount = 0L

    /**
     * Null until the asynchronous bind completes, and null again after the service disconnects;
     * every print call goes through ?. on it.
     */
    private var woyouService: IWoyouService? = null
    /**
     * Service calls of the current job still awaiting onRunResult; set by the print methods and
     * counted down by the callback, which can run on a binder thread.
     */
    internal var printCallCounter = 0
    /**
     * Replaced on each job by the print methods; the callback invokes it with the overall result.
     */
    internal var onPrinterResult: ((Boolean) -> Unit)? = null
    private var callback: ICallback? = null

    private val connService = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            woyouService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            woyouService = IWoyouService.Stub.asInterface(service)
        }
    }

    private val MSG_TEST = 1
    /**
     * Reschedules itself every 800 ms, or every 20 s when MemInfo reports below 100, logging count
     * and memory; it runs only after an MSG_TEST is sent. Handler() binds to the constructing
     * thread's looper, so the printer must be built on a looper thread.
     */
    private val handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_TEST) {
                val freeMemory = MemInfo.getmem_UNUSED(context)
                if (freeMemory < 100) {
                    sendEmptyMessageDelayed(MSG_TEST, 20000)
                } else {
                    sendEmptyMessageDelayed(MSG_TEST, 800)
                }
                Log.i(TAG, "testAll: $printCount Memory: $freeMemory")
            }
        }
    }

    /**
     * Binding starts here, so isConnected() stays false until the service connects.
     */
    init {
        connectPrinter()
    }

    override fun isConnected() = woyouService != null

    /**
     * unbindService throws if nothing is bound; the catch swallows that, and removeMessages is
     * then skipped.
     */
    override fun onDestroy() {
        try {
            context.unbindService(connService)
            handler.removeMessages(MSG_TEST)
        } catch (ignored: Exception) {
        }
    }

    private fun connectPrinter() {
        // Built once and shared by every job, so globalSuccess carries failures across the calls
        // of one job.
        callback = object : ICallback.Stub() {
            var globalSuccess = true

            // The result is reported once the last pending service call has finished
            override fun onRunResult(isSuccess: Boolean) {
                // With 4 pending calls, the first three results take the counter 4→3→2→1 while
                // ANDing their success into globalSuccess, and the fourth reports the combined
                // value.
                if (printCallCounter == 1) {
                    onPrinterResult?.invoke(isSuccess && globalSuccess)
                    // The next job starts clean
                    globalSuccess = true
                } else {
                    printCallCounter--
                    globalSuccess = globalSuccess && isSuccess
                }

                Log.d(TAG, "$printCallCounter")
            }

            @Throws(RemoteException::class)
            override fun onReturnString(value: String) {
                Log.d(TAG, "OnReturnString $value")
                // Binder callbacks arrive off the main thread, so the Toast is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
                    }
                })

            }

            // Ends the job at once: the counter is zeroed and failure reported, without resetting
            // globalSuccess.
            override fun onRaiseException(code: Int, msg: String) {
                Log.d(TAG, "Excessão $msg - $code")
                printCallCounter = 0
                onPrinterResult?.invoke(false)
            }
        }

        val intent = Intent()
        intent.`package` = ""
        intent.action = ""
        // Starting the service as well as binding keeps it alive after unbindService.
        context.startService(intent)
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    override fun printImage(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        return try {
            this.onPrinterResult = onPrinterResult
            // Unbound, no call would run: the job fails here and says so
            if (woyouService == null) { onPrinterResult?.invoke(false); return false }
            // Drawing the image over an opaque white bitmap makes transparent pixels print as
            // white; ARGB_4444 uses 2 bytes per pixel against 4 for ARGB_8888.
            val imageWithBG = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_4444)
            imageWithBG.eraseColor(Color.WHITE)
            val canvas = Canvas(imageWithBG)
            canvas.drawBitmap(image, 0f, 0f, null)

            // Pending service calls: alignment and final feed, plus one per bitmap
            printCallCounter = 2
            woyouService?.setAlignment(0, callback)
            // Tall images are printed in strips of at most 900 px
            if (imageWithBG.height > 900) {
                // Height 2000 gives i = 0..2 and strips of 900, 900 and 200 px, so the counter
                // reaches 5; height 1800 also gives i = 0..2, but at i = 2 nothing remains and the
                // loop breaks with the counter at 4.
                for (i in 0..imageWithBG.height / 900) {
                    val remainingHeight = imageWithBG.height - (i) * 900
                    if (remainingHeight <= 0) break
                    val top = 900 * i
                    val width = imageWithBG.width
                    val stripHeight = 900
                    // Copies a region of the source; its height is clamped to the rows that
                    // remain.
                    val strip = Bitmap.createBitmap(imageWithBG, 0, top,
                            width,
                            if (remainingHeight < 900) remainingHeight else stripHeight)
                    printCallCounter++
                    woyouService?.printBitmap(strip, callback)
                }
            } else {
                printCallCounter++
                woyouService?.printBitmap(imageWithBG, callback)
            }

            // Feeds blank lines after the image and is the last counted call of the job.
            woyouService?.printText("\n\n\n\n\n", callback)
            true
        } catch (ex: Exception) {
            Log.d("SunmiPrinter", ex.message.toString())
            false
        } finally {
        }
    }

    /**
     * Same flow as printImage, but it sleeps after each strip and ends with lineWrap(1) instead of
     * blank text; the sleeps block the caller, so it should run off the main thread.
     */
    override fun printImageWithThread(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?): Boolean {
        return try {
            this.onPrinterResult = onPrinterResult
            // Unbound, no call would run: the job fails here and says so
            if (woyouService == null) { onPrinterResult?.invoke(false); return false }
            val imageWithBG = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_4444)
            imageWithBG.eraseColor(Color.WHITE)
            val canvas = Canvas(imageWithBG)
            canvas.drawBitmap(image, 0f, 0f, null)

            // Pending service calls: alignment and final line wrap, plus one per bitmap
            printCallCounter = 2
            woyouService?.setAlignment(0, callback)

            // Tall images are printed in strips of at most 900 px
            if (imageWithBG.height > 900) {
                for (i in 0..imageWithBG.height / 900) {

                    val remainingHeight = imageWithBG.height - (i) * 900
                    if (remainingHeight <= 0) break
                    val top = 900 * i
                    val width = imageWithBG.width
                    val stripHeight = 900
                    val strip = Bitmap.createBitmap(imageWithBG, 0, top,
                            width,
                            if (remainingHeight < 900) remainingHeight else stripHeight)
                    printCallCounter++
                    woyouService?.printBitmap(strip, callback)
                    // Blocks the calling thread 1.7 s per strip: an 1800 px image waits about 3.4
                    // s.
                    Thread.sleep(1700)
                }
            } else {
                printCallCounter++
                woyouService?.printBitmap(imageWithBG, callback)
            }

            woyouService?.lineWrap(1, callback)
            true
        } catch (ex: Exception) {
            Log.d("SunmiPrinter", ex.message.toString())
            false
        } finally {
        }
    }

    companion object {
        /**
         * Log tag used by the callback and the handler.
         */
        var TAG = "SunmiPrinter"
    }
}
