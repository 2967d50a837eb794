// Stand-in for the SmartDevice (i60) printer service's AIDL interface com.smartdevice.aidl.IZKCService (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package com.smartdevice.aidl

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IZKCService : IInterface {
    fun sendRAWData(type: String?, data: ByteArray?)
    fun printRasterImage(bitmap: Bitmap?)

    abstract class Stub : Binder(), IZKCService {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IZKCService? = binder as? IZKCService
        }
    }
}
