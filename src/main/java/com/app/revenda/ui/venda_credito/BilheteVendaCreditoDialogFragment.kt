/*
 * Shows a credit-sale ticket in a dialog with no title bar, filled from the BilheteVendaCredito
 * carried in the fragment arguments. The nested Builder creates the fragment through newInstance,
 * stores the caller's email, print and close callbacks on it, and shows it with the activity's
 * support fragment manager. onCreateView fills the texts, then onViewCreated wires the three
 * buttons. The callbacks live only in fields; the arguments Bundle carries just the ticket.
 */
package com.app.revenda.ui.venda_credito

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.utils.extensions.find
import com.app.revenda.utils.extensions.formatMoney

class BilheteVendaCreditoDialogFragment : DialogFragment() {

    /**
     * Each callback is optional; while one is null, its button click does nothing.
     */
    var onEmailClickListener: (() -> Unit)? = null
    var onPrintClickListener: (() -> Unit)? = null
    var onCloseClickListener: (() -> Unit)? = null

    companion object {
        /**
         * Stores the ticket under the key "bilhete", the same key onCreateView reads back.
         */
        fun newInstance(bilhete: BilheteVendaCredito): BilheteVendaCreditoDialogFragment {
            val frag = BilheteVendaCreditoDialogFragment()
            val args = Bundle()
            args.putSerializable("bilhete", bilhete)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dialog_bilhete_venda_credito, container)
        val bilhete = arguments?.getSerializable("bilhete") as BilheteVendaCredito
        // Renders three lines: the emission date, the agente shown as the terminal, and the
        // customer's phone.
        root.find<TextView>(R.id.tv_infos).text =
            "DATA EMISSÃO: ${bilhete.dataEmissao}\n" +
                    "TERMINAL: ${bilhete.agente}\n" +
                    "CELULAR: ${bilhete.celularCliente}"
        root.find<TextView>(R.id.tv_codigo).text = bilhete.codigo
        // A null valorTotal skips formatMoney, and the template prints null after "TOTAL: ".
        root.find<TextView>(R.id.tv_total).text =
            "TOTAL: ${bilhete.valorTotal?.formatMoney()}"

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            onEmailClickListener?.invoke()
        }

        this.view!!.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            onPrintClickListener?.invoke()
        }

        // Cancelling, not dismissing, makes onCancel run, so the close callback fires here and for
        // any other cancellation of the dialog.
        this.view!!.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            dialog!!.cancel()
        }
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature must be requested before content is set, so it is done here, before
        // the dialog is returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    class Builder constructor(
        private val activity: AppCompatActivity,
        bilhete: BilheteVendaCredito
    ) {

        /**
         * One fragment is created per Builder, so every setter called before show() configures the
         * instance that gets displayed.
         */
        private val dialog = newInstance(bilhete)

        fun show(): BilheteVendaCreditoDialogFragment {
            val fm = activity.supportFragmentManager
            dialog.show(fm, "activity")
            return dialog
        }

        fun setOnEmailClickListener(
            onEmailClickListener: () -> Unit
        ) = apply {
            dialog.onEmailClickListener = onEmailClickListener
        }

        fun setOnPrintClickListener(
            onPrintClickListener: () -> Unit
        ) = apply {
            dialog.onPrintClickListener = onPrintClickListener
        }

        fun setOnCloseClickListener(
            onCloseClickListener: () -> Unit
        ) = apply {
            dialog.onCloseClickListener = onCloseClickListener
        }

    }

}
