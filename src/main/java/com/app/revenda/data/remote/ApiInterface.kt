/*
 * Contract of the client for the revenda server. It holds the connection settings and the connect,
 * disconnect and error callbacks. Each request is keyed by a RevendaAPIEvent, and its reply
 * arrives in onResult as an ApiResult.
 */
package com.app.revenda.data.remote

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference

interface ApiInterface {
    var context: Context
    var apiAddress: String
    var timeOut: Int
    var auth: AuthModel?
    var onConnect: ((String) -> Unit)?
    var onDisconnect: (() -> Unit)?
    var onConnectError: (() -> Unit)?
    var onOtherDeviceConection: (() -> Unit)?

    fun connect(apiAddress: String)

    fun close()

    fun <T> writeDataDirect(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit)

    /**
     * The sendEvent overloads differ only in how the reply is typed: a Class, untyped as Any, or a
     * TypeReference for generic types such as lists.
     */
    fun <T> sendEvent(event: RevendaAPIEvent, data: Any?, responseType: Class<T>, onResult: (ApiResult<T>) -> Unit)

    fun sendEvent(event: RevendaAPIEvent, data: Any?, onResult: (ApiResult<Any>) -> Unit)

    fun <T> sendEvent(event: RevendaAPIEvent, data: Any?, typeReference: TypeReference<T>, onResult: (ApiResult<T>) -> Unit)
}
