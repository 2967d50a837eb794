/*
 * Shows a receipt image in a title-less dialog with email, print and close buttons. Builder
 * creates the fragment through newInstance, which stores the Impressao in the arguments Bundle,
 * and callers attach callbacks before show(). onCreateView reads the Impressao back and renders it
 * to a bitmap. onViewCreated wires the buttons to the callbacks, and close goes through
 * dialog.cancel() so that onCancel fires the close callback.
 */
package com.app.revenda.ui.pre_acerto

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
import com.app.revenda.TicketBuilder
import com.app.revenda.data.models.Impressao
import com.app.revenda.utils.extensions.find

class PreAcertoDialogFragment : DialogFragment() {

    /**
     * Callbacks are plain properties rather than Bundle arguments, so a fragment that the system
     * recreates starts with all three set to null.
     */
    var onEmailClickListener : (()->Unit)? = null
    var onPrintClickListener : (()->Unit)? = null
    var onCloseClickListener : (()->Unit)? = null

    companion object {
        fun newInstance(extrato: Impressao): PreAcertoDialogFragment {
            val frag = PreAcertoDialogFragment()
            val args = Bundle()
            args.putSerializable("extrato", extrato)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_impressao_geral, container)
        // The cast assumes the fragment came from newInstance; if the "extrato" argument is
        // missing, the null value fails the cast and throws.
        val extrato = arguments?.getSerializable("extrato") as Impressao

        //image view
        view.find<ImageView>(R.id.iv_bilhete)?.apply {
            val bmp = extrato.buildTicket(context!!).build()
            // The height is capped at 2048 pixels before the scaled copy is made, so a render 3000
            // pixels tall is set to 2048, while one 1500 pixels tall is left as is.
            if (bmp.height > 2048) {
                bmp.height = 2048
            }
            setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.width ,bmp.height,false))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            onEmailClickListener?.invoke()
        }

        this.view.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            onPrintClickListener?.invoke()
        }

        this.view.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            // Cancelling instead of dismissing routes the close button through onCancel, which is
            // where onCloseClickListener runs.
            dialog.cancel()
        }
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        this.onCloseClickListener?.invoke()

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The title feature has to be requested before the dialog's content is set, which is
            // why it happens here and not in onCreateView.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    /**
     * Creates the fragment up front so the setters can attach callbacks to it before show() adds
     * it under the tag "activity".
     */
    class Builder(private val activity: AppCompatActivity, val extrato: Impressao) {
        private val dialog = newInstance(extrato)

        fun show() : PreAcertoDialogFragment{
            val fm = activity.supportFragmentManager
            dialog.show(fm, "activity")
            return dialog
        }

        fun setOnEmailClickListener(onEmailClickListener: ()->Unit) : Builder = apply {
            dialog.onEmailClickListener = onEmailClickListener
        }

        fun setOnPrintClickListener(onPrintClickListener: ()->Unit) : Builder = apply {
            dialog.onPrintClickListener = onPrintClickListener
        }

        fun setOnCloseClickListener(onCloseClickListener: ()->Unit) : Builder = apply {
            dialog.onCloseClickListener = onCloseClickListener
        }

    }
}
