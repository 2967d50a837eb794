// Stand-in for the AR printer service's AIDL interface com.prints.printerservice.IPrinterCallback (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package com.prints.printerservice

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPrinterCallback : IInterface {
    fun onException(code: Int, msg: String?)
    fun onComplete()
    fun onLength(current: Long, total: Long)

    abstract class Stub : Binder(), IPrinterCallback {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IPrinterCallback? = binder as? IPrinterCallback
        }
    }
}
