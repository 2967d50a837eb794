/*
 * Shows a dialog with a credit amount, formatted as Brazilian currency, and an empty text field
 * between two buttons. One button runs onDenyClick and cancels the dialog. The other passes the
 * field's text to onAcceptClick and dismisses it. Builder creates the fragment through
 * newInstance, which stores the amount in the arguments bundle, attaches the callbacks and shows
 * it with the activity's supportFragmentManager. The callbacks are plain fields that are not saved
 * in the bundle. A fragment recreated by the system therefore has none, and its buttons only close
 * the dialog.
 */
package com.app.revenda.ui.jogos

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.app.revenda.R
import java.text.NumberFormat
import java.util.Locale

class TermosDeUsoDialogFragment: DialogFragment() {
    /**
     * Stays 0.0 until setupArgs copies the amount from the arguments.
     */
    private var valorAposta : Double = 0.0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.dialog_termos_uso_trocodasorte,
            container
        )
        // Runs before onViewCreated, which formats valorAposta.
        setupArgs()
        return view
    }

    private fun setupArgs() {
        // Throws if the fragment was created without newInstance.
        val args = arguments!!
        valorAposta = args.getDouble(ARGS_CREDITO, 0.0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With this locale, 10.5 is formatted as R$ followed by 10,50.
        var currency = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        val tvCredito = this.view!!.findViewById<TextView>(R.id.tv_credito)
        tvCredito.text = "Crédito(s): ${currency.format(valorAposta)}"
        // The field starts empty each time the view is built.
        this.view!!.findViewById<EditText>(R.id.ed_cpf).setText("")

        this.view!!.findViewById<Button>(R.id.bt_nao_aceito).setOnClickListener {
            onDenyClick?.invoke()
            // cancel, unlike dismiss, also reports a cancellation through the dialog's cancel
            // path; the callback runs first.
            this.dialog!!.cancel()
        }

        this.view!!.findViewById<Button>(R.id.bt_aceito).setOnClickListener {
            val text = this.view!!.findViewById<EditText>(R.id.ed_cpf)
            val cpf = text.text.toString()
            // The raw text is passed on unchecked and may be empty.
            onAcceptClick?.invoke(cpf)
            this.dialog!!.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must be requested before the dialog's content is set, which DialogFragment does after
        // this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    var onDenyClick: (() -> Unit)? = null
    var onAcceptClick: ((String) -> Unit)? = null

    companion object {
        private val ARGS_CREDITO = "ARGS_KEY_CREDITO"

        fun newInstance(credito: Double?): TermosDeUsoDialogFragment {
            val frag = TermosDeUsoDialogFragment()
            val args = Bundle()
            // The parameter is nullable, but a null value throws here.
            args.putDouble(ARGS_CREDITO, credito!!)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Creates the fragment at construction time. The setters change that same instance, and
     * because clicks read the callback fields when they happen, the setters work before or after
     * show.
     */
    class Builder(private val activity: AppCompatActivity, valorAposta : Double?) {

        private val dialog: TermosDeUsoDialogFragment = newInstance(valorAposta)

        fun show(): TermosDeUsoDialogFragment {
            val fm = activity.supportFragmentManager
            // The fragment is registered with the tag "activity".
            dialog.show(fm, "activity")
            return dialog
        }

        fun setOnDenyClick(onDenyClick: () -> Unit): Builder {
            dialog.onDenyClick = onDenyClick
            return this
        }

        fun setOnAcceptClick(onAcceptClick: (String) -> Unit): Builder {
            dialog.onAcceptClick = onAcceptClick
            return this
        }
    }

}
