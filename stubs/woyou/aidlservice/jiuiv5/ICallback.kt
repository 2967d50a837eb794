// Stand-in for the Sunmi printer service's AIDL interface woyou.aidlservice.jiuiv5.ICallback (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ICallback : IInterface {
    fun onRunResult(isSuccess: Boolean)
    fun onReturnString(value: String)
    fun onRaiseException(code: Int, msg: String)

    abstract class Stub : Binder(), ICallback {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): ICallback? = binder as? ICallback
        }
    }
}
