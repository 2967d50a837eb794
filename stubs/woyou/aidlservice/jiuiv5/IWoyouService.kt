// Stand-in for the Sunmi printer service's AIDL interface woyou.aidlservice.jiuiv5.IWoyouService (not served here): runs in-process, so no Parcel marshalling; only the members this app calls.
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IWoyouService : IInterface {
    fun setAlignment(alignment: Int, callback: ICallback?)
    fun printBitmap(bitmap: Bitmap?, callback: ICallback?)
    fun printText(text: String?, callback: ICallback?)
    fun lineWrap(lines: Int, callback: ICallback?)

    abstract class Stub : Binder(), IWoyouService {
        override fun asBinder(): IBinder = this

        companion object {
            /** The binder itself when it is a local implementation, otherwise null. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IWoyouService? = binder as? IWoyouService
        }
    }
}
