/*
 * Implements ApiInterface for one context and server address. The auth property has no backing
 * field: each read and write goes through AuthHelper with the context, so the stored value
 * outlives this object. The connection callbacks stay null until a caller assigns them.
 */
package com.app.revenda.data.remote

import android.content.Context
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.fasterxml.jackson.core.type.TypeReference

class ApiService(override var context: Context, override var apiAddress: String):ApiInterface {
    override var timeOut: Int=40000
    override var auth: AuthModel?
        get() {
            return AuthHelper.getAuth(context)
        }
        set(value) {
            AuthHelper.setAuth(context,value)
        }
    private val TAG = "ApiInterface"

    /**
     * Computed once while the instance is built. Because it is declared before the init block and
     * Kotlin runs initializers in textual order, it is already set when connect is called.
     */
    val androidIdFormatted = DeviceUtils.getDeviceId(context)
    override var onConnect: ((String) -> Unit)? = null
    override var onConnectError: (() -> Unit)? = null
    override var onDisconnect: (() -> Unit)? = null
    override var onOtherDeviceConection: (() -> Unit)? = null


    init {

        connect(apiAddress)
    }

    override fun close() {
    }

    override fun connect(apiAddress: String) {
    }

    override fun <T> writeDataDirect(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (r: ApiResult<T>) -> Unit){
        throw Error("Metodo não implementado")
    }

    override fun <T> sendEvent(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: ((r: ApiResult<T>) -> Unit)) {

    }

    override fun sendEvent(event: RevendaAPIEvent, data: Any?, onResult: (r: ApiResult<Any>) -> Unit) {

    }

    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        typeReference: TypeReference<T>,
        onResult: (r: ApiResult<T>) -> Unit
    ) {

    }
}
