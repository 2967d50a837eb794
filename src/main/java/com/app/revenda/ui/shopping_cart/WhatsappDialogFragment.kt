/*
 * Shows a dialog without a title that has a cellphone field and send, contact and close buttons.
 * Send and contact both pass the typed number to onSendClickListener, tagged "Enviar" or
 * "Contato", and close cancels the dialog. Builder creates the fragment, stores the listener and
 * shows it through the activity's support fragment manager under the tag "activity".
 */
package com.app.revenda.ui.shopping_cart

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import com.app.revenda.R
import com.app.revenda.utils.CellPhoneUtils

class WhatsappDialogFragment : DialogFragment() {
    var onSendClickListener: ((String, String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.dialog_whatsapp, container)

        val holder = WhatsappHolder(rootView)

        // The listeners receive the field text as it stands, including anything this watcher
        // inserts.
        holder.ed_celular.addTextChangedListener(
            CellPhoneUtils.CellPhoneTextWatcher.insert(holder.ed_celular)
        )

        holder.bt_enviar.setOnClickListener {
            // While no listener is set, both send buttons do nothing.
            this.onSendClickListener?.invoke(holder.ed_celular.text.toString(), "Enviar")
        }

        holder.bt_enviar_contato.setOnClickListener {
            this.onSendClickListener?.invoke(holder.ed_celular.text.toString(), "Contato")
        }

        holder.bt_close.setOnClickListener {
            this.dialog.cancel()
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title must be removed before the dialog gets its content, which is why this happens
        // here and not in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    class Builder(
        private val activity: AppCompatActivity
    ) {
        /**
         * Each Builder owns a single fragment, created together with the builder, so the listener
         * and show act on the same instance.
         */
        private val dialog: WhatsappDialogFragment = WhatsappDialogFragment.newInstance()

        fun show(): WhatsappDialogFragment {
            val fm = activity.supportFragmentManager
            dialog.show(fm, "activity")
            return dialog
        }

        /**
         * Returns the builder so the listener can be chained before show, which returns the
         * fragment.
         */
        fun setOnSendClickListener(onSendClickListener: (String, String) -> Unit): Builder {
            dialog.onSendClickListener = onSendClickListener
            return this
        }
    }

    companion object {
        fun newInstance(): WhatsappDialogFragment {
            val frag = WhatsappDialogFragment()
            val args = Bundle()
            return frag
        }
    }

    /**
     * Looks up the four views once in the inflated layout, and each id must exist there because
     * the properties are non-null.
     */
    class WhatsappHolder(view: View) {
        var ed_celular: EditText = view.findViewById(R.id.ed_celular)
        var bt_enviar : Button = view.findViewById(R.id.bt_enviar)
        var bt_enviar_contato : Button = view.findViewById(R.id.bt_enviar_contato)
        var bt_close: ImageButton = view.findViewById(R.id.bt_close)
    }

}
