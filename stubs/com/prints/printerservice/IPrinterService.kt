// Stand-in for the AR printer service's AIDL interface com.prints.printerservice.IPrinterService (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package com.prints.printerservice

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPrinterService : IInterface {
    fun printerInit(callback: IPrinterCallback?)
    fun printBitmap(bitmap: Bitmap?, callback: IPrinterCallback?)

    abstract class Stub : Binder(), IPrinterService {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IPrinterService? = binder as? IPrinterService
        }
    }
}
