/*
 * Runs a credit-sale screen. The user enters an amount and a cell phone number, checks them on a
 * confirmation panel, and confirms to hand the sale to a VendaCreditoPresenter built from the
 * application's API and printer. The containers wrapper_form and wrapper_confirm are toggled so
 * that one shows at a time. The presenter reports back through the contract methods to drive a
 * loader on the confirm button, toasts, alerts and finally the ticket dialog. onCreate must run
 * first, because it sets the activity and presenter that onViewCreated uses.
 */
package com.app.revenda.ui.venda_credito

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.CellPhoneUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.MoneyTextWatcher
import com.app.revenda.utils.extensions.formatMoney
import kotlinx.android.synthetic.main.fragment_venda_credito.view.*

class VendaCreditoFragment : Fragment(), VendaCreditoContract.View {

    private var progressDialog: ProgressDialog? = null
    // Set in onCreate by casting the host activity, so hosting this fragment in any other activity
    // throws ClassCastException there.
    private lateinit var parentActivity: MainActivity

    private lateinit var presenter: VendaCreditoPresenter
    // Null until onViewCreated, so showLoader calls made before then do nothing.
    private var loader: LoaderHelper? = null

    // Strips the currency prefix and the thousands dots and turns the decimal comma into a dot, so
    // "1.012,50" reads as 1012.5.
    // Any text that still fails to parse becomes 0.0f, which onVenderClick rejects as an invalid
    // amount.
    private val valor: Float
        get() = view!!.ed_valor_credito
            .text.toString()
            .replace("R$", "")
            .replace(".", "")
            .replace(",", ".")
            .toFloatOrNull() ?: 0.0f

    // Removes the mask added by the ed_celular watcher, so validation and the presenter get the
    // unmasked number.
    private val cellPhone: String
        get() = CellPhoneUtils.CellPhoneTextWatcher.unmask(view!!.ed_celular.text.toString())

    // Falls back to the literal "PROBLEMA" when no auth record exists, and that text then appears
    // on the confirmation panel.
    private val agente: String
        get() = AuthHelper.getAuth(parentActivity)?.id ?: "PROBLEMA"

    companion object {
        fun getStartInstance() = VendaCreditoFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.parentActivity = activity as MainActivity

        val bilheteApplication = this.parentActivity.application as RevendaApplication
        presenter = VendaCreditoPresenter(bilheteApplication.defaultApi, bilheteApplication.defaultPrinter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_venda_credito, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before start so that any callbacks triggered by start have a view
        // to reach.
        presenter.attachView(this)

        presenter.start()
        view.ed_valor_credito.addTextChangedListener(MoneyTextWatcher(view.ed_valor_credito))
        view.ed_celular.addTextChangedListener(CellPhoneUtils.CellPhoneTextWatcher.insert(view.ed_celular))
        view.bt_vender.setOnClickListener(::onVenderClick)
        view.bt_confirmar.setOnClickListener(::onConfirmarVenda)
        view.bt_cancelar.setOnClickListener(::onCancelarVenda)

        // The loader is anchored to the container of bt_confirmar, which showLoader then toggles
        // on that button.
        loader = LoaderHelper(parentActivity, view.bt_confirmar.parent as ViewGroup)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching stops presenter callbacks from reaching view!!, which would throw once the
        // view is gone.
        presenter.detachView()
    }

    private fun onVenderClick(button: View) {
        // A zero here also covers empty or unparseable input, because valor maps those to 0.0f.
        if (valor == 0.0f) {
            view!!.ed_valor_credito.error = "Valor inválido!"
            return
        }

        if (!CellPhoneUtils.isValidCellPhone(this.cellPhone)) {
            view!!.ed_celular.error = "CELULAR inválido! +DDI (DDD) 9999-99999"
            return
        }

        view!!.tv_info.text = "AGENTE:$agente\nCELULAR CLIENTE: $cellPhone"
        view!!.tv_valor_total.text = valor.formatMoney()

        view!!.wrapper_form.visibility = View.GONE
        view!!.wrapper_confirm.visibility = View.VISIBLE

        // Hide the soft keyboard from the currently focused field
        activity?.currentFocus?.let {
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    // Re-reads both fields at click time. It passes the unmasked number and also the masked text
    // as typed.
    private fun onConfirmarVenda(button: View) {
        presenter.vender(
            this.valor,
            this.cellPhone,
            view!!.ed_celular.text.toString()
        )

        // The confirmation panel stays visible while the sale runs. showBilheteCredito brings the
        // form back on success.
        view!!.wrapper_form.visibility = View.GONE
        view!!.wrapper_confirm.visibility = View.VISIBLE
    }

    private fun onCancelarVenda(button: View) {
        view!!.wrapper_form.visibility = View.VISIBLE
        view!!.wrapper_confirm.visibility = View.GONE
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            loader?.enableOn(view!!.bt_confirmar, message)
        } else {
            loader?.disableOn(view!!.bt_confirmar)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun showBilheteCredito(bilheteCredito: BilheteVendaCredito) {

        // Clears both fields before the ticket dialog opens, so the next sale starts from an empty
        // form.
        view!!.ed_valor_credito.setText("")
        view!!.ed_celular.setText("")

        view!!.wrapper_form.visibility = View.VISIBLE
        view!!.wrapper_confirm.visibility = View.GONE

        // The dialog's print button delegates to the presenter, which prints the ticket using the
        // parent activity.
        BilheteVendaCreditoDialogFragment.Builder(
            parentActivity,
            bilheteCredito).setOnPrintClickListener { presenter.printBilhete(parentActivity) }.show()
    }
}
