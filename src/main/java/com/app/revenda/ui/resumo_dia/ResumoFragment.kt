/*
 * Shows the day's sales summary and lets the user print it. onCreate builds a ResumoPresenter from
 * the application's shared API and printer. onViewCreated attaches this fragment before calling
 * start, so the presenter's loader and result callbacks reach a live view. onDestroyView detaches
 * it again. The presenter reports back only through showLoader, showToast and showResumoDia.
 */
package com.app.revenda.ui.resumo_dia

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney

class ResumoFragment : Fragment(), ResumoContract.View {

    private lateinit var parentActivity: MainActivity
    private lateinit var presenter: ResumoPresenter
    private var progressDialog: ProgressDialog? = null


    companion object {
        val startInstance: ResumoFragment get() = ResumoFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the host activity to be a MainActivity; its application supplies the API and
        // printer for the presenter.
        this.parentActivity = this.activity as MainActivity
        val app = parentActivity.application as RevendaApplication
        presenter = ResumoPresenter(app.defaultApi, app.defaultPrinter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_resumo_dia, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)

        // Printing needs a context, so a click while the fragment has none throws instead of
        // reaching the presenter.
        this.view!!.findViewById<Button>(R.id.bt_imprimir).setOnClickListener {
            presenter.printResumo(context ?: throw NullPointerException())
        }

        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            // The dialog is indeterminate and cannot be cancelled, so it stays up until the
            // presenter calls showLoader(false).
            this.progressDialog = ProgressDialog.show(parentActivity, title ?: "", message ?: "", true, false)
        }
        else {
            this.progressDialog?.dismiss()
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showResumoDia(resumo: ResumoDiaModel) {
        view!!.findViewById<TextView>(R.id.tv_info).let {
            // Fills the info box with three lines: emission date with time, terminal and quantity;
            // the total goes to its own view below.
            it.text = "" +
                        "DATA: ${resumo.dataEmissao.asString("dd/MM/yyyy - HH:mm")}" +
                "\n" +  "MÁQUINA: ${resumo.terminal}" +
                "\n" +  "QUANTIDADE: ${resumo.quantidade}"
        }

        view!!.findViewById<TextView>(R.id.tv_valor_total).let {
            it.text = "TOTAL: ${resumo.valorTotal.formatMoney()}"
        }
    }
}
