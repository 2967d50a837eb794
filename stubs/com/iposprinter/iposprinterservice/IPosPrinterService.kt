// Stand-in for the Jicai (IposPrinter) printer service's AIDL interface com.iposprinter.iposprinterservice.IPosPrinterService (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package com.iposprinter.iposprinterservice

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPosPrinterService : IInterface {
    fun printerInit(callback: IPosPrinterCallback?)
    fun getPrinterStatus(): Int
    fun setPrinterPrintAlignment(alignment: Int, callback: IPosPrinterCallback?)
    fun printBitmap(alignment: Int, bitmapSize: Int, bitmap: Bitmap?, callback: IPosPrinterCallback?)
    fun printerPerformPrint(feedLines: Int, callback: IPosPrinterCallback?)

    abstract class Stub : Binder(), IPosPrinterService {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IPosPrinterService? = binder as? IPosPrinterService
        }
    }
}
