package com.app.revenda.ui.login

import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper

class LoginPresenter(
    private val apiInterface: ApiInterface
) : LoginContract.Presenter {
    
    private var view: LoginContract.View? = null
    
    override fun start() { }

    override fun attachView(view: LoginContract.View) {
        this.view = view
    }
    
    override fun detachView() {
        view = null
    }

    /**
     * The loader is hidden and the callback runs after both success and failure, unless the view
     * was detached meanwhile. On success the terminal id is refreshed from the stored auth.
     */
    fun loadDataTerminal(callBack: (() -> Unit)? = null) {
        view?.showLoader(true, "Carregando ...")

        StartupDataHelper.requestStartupInfo(view!!.context, apiInterface) { res ->
            if (view == null) return@requestStartupInfo
            if (res) {
                val auth = AuthHelper.getAuth(view!!.context)
                view?.terminal_id = auth?.id ?: ""
            } else {
                view?.showAlert("Aviso!", "Houve um problema para autorizar esse terminal. Contate o suporte")
            }
            view?.showLoader(false)
            callBack?.invoke()
        }
    }

    fun validateLogin(password: String) {
        // The result comes only from validateAuth after the password has been stored.
        AuthHelper.authenticate(view!!.context, password)
        val authenticated = AuthHelper.validateAuth(view!!.context)
        if (authenticated) {
            view?.showMainUi()
        } else {
            view?.showAlert("Erro", "Senha incorreta!")
        }
    }

    override fun authenticate(username: String, password: String) {
        var auth = AuthHelper.getAuth(view!!.context)

        //Check if user has a auth data already and if it has a password
        if (auth?.password.isNullOrEmpty()) {
            loadDataTerminal {
                validateLogin(password)
            }
        } else {
            val now = System.currentTimeMillis()
            // The gap is measured in seconds. For example, a last update 250000 ms ago gives 250,
            // which is at least 200, so the data is reloaded before validation.
            val deltaSp = (now - StartupDataHelper.getLastUpdateStartupTimestamp(view!!.context)) / 1000

            //After the X time reload the startup data and validate the password
            if (deltaSp >= 200) {
                loadDataTerminal {
                    validateLogin(password)
                }
            } else {
                validateLogin(password)
            }
        }
    }
}
