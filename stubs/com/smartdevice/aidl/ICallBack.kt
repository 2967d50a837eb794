// Stand-in for the SmartDevice (i60) printer service's AIDL interface com.smartdevice.aidl.ICallBack (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package com.smartdevice.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ICallBack : IInterface {
    // The app calls none of the callback's methods; its own PrinterCallBack subclasses Stub.

    abstract class Stub : Binder(), ICallBack {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): ICallBack? = binder as? ICallBack
        }
    }
}
