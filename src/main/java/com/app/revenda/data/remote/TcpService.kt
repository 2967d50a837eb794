/*
 * Implements ApiInterface over a SimpleTcpClient socket. Each request is a RequestTCP holding the
 * event id, the device id and the payload, packed with PackUtils. Replies are decoded into
 * Response and mapped to the caller's type before reaching onResult. Socket events flow through
 * onSocketEvent; on connect, authenticate refreshes the stored token before onConnect fires. The
 * isAuthenticated flag is cleared on every socket event and set again once the refresh ends or is
 * skipped, and the reconnect path in the typed sendEvent polls it.
 */
package com.app.revenda.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.PackUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.mapTo
import com.fasterxml.jackson.core.type.TypeReference

class TcpService(override var context: Context, override var apiAddress: String) : ApiInterface {
    private val TAG: String = "ApiInterface"
    private val androidIdFormatted = DeviceUtils.getDeviceId(context)
    /**
     * Has no backing field: every read and write goes through AuthHelper, so other code that
     * updates the stored auth is seen here at once.
     */
    override var auth: AuthModel?
        get() = AuthHelper.getAuth(context)
        set(value): Unit {
            AuthHelper.setAuth(context, value)
        }
    private var client = SimpleTcpClient()

    /**
     * The initializer writes the backing field directly without running this setter, so
     * client.timeOut keeps its own value until timeOut is assigned.
     */
    override var timeOut = 40000
        set(value) {
            field = value
            client.timeOut = value
        }
    override var onConnect: ((String) -> Unit)? = null
    override var onDisconnect: (() -> Unit)? = null
    override var onConnectError: (() -> Unit)? = null
    override var onOtherDeviceConection: (() -> Unit)? = null


    override fun connect(apiAddress: String) {
        this.apiAddress = apiAddress
        // The handler is installed before connecting so that events from this connection reach
        // onSocketEvent.
        client.onSocketEvent = { onSocketEvent(it) }
        client.connect(apiAddress)
    }

    fun onSocketEvent(method: String) {
        // Cleared on the caller's thread before the main-thread post, so a sendEvent waiting on
        // reconnection keeps waiting until the handler below has run; disconnect and error events
        // leave it false.
        isAuthenticated = false;
        Log.d(TAG, "SocketEvent ${method} ")
        Handler(Looper.getMainLooper()).post {
            when (method) {
                "connected" -> {
                    // With no stored token there is nothing to refresh, so the connection counts
                    // as authenticated at once and onConnect is not invoked.
                    if (!auth?.token.isNullOrEmpty()) authenticate() else isAuthenticated = true
                }

                "disconected" -> onDisconnect?.invoke()
                "connect_error" -> onConnectError?.invoke()
            }
        }
    }

    fun authenticate() {
        isAuthenticating = true
        var auth = AuthHelper.getAuth(context)
        sendEvent(
            RevendaAPIEvent.atualizarToken, mapOf(
                "t" to auth?.token,
                "i" to androidIdFormatted
            ), String::class.java
        ) { response ->
            try {
                // A null reply counts as an empty string here, so it passes the "TKI" check and
                // stores an empty token.
                if (response.error == null && ((response.data ?: "") != "TKI")) {
                    val currentAuth = AuthHelper.getAuth(context)
                    Log.d(TAG, "Atualizando TOKEN ${currentAuth?.token} para ${response.data ?: ""}")
                    if (currentAuth != null) {
                        currentAuth.token = response.data ?: ""
                    }
                    // Runs even when currentAuth is null, writing null back through AuthHelper.
                    AuthHelper.setAuth(context, currentAuth)
                    onConnect?.invoke(client.socket.toString())
                } else {
                    onOtherDeviceConection?.invoke()
                }
            } finally {
                // Set in finally so a throwing callback cannot leave a waiting sendEvent spinning
                // for the full 5 seconds.
                isAuthenticated = true
                isAuthenticating = false
            }
        }
    }

    fun loadData(callBack: () -> Unit) {
        // Integer division means 299999 ms gives 299 and skips the refresh, while 300000 gives 300
        // and runs it; a null lastUpdate counts as 0, so the first call always refreshes.
        if ((System.currentTimeMillis() - (lastUpdate ?: 0)) / 1000 >= 300) {
            // Stamped before the request starts, so calls arriving while it is in flight take the
            // fast path.
            lastUpdate = System.currentTimeMillis()
            StartupDataHelper.requestStartupInfo(
                context,
                this@TcpService,
            ) { callBack() }
        } else {
            callBack()
        }
    }

    override fun close() {
        this.client.close()
    }

    private var isAuthenticating = false;
    @Volatile
    private var isAuthenticated = false
    var lastUpdate: Long? = null;

