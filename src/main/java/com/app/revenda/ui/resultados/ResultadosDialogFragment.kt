/*
 * Shows an Impressao receipt as a bitmap in a title-less dialog with email, print and close
 * buttons. The companion newInstance stores the Impressao in the arguments bundle under
 * "resposta", and onCreateView reads it back to render the ticket image. The nested Builder
 * creates the fragment up front, assigns its callback properties, then shows it through the
 * activity's support fragment manager. The close button cancels the dialog, and onCancel forwards
 * every cancel to the close callback, including back-press cancels.
 */
package com.app.revenda.ui.resultados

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

class ResultadosDialogFragment : DialogFragment() {

    /**
     * Listeners are read at click time, so a null value makes that button do nothing.
     */
    var onEmailClickListener: (() -> Unit)? = null
    var onPrintClickListener: (() -> Unit)? = null
    var onCloseClickListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_impressao_geral, container)

        // Expects the "resposta" argument set by newInstance; the cast throws if it is absent or
        // of another type.
        val extrato = arguments?.getSerializable("resposta") as Impressao

        val imgView = view.find<ImageView>(R.id.iv_bilhete)

        val bmp = extrato.buildTicket(context!!).build()
        // Caps the height at 2048 pixels, so a 3000-pixel-tall ticket is limited to 2048 rows
        // before display.
        if(bmp.height > 2048) {
            bmp.height = 2048
        }

        imgView.setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.width, bmp.height, false))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.bt_email).setOnClickListener {
            onEmailClickListener?.invoke()
        }

        view.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            onPrintClickListener?.invoke()
        }

        view.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            // Cancel rather than dismiss, so onCancel runs and the close callback fires.
            dialog!!.cancel()
        }
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Every setter changes the one fragment made at construction, so calls can be chained and the
     * same instance is returned by show.
     */
    class Builder(private val activity: AppCompatActivity, val resposta:Impressao) {

        private val dialog = newInstance(resposta)

        fun show() : ResultadosDialogFragment {
            val fm = activity.supportFragmentManager
            // "activity" is the fragment tag used in the manager.
            dialog.show(fm, "activity")
            return dialog
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit) : Builder {
            dialog.onEmailClickListener = onEmailClickListener
            return this
        }

        fun setOnPrintClickListener(onPrintClickListener: () -> Unit) : Builder {
            dialog.onPrintClickListener = onPrintClickListener
            return this
        }

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit) : Builder {
            dialog.onCloseClickListener = onCloseClickListener
            return this
        }
    }

    companion object {
        fun newInstance(resposta: Impressao): ResultadosDialogFragment {
            val frag = ResultadosDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("resposta", resposta)
            frag.arguments = bundle
            return frag
        }
    }
}
