/*
 * Admin screen contract: the view opens the main UI or alerts, and the presenter has only the base
 * methods.
 */
package com.app.revenda.ui.login

import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView

interface AdminContract {
    interface View : BaseView {
        fun showMainUi()

        fun showAlert(title: String, message: String)
    }

    interface Presenter : BasePresenter<View>
}
