/*
 * Connects to a separate printer service through a bound Android service and prints bitmaps
 * through it behind the Printer interface. The constructor starts and binds the service, and the
 * anonymous ServiceConnection then fills in mIPosPrinterService and the connected flag, which
 * onDestroy clears before unbinding. Both print methods draw the bitmap onto a white canvas and
 * send it to printBitmap in slices of at most 900 rows, using the shared callback. Until
 * onServiceConnected runs, mIPosPrinterService is null, so the print calls are skipped and the
 * methods still return true.
 */
package com.app.revenda.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.IBinder
import android.util.Log
import com.prints.printerservice.IPrinterCallback
import com.prints.printerservice.IPrinterService

class ARPrinter: Printer {
    /**
     * Set to 1 when the service disconnects; no other shown code changes it.
     */
    var printerStatus: Int = 0
    private var isConnected = false
    /**
     * Binder proxy for the service: null until the connection callback runs and reset to null on
     * disconnect, which is why every call on it uses ?.
     */
    var mIPosPrinterService: IPrinterService? = null
    private var mListener: PrinterManagerListener? = null
    val TAG = "ARPrinter"
    private val connectService = ConnectService(this)

    /**
     * Passed with every printBitmap call from this class and with printerInit in ConnectService.
     */
    var callback: IPrinterCallback = ARPrinterCallback()
    private var context: Context? = null

    constructor(context: Context, callback:IPrinterCallback? = null) {
        this.context = context
        // Fields are initialized before the constructor body runs, so this is null here and every
        // new instance starts and binds the service.
        if (mIPosPrinterService == null) {
            val intent = Intent()
            intent.setPackage("com.prints.printerservice")
            intent.action = "com.prints.printerservice.IPrinterService"
            // Starting the service as well as binding it keeps it running apart from this binding,
            // and the binding connects asynchronously after the constructor returns.
            context.startService(intent)
            context.bindService(intent, mConnectionService, Context.BIND_AUTO_CREATE)
        }
    }

    interface PrinterManagerListener {
        fun onServiceConnected()
    }

    /**
     * This connection, not connectService, is the one handed to bindService and later to
     * unbindService.
     */
    private val mConnectionService: ServiceConnection = object : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected")
            mIPosPrinterService = null
            printerStatus = 1
            setConnected(false)
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(TAG, "onServiceConnected")
            mIPosPrinterService = IPrinterService.Stub.asInterface(service)
            // The listener is told before the connected flag is set, so isConnected still reports
            // false inside that notification on a first connect.
            if (mListener != null) {
                mListener!!.onServiceConnected()
            }
            setConnected(true)
        }
    }

    override fun isConnected(): Boolean {
        return isConnected
    }

    fun setConnected(connected: Boolean){
        isConnected = connected
    }

    override fun onDestroy() {
        // The binding made by the constructor is released with the printer
        setConnected(false)
        // A context is always stored by the constructor, so the safe call here only guards the
        // nullable type.
        context?.unbindService(mConnectionService)
    }

    override fun printImage(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?):Boolean {
       var printed = true
        try {
            // Transparent pixels in the source would otherwise reach the printer, so the image is
            // first drawn onto an opaque white copy of the same size.
            val imageWithBG = Bitmap.createBitmap(
                image.width, image.height,
                Bitmap.Config.ARGB_4444
            )  // Create another image the same size
            imageWithBG.eraseColor(Color.WHITE)  // set its background to white
            val canvas = Canvas(imageWithBG)  // create a canvas to draw on the new image
            canvas.drawBitmap(image, 0f, 0f, null) // draw old image on the background
           var strip: Bitmap? = null
            // maximum slice height sent to the printer in one call
            val limit = 900

            if (imageWithBG.height > limit) {
                // The range includes height / limit, so a height of 2000 gives indices 0, 1 and 2
                // with strip heights 900, 900 and 200, taken from rows 0, 900 and 1800.
                for (stripIndex in 0..imageWithBG.height / limit) {
                    var hgt = limit
                    if (imageWithBG.height - (limit * stripIndex) < limit) {
                        hgt = imageWithBG.height - (limit * stripIndex)
                    }
                    // Height 1800 reaches stripIndex 2 with hgt 0, and createBitmap rejects a zero
                    // height.
                    if (hgt == 0) break

                    strip = Bitmap.createBitmap(
                        imageWithBG, 0,
                        limit * stripIndex, imageWithBG.width, hgt
                    )
                    // Each slice is sent as a separate call, in top-to-bottom order.
                    mIPosPrinterService?.printBitmap(strip, callback)
                }
            } else {
                mIPosPrinterService?.printBitmap(imageWithBG, callback)
            }
        } catch (ex: Exception) {
            // Any exception while building or sending a slice ends printing there, and false is
            // returned; earlier slices have already been sent.
            printed = false
            Log.d("SunmiPrinter", ex.message.toString())
        }finally {
            return printed
        }
    }

    /**
     * Runs the same steps as printImage on the calling thread, with the same slicing and the same
     * result rules.
     */
    override fun printImageWithThread(image: Bitmap, onPrinterResult: ((Boolean) -> Unit)?):Boolean {
        var printed = true
        try {
            val imageWithBG = Bitmap.createBitmap(
                image.width, image.height,
                Bitmap.Config.ARGB_4444
            )  // Create another image the same size
            imageWithBG.eraseColor(Color.WHITE)  // set its background to white
            val canvas = Canvas(imageWithBG)  // create a canvas to draw on the new image
            canvas.drawBitmap(image, 0f, 0f, null) // draw old image on the background
           var strip: Bitmap? = null
            // maximum slice height sent to the printer in one call
            val limit = 900

            if (imageWithBG.height > limit) {
                for (stripIndex in 0..imageWithBG.height / limit) {
                    var hgt = limit
                    if (imageWithBG.height - (limit * stripIndex) < limit) {
                        hgt = imageWithBG.height - (limit * stripIndex)
                    }
                    if (hgt == 0) break

                    strip = Bitmap.createBitmap(
                        imageWithBG, 0,
                        limit * stripIndex, imageWithBG.width, hgt
                    )
                    mIPosPrinterService?.printBitmap(strip, callback)
                }
            } else {
                mIPosPrinterService?.printBitmap(imageWithBG, callback)
            }
        } catch (ex: Exception) {
            printed = false
            Log.d("SunmiPrinter", ex.message.toString())
        }finally {
            return printed
        }
    }

}
