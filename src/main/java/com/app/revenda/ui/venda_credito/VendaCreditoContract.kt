/*
 * Credit sale contract: the presenter sells a value to a phone number, passed both raw and masked,
 * and prints. The view shows the resulting BilheteVendaCredito, toasts and alerts.
 */
package com.app.revenda.ui.venda_credito

import android.content.Context
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface VendaCreditoContract {
    interface View : BaseView {
        fun showBilheteCredito(bilheteCredito: BilheteVendaCredito)

        fun showToast(message: String)

        fun showAlert(title: String, message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun vender(valor: Float, cellPhone: String, cellPhoneMasked: String)

        fun printBilhete(context: Context)
    }
}
