/*
 * MVP contract of the betting keypad. The view holds the parent activity, the Config, select and
 * unselect functions for button views, and the ticket and palpite being edited, both nullable. The
 * presenter adds a bet from palpites, a value and a CreditoOperacao, returns whether it was
 * accepted, and clears or closes the draw.
 */
package com.app.revenda.ui.jogos.jogoteclado

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.ui.base.BasePresenter
import com.app.revenda.ui.base.BaseView
import com.app.revenda.ui.main.MainActivity

interface JogoTecladoContract {
    interface View : BaseView {
        var parentActivity: MainActivity
        var config: Config
        var edicaoBilhete: ApostaUnico.BilheteUnico?
        var edicaoPalpite: ApostaUnico.PalpiteUnico?
        val SELECT_BUTTON: (android.view.View) -> Unit
        val UNSELECT_BUTTON: (android.view.View) -> Unit

        fun clear()

        fun showToast(message: String)

        fun showAlert(title: String, message: String)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * In BetTest, two numbers at value 2 with Multiplicar put 4.00 in the cart. Value 8 with
         * Dividir puts 8.00 for the whole bet.
         */
        fun addBilhete(palpites: List<String>, valorAposta: Double, operador: CreditoOperacao): Boolean

        fun clear()

        fun fecharSorteio()
    }
}
