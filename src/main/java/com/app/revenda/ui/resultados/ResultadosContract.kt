/*
 * Results screen contract. The presenter requests a lottery's result for a date, prints the shown
 * ticket and is told when the ticket dialog closes. The view shows an Impressao, toasts, alerts
 * with a message that may be null, clears and closes.
 */
package com.app.revenda.ui.resultados

import android.content.Context
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import java.util.Date

interface ResultadosContract {
    interface View : BaseView {
        fun showBilheteDialog(impressao: Impressao)

        fun showToast(message: String)

        fun showAlert(title: String, message: String?)

        fun clear()

        fun close()
    }

    interface Presenter : BasePresenter<View> {
        fun solicitarResultado(dataEscolhida: Date, idLoteria: Int)

        fun bilheteDidClose()

        fun printBilhete(context: Context)
    }
}
