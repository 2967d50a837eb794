// Stand-in for the Jicai (IposPrinter) printer service's AIDL interface com.iposprinter.iposprinterservice.IPosPrinterCallback (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package com.iposprinter.iposprinterservice

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPosPrinterCallback : IInterface {
    fun onRunResult(isSuccess: Boolean)
    fun onReturnString(value: String)

    abstract class Stub : Binder(), IPosPrinterCallback {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IPosPrinterCallback? = binder as? IPosPrinterCallback
        }
    }
}