    /**
     * The reply payload is discarded: the result never carries data, only an error on transport
     * failure. An encoding exception is reported synchronously on the calling thread rather than
     * posted to the main looper.
     */
    override fun <T> writeDataDirect(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {
        try {
            val pack = PackUtils.encode(
                RequestTCP(
                    event.eventId,
                    androidIdFormatted,
                    data
                )
            )
            client.writeData(pack) { data, isError ->
                Handler(Looper.getMainLooper()).post {
                    onResult.invoke(
                        ApiResult(
                            null,
                            if (isError) Error("Erro ao obter resposta do servidor!") else null
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            onResult.invoke(ApiResult(null, Error("Erro critico ao processar resposta - ${ex.message}")))
        }
    }

    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {
        // Deferred so it can run either immediately or after a reconnection finishes.
        var invokeSocket = {
            val pack = PackUtils.encode(
                RequestTCP(
                    event.eventId,
                    androidIdFormatted,
                    data
                )
            )
            client.sendEvent(pack) { data, isError ->
                Handler(Looper.getMainLooper()).post {
                    try {
                        if (!isError) {
                            val res = PackUtils.decode(data, Response::class.java)
                            if (res != null && res.success) {
                                val resData = res.data?.mapTo(type)
                                // An error is raised only when data was present but could not be
                                // mapped; a successful reply with null data gives ApiResult(null,
                                // null).
                                var error = if (resData == null && res.data != null)
                                    Error("Erro ao obter resposta do servidor!") else null
                                onResult.invoke(
                                    ApiResult(resData, error)
                                )
                            } else {
                                // This message also clears the stored terminal data and fires
                                // onOtherDeviceConection before the error reaches the caller.
                                if (res?.message == "terminal_invalido") {
                                    StartupDataHelper.clearTerminalInvalido(context)
                                    onOtherDeviceConection?.invoke()
                                }
                                onResult.invoke(ApiResult(null, Error(res?.message)))
                            }
                        } else {
                            onResult.invoke(ApiResult(null, Error("Erro ao obter resposta do servidor!")))
                        }
                    } catch (ex: Exception) {
                        onResult.invoke(ApiResult(null, Error("Erro critico ao processar resposta - ${ex.message}")))
                    }
                }
            }
        }
        // Connected sockets send straight away; otherwise the reconnect and wait run on a
        // background thread so the caller is not blocked.
        this.client.checkConnected { isConnected ->
            if (!isConnected) {
                connect(apiAddress)
                Thread {
                    // Wait up to 5 seconds for the reconnection and its token refresh, which
                    // shares the socket. isAuthenticated comes first: isConnected's probe read
                    // would wait for the refresh's reply.
                    var timer = 0;
                    // At most 100 polls of 50 ms.
                    while ((!isAuthenticated || !client.isConnected()) && timer < 5000) {
                        Thread.sleep(50)
                        timer += 50;
                    }
                    if (client.isConnected()) {
                        // After a reconnect, other events first go through loadData so stale
                        // startup info is refreshed, while getStartupInfo itself is sent directly.
                        if (event != RevendaAPIEvent.getStartupInfo) {
                            loadData { invokeSocket() }
                        } else {
                            invokeSocket()
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            onResult.invoke(ApiResult(null, Error("Problema na conexão.Reconectando!")))
                        }
                    }
                }.start()
            } else {
                invokeSocket()
            }
        }
    }

    /**
     * Untyped overload: it delegates with Any as the target class, so the response data is mapped
     * to Any.
     */
    override fun sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        onResult: (ApiResult<Any>) -> Unit
    ) {
        sendEvent(
            event,
            data,
            Any::class.java, onResult
        )
    }

    /**
     * Unlike the Class-based overload, this one makes no connection check and posts nothing to the
     * main looper, so onResult runs on the client's callback thread. A transport error fires
     * onDisconnect without calling onResult, and a successful reply with null data is reported as
     * an error.
     */
    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        typeReference: TypeReference<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {
        val pack = PackUtils.encode(
            RequestTCP(
                event.eventId,
                androidIdFormatted,
                data
            )
        )
        client.sendEvent(pack) { data, isError ->
            try {
                if (!isError) {
                    val res = PackUtils.decode(data, Response::class.java)
                    if (res != null && res.success) {
                        val resData = res.data?.mapTo(typeReference)
                        var error = if (resData == null) Error("Erro ao obter resposta do servidor!") else null
                        onResult.invoke(
                            ApiResult(resData, error)
                        )
                    } else {
                        onResult.invoke(ApiResult(null, Error(res?.message)))
                    }
                } else {
                    this.onDisconnect?.invoke()
                }
            } catch (ex: Exception) {
                onResult.invoke(ApiResult(null, Error("Erro critico ao processar resposta - ${ex.message}")))
            }
        }
    }
}
