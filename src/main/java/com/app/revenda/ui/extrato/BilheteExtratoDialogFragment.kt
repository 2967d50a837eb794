/*
 * Shows an Impressao, passed in as a serialized fragment argument, as a rendered ticket image
 * inside a title-less dialog with email, print and close buttons. Callers normally use Builder,
 * which creates the fragment through newInstance, attaches the three callbacks and shows it.
 * Button clicks only forward to the callbacks. The close button cancels the dialog, and onCancel
 * then fires the close callback, so a back press or any other cancel is reported the same way.
 */
package com.app.revenda.ui.extrato

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import com.app.revenda.R
import com.app.revenda.data.models.Impressao
import com.app.revenda.utils.extensions.find

class BilheteExtratoDialogFragment : DialogFragment() {

    /**
     * The callbacks are plain fields and are not saved in the arguments, so a fragment recreated
     * by the system starts with all three null and its clicks do nothing.
     */
    var onEmailClickListener: (() -> Unit)? = null

    var onPrintClickListener: (() -> Unit)? = null

    var onCloseClickListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_impressao_geral, container)

        // The cast to a non-null Impressao throws if the argument is missing, so the fragment has
        // to be created through newInstance.
        val extrato = arguments?.getSerializable("extrato") as Impressao

        view.find<ImageView>(R.id.iv_bilhete).apply {
            // The ticket is rendered again each time the view is created. createScaledBitmap keeps
            // the same width and height and skips filtering.
            val bmp = extrato.buildTicket(this@BilheteExtratoDialogFragment.context!!).build()
            setImageBitmap((Bitmap.createScaledBitmap(bmp, bmp.width, bmp.height, false)))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each lambda reads the listener field at click time, so a listener set after show still
        // takes effect.
        view.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            onEmailClickListener?.invoke()
        }

        view.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            onPrintClickListener?.invoke()
        }

        view.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            dialog.cancel()
        }
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Let's make sure our dialog doesn't have a title
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestWindowFeature must run before the dialog's content is set, and DialogFragment
        // sets that content after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    class Builder(private val activity: AppCompatActivity, val extrato: Impressao){
        private val dialog = newInstance(extrato)

        fun show(): BilheteExtratoDialogFragment {
            val fm = activity.getSupportFragmentManager()
            dialog.show(fm, "activity")
            return dialog
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit): Builder {
            dialog.onEmailClickListener = onEmailClickListener
            return this
        }

        fun setOnPrintClickListener(onPrintClickListener: () -> Unit): Builder {
            dialog.onPrintClickListener = onPrintClickListener
            return this
        }

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit): Builder {
            dialog.onCloseClickListener = onCloseClickListener
            return this
        }
    }

    companion object {

        fun newInstance(extrato: Impressao): BilheteExtratoDialogFragment {
            val frag = BilheteExtratoDialogFragment()
            val args = Bundle().apply {
                putSerializable("extrato", extrato)
            }
            frag.arguments = args
            return frag
        }

    }
}
