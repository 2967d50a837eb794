/*
 * Defines the view and presenter pair for the shopping cart screen. The presenter places bets,
 * prints the ticket, sends it by WhatsApp and handles the ticket dialog closing. The view reports
 * results through the ticket dialog, toasts and alerts, and it supplies the current ApostaUnico.
 */
package com.app.revenda.ui.shopping_cart

import android.content.Context

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface ShopCartContract {
    interface View: BaseView {

        var parentActivity: MainActivity

        fun showBilheteDialog(resposta: RespostaUnico)
        fun showToast(message: String)
        fun close()
        fun connectBluetoothPrinter()
        fun clear()
        /**
         * callback defaults to null, so callers may leave it out.
         */
        fun showAlert(title: String, message: String?, callback: (() -> Unit)? = null)
        fun chamarSplashParaAtualizar()
        fun getApostaUnico(): ApostaUnico
    }

    interface Presenter: BasePresenter<View> {
        fun printBilhete(context: Context, callback: () -> Unit)
        fun apostar(cpf: String, aposta: ApostaUnico, idRegiao: String, idTerminal: String)
        fun bilheteDidClose()
        fun sendWhatsapp(context: Context, celular: String, tipo: String)
    }
}
