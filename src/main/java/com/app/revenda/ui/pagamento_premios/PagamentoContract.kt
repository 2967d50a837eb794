/*
 * Pairs a view that shows VerificaPremioResponse results and toast messages with a presenter.
 * buscar and efetuarPagamento take a data string and a transaction number, and printBilhete takes
 * a context and two terminal strings.
 */
package com.app.revenda.ui.pagamento_premios

import android.content.Context

import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface PagamentoContract {

    interface View : BaseView {
        fun showBilhete(verificaPremioResponse: VerificaPremioResponse)

        fun showInfoBilhete(bilhete: VerificaPremioResponse)

        fun showToast(message: String)

    }

    interface Presenter : BasePresenter<View> {
        fun efetuarPagamento(dados: String, nrTransacao: String)

        fun printBilhete(context: Context, terminalId: String, idTerminal: String)

        fun buscar(dados: String, nrTransacao: String)

    }

}
