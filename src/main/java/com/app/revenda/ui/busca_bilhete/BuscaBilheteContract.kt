/*
 * MVP contract of the ticket search screen. The presenter searches by terminal, date and game
 * number, or by QR data and password, and prints. The view takes found tickets as a BuscaBilhete
 * through chamaListagemComBilhete and shows toasts.
 */
package com.app.revenda.ui.busca_bilhete

import android.content.Context
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface BuscaBilheteContract {
    interface View : BaseView {
        var parentActivity: MainActivity

        fun chamaListagemComBilhete(bilhetes: BuscaBilhete)

        fun showToast(message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun buscar(terminal: String, data: String, nrJogo: String)

        fun buscarQR(dados: String, senha: String)

        fun print(context: Context)
    }
}
