/*
 * Pairs the pre-settlement screen's view callbacks with the presenter actions that drive them: the
 * presenter sends cash or boleto requests and answers through the view's balance, receipt, alert
 * and toast methods.
 */
package com.app.revenda.ui.pre_acerto

import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface PreAcertoContract {

    interface View : BaseView{
        fun clearForm()
        fun showSaldoAtual(value: Float)
        fun showComprovante(impressao: Impressao)
        fun showAlert(title: String, message : String)
        fun showToast(message: String)
    }

    interface Presenter : BasePresenter<View>{
        /**
         * The presenter puts these four values into the request map under its own keys.
         */
        fun enviarPreAcertoDinheiro(valor : Float, valorDespesa : Float, idPromotor : String, senha : String)
        fun gerarBoleto(valorBoleto : Float)
    }

}
