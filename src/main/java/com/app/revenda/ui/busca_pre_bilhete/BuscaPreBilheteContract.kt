/*
 * MVP contract of the pre-ticket search screen. The presenter searches by a pre-ticket code and
 * prints. The view receives found tickets as a BuscaBilhete through chamaListagemComBilhete and
 * shows toasts.
 */
package com.app.revenda.ui.busca_pre_bilhete

import android.content.Context
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface BuscaPreBilheteContract {
    interface View : BaseView {
        var parentActivity: MainActivity

        fun chamaListagemComBilhete(bilhetes: BuscaBilhete)

        fun showToast(message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun buscar(codigo_pre_bilhete: String)

        fun print(context: Context)
    }
}
