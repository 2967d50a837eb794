/*
 * Prints bitmaps through a printer service bound over AIDL, in the same shape as SunmiPrinter.
 * Construction starts and binds the service, isConnected reports whether the binder has arrived,
 * and onDestroy unbinds. Each print call first sends an empty raw payload on the "printer"
 * channel, then the raster image, and returns true once both calls are made.
 */
package com.app.revenda.printer

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.Log

import com.app.revenda.printer.utils.MemInfo
import com.smartdevice.aidl.ICallBack
import com.smartdevice.aidl.IZKCService

class i60Printer(private val context: Context) : Printer {

    private var mIzkcService: IZKCService? = null
    /**
     * Created in connectPrinter and kept only in this field; the print methods do not pass it to
     * the service.
     */
    private var callback: ICallBack? = null
    private var printCount = 0L


    private val connService = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mIzkcService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mIzkcService = IZKCService.Stub.asInterface(service)
        }
    }

    private val MSG_TEST = 1
    /**
     * Self-rescheduling memory logger like SunmiPrinter's; nothing runs until an MSG_TEST arrives,
     * and it needs a looper on the constructing thread.
     */
    @SuppressLint("HandlerLeak")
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

    init {
        connectPrinter()
    }

    override fun onDestroy() {
        try {
            context.unbindService(connService)
            handler.removeMessages(MSG_TEST)
        } catch (ignored: Exception) {
        }
    }

    private fun connectPrinter() {
        callback = PrinterCallBack()

        val intent = Intent()
        intent.`package` = "com.smartdevice.aidl"
        intent.action = ""
        // Started as well as bound, so the service outlives unbindService.
        context.startService(intent)
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE)
    }

    override fun isConnected() = mIzkcService != null

    /**
     * The result lambda is never invoked. If the service is not yet bound, both ?. calls are
     * skipped and true is still returned; only RemoteException is caught, so other exceptions
     * reach the caller.
     */
    override fun printImage(image: Bitmap, callback: ((Boolean) -> Unit)?): Boolean {
        return try {
            mIzkcService?.sendRAWData("printer", byteArrayOf())
            mIzkcService?.printRasterImage(image)
            true
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        } finally {
        }

    }

    /**
     * Same body as printImage: no thread is started and no sleep happens here.
     */
    override fun printImageWithThread(image: Bitmap, callback: ((Boolean) -> Unit)?): Boolean {
        return try {
            mIzkcService?.sendRAWData("printer", byteArrayOf())
            mIzkcService?.printRasterImage(image)
            true
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        } finally {
        }
    }

    companion object {
        private var TAG = "i60Printer"
    }
}
