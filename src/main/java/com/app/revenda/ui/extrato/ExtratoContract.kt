/*
 * Defines the contract between the statement screen and its presenter. The view exposes the
 * statement and listing types, date setters and feedback methods. The presenter loads a statement
 * for a date range and prints it.
 */
package com.app.revenda.ui.extrato

import android.content.Context
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import java.util.Date

interface ExtratoContract {
    interface View : BaseView {
        var tipoExtrato: String
        var tipoListagem: String

        fun setDataInicial(dataInicial: Date)

        fun setDataFinal(dataFinal: Date)

        fun showBilheteExtrato(extrato: Impressao)

        fun showToast(message: String)

        fun showAlert(title: String, message: String)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Overrides inherit these default values and cannot redeclare them, so callers may leave
         * out idPromotor and senha.
         */
        fun buscarExtrato(
            dataInicial: Date?,
            dataFinal: Date?,
            idPromotor: String? = null,
            senha: String? = null
        )

        fun printExtrato(context: Context)
    }
}
