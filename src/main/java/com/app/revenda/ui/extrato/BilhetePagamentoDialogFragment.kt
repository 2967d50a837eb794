/*
 * Builds a prize-payment receipt dialog showing a logo, the logged-in terminal's id, the terminal
 * id passed in, the prize value and the movement id, with email, print and close buttons. Builder
 * passes three values through newInstance into the fragment arguments. onCreateView reads them
 * back, together with the stored auth, and fills the layout. The buttons forward to callbacks set
 * on the fragment instance, and closing cancels the dialog so that onCancel reports it through
 * onCloseClickListener.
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
import android.widget.TextView
import com.app.revenda.R
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.extensions.formatMoney
import kotlin.math.roundToInt

class BilhetePagamentoDialogFragment : DialogFragment() {

    var onEmailClickListener: (() -> Unit)? = null

    var onPrintClickListener: (() -> Unit)? = null

    var onCloseClickListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_bilhete_pagamento, container)

        // The value under CPF_CLIENTE_KEY is the idTerminal given to newInstance. If arguments is
        // null, all three values are null and the movement id below is shown as the text null.
        val idCliente = arguments?.getString(CPF_CLIENTE_KEY)
        val idMovimento = arguments?.getLong(ID_MOVIMENTO_KEY)
        val valorPremio = arguments?.getFloat(VALOR_PREMIO_KEY)

        // idTerminal here comes from the stored auth, not from the arguments. With no auth, both
        // text templates below print it as null.
        val auth: AuthModel? = AuthHelper.getAuth(context!!)

        val idTerminal = auth?.id

        // A custom image named ic_impressao.png is used when CustomImageHelper returns one.
        // Otherwise the bundled logo drawable is decoded.
        val bmp = CustomImageHelper(context!!).getBitmap("ic_impressao.png") ?: bitmapFrom(
            context!!, R.drawable.logo
        )

        // With a factor of 1.0 the size stays the same: a 240x90 logo gives 240.0 and 90.0, which
        // round to 240x90. A different factor would resize the logo proportionally.
        val img = Bitmap.createScaledBitmap(
            bmp,
            (bmp.width * 1.0).roundToInt(),
            (bmp.height * 1.0).roundToInt(),
            false
        )

        view.findViewById<ImageView>(R.id.img_logo).setImageBitmap(img)

        view.findViewById<TextView>(R.id.tv_info_terminal).text = "TERMINAL: $idTerminal"

        view.findViewById<TextView>(R.id.tv_info_cliente).text =
            "Revendedor N\u00ba $idTerminal realizou um pagamento de pr\u00eamio referente ao terminal: $idCliente no valor de:"

        // The same formatted prize value fills two separate views.
        view.findViewById<TextView>(R.id.tv_valor_premio).text = valorPremio?.formatMoney()

        view.findViewById<TextView>(R.id.tv_valor_premio_s).text = valorPremio?.formatMoney()

        view.findViewById<TextView>(R.id.tv_idMovimento).text = idMovimento.toString()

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
        dialog
            .requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    class Builder(
        private val activity: AppCompatActivity,
        val idTerminal: String,
        val idMovimento: Long,
        val valor: Float
    ) {
        /**
         * Each Builder creates the fragment once, so the listener setters and show all act on that
         * same instance.
         */
        private val dialog = newInstance(idTerminal, idMovimento, valor)

        fun show(): BilhetePagamentoDialogFragment {
            val fm = activity.supportFragmentManager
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

        /**
         * newInstance and onCreateView both use these keys. Renaming one side alone makes the
         * reads return null for the string and 0 for the long and float.
         */
        val VALOR_PREMIO_KEY = "VALOR_PREMIO_KEY"

        val ID_MOVIMENTO_KEY = "ID_MOVIMENTO_KEY"

        val CPF_CLIENTE_KEY = "CPF_CLIENTE_KEY"

        fun newInstance(
            idTerminal: String,
            idMovimento: Long,
            valor: Float
        ): BilhetePagamentoDialogFragment {
            val frag = BilhetePagamentoDialogFragment()
            val args = Bundle().apply {
                putString(CPF_CLIENTE_KEY, idTerminal)
                putLong(ID_MOVIMENTO_KEY, idMovimento)
                putFloat(VALOR_PREMIO_KEY, valor)
            }
            frag.arguments = args
            return frag
        }
    }
}
