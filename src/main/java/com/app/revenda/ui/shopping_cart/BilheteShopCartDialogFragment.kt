/*
 * Displays a completed bet ticket in a modal dialog. The bet and the server response come from the
 * fragment arguments, and they fill the header fields. The footer text comes from the stored
 * config. One row is inflated per bilhete, and each row holds nested rows for its palpites. Print
 * and WhatsApp buttons are disabled when the host MainActivity flags equal "N". Callers build the
 * dialog through Builder, which creates it with newInstance and assigns listener fields that are
 * read at click time. While printing, the close button stays disabled until the print listener
 * calls the completion function it receives.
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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.app.revenda.R
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.TextViewUtils
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.parseArmyLongDate
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.find

import io.realm.Realm

class BilheteShopCartDialogFragment : DialogFragment() {

    var onEmailClickListener: (() -> Unit)? = null
    var onWhatsappListener: (() -> Unit)? = null
    /**
     * The listener receives a completion function, and the close button stays disabled until the
     * listener calls it.
     */
    var onPrintClickListener: ((() -> Unit) -> Unit)? = null
    var onCloseClickListener: (() -> Unit)? = null
    /**
     * Assigned in onCreateView and read in onViewCreated, which the fragment lifecycle runs
     * afterwards, so the lateinit value is already set there.
     */
    lateinit var Imprime: String
    lateinit var EnviaWhatsapp: String


    // Accessor for the data config
    private fun loadConfig(): AppConfig? {
        // use closes the Realm instance on exit, including the early return; the result is null
        // when no AppConfigRealm row exists.
        Realm.getDefaultInstance().use { realm ->
            return realm.where(AppConfigRealm::class.java).findFirst()?.toObject()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_bilhete_unico, container)
        // Both casts throw if the arguments lack these keys, because a null result cannot be cast
        // to the non-null types.
        val aposta = arguments?.getSerializable("bilhete") as ApostaUnico
        val resposta = arguments?.getSerializable("resposta") as RespostaUnico

        // The host activity must be MainActivity, or this cast throws.
        Imprime = (activity as MainActivity).inImprimeBilhete
        EnviaWhatsapp = (activity as MainActivity).inEnviaBilheteWhatsapp

        var customImageHelper = CustomImageHelper(context!!)
        val customLogo = customImageHelper.getDrawable("ic_impressao.png")
        // The layout's default image stays unless the helper finds the custom file.
        if (customLogo != null) {
            view.findViewById<ImageView>(R.id.iv_logo).setImageDrawable(customLogo)
        }

        var tvValorTotal = view.find<TextView>(R.id.tv_total)
        var tvDataApostaUnico: TextView = view.find(R.id.tv_bilhete_unico_data)
        var tvIdMovimento: TextView = view.find(R.id.tv_bilhete_unico_id)
        var tvNrJogo: TextView = view.find(R.id.tv_bilhete_unico_nr_jogo)
        var tvMsgImpressaoRodape: TextView = view.find(R.id.tv_msgRodape)

        tvValorTotal.text = aposta.valorTotal.formatMoney().toString()
        tvIdMovimento.text = aposta.idBilheteUnico
        tvDataApostaUnico.text = resposta.dtAposta.parseArmyLongDate().asString("dd/MM/yyyy HH:mm:ss")
        // Uses the game number of the first response ticket, left-padded to five characters, so 42
        // becomes "00042".
        tvNrJogo.text = resposta.bilhetes?.get(0)?.nrJogo.toString().padStart(5, '0')
        val config = loadConfig()
        // Throws when no config row has been stored.
        tvMsgImpressaoRodape.text = config!!.msgValidadePremio

        var wrapBilhetes = view.find<LinearLayout>(R.id.wrap_bilhetes)

        // Each bilhete gets its own row; its palpite rows are added to that row's wrapPalpites
        // before the row goes into wrap_bilhetes.
        aposta.bilhetes.forEach { bilhete ->
            val view = inflater.inflate(R.layout.item_bilhete_unico, null)
            val viewHolder = BilheteViewHolder(view).also { view.tag = it }

            viewHolder.tvLoteria.text = bilhete.dsLoteria
            viewHolder.tvDataAposta.text = bilhete.dataApostaAgendamento
            val wrapPalpites = viewHolder.wrapPalpites

            bilhete.palpites.forEach { palpite ->
                val view = inflater.inflate(R.layout.item_palpite_unico, null)
                val viewHolder = PalpiteViewHolder(view).also { view.tag = it }


                viewHolder.tvModalidade.text = "${palpite.modalidade} ${palpite.getPremioLabel()}"
                // For numeros 12 and 34 in a combined bet with qtdPalpites 2 this shows "12 - 34
                // (2)"; a non-combined bet shows only "12 - 34".
                viewHolder.tvPalpites.text = "${palpite.numeros.joinToString(" - ")}${if (palpite.isCombinada()) " (${palpite.qtdPalpites()})" else ""}"
                TextViewUtils.breakLineOnTextViewCreated(viewHolder.tvPalpites)
                viewHolder.tvValorBilhete.text = palpite.valorTotal.formatDecimal()

                wrapPalpites.addView(view)
            }

            wrapBilhetes.addView(view)

        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the exact value "N" disables the button; any other value leaves it enabled.
        if (Imprime == "N") {
            this.view!!.findViewById<ImageButton>(R.id.bt_print).isEnabled = false
        }

        if (EnviaWhatsapp == "N") {
            this.view!!.findViewById<ImageButton>(R.id.bt_whatsapp).isEnabled = false
        }
        // The listener is set even when the button was disabled above; a disabled button does not
        // deliver clicks.
        this.view!!.findViewById<ImageButton>(R.id.bt_whatsapp).setOnClickListener {
            onWhatsappListener?.invoke()
        }

        this.view!!.findViewById<ImageButton>(R.id.bt_print).setOnClickListener {
            // Close stays disabled until the print listener calls the callback below.
            changeStateButtons(false)
            onPrintClickListener?.invoke {
                changeStateButtons(true)
            }
        }

        this.view!!.findViewById<ImageButton>(R.id.bt_close).setOnClickListener {
            // cancel leads to onCancel, which notifies onCloseClickListener.
            dialog!!.cancel()
        }

    }

    /**
     * Only the close button changes; print and WhatsApp keep their state.
     */
    fun changeStateButtons(enable: Boolean) {
        view!!.findViewById<ImageButton>(R.id.bt_close).isEnabled = enable
    }

    /**
     * newInstance sets isCancelable to false, so this runs through the close button rather than
     * back key or outside touch.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCloseClickListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature must be requested before the dialog's content is set, which happens
        // after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    companion object {
        fun newInstance(aposta: ApostaUnico, resposta: RespostaUnico): BilheteShopCartDialogFragment {
            val frag = BilheteShopCartDialogFragment()
            // Back key and outside taps do not dismiss the dialog, so it ends through the close
            // button.
            frag.isCancelable = false
            val args = Bundle()
            args.putSerializable("bilhete", aposta)
            args.putSerializable("resposta", resposta)
            frag.arguments = args
            return frag
        }
    }

    /**
     * The fragment is created when the builder is constructed; each setter returns the builder so
     * calls can be chained before show.
     */
    class Builder(private val activity: AppCompatActivity, val aposta: ApostaUnico, val resposta: RespostaUnico) {
        private val dialog: BilheteShopCartDialogFragment = BilheteShopCartDialogFragment.newInstance(aposta, resposta)

        fun show(): BilheteShopCartDialogFragment {
            val fm = activity.supportFragmentManager
            // Adds the dialog to the activity's fragment manager under the tag "activity".
            dialog.show(fm, "activity")
            return dialog
        }

        fun setOnEmailClickListener(onEmailClickListener: () -> Unit): Builder {
            dialog.onEmailClickListener = onEmailClickListener
            return this
        }

        fun setOnWhatsappClickListener(onWhatsappListener: () -> Unit): Builder {
            dialog.onWhatsappListener = onWhatsappListener
            return this
        }

        fun setOnPrintClickListener(onPrintClickListener: ((() -> Unit) -> Unit)): Builder {
            dialog.onPrintClickListener = onPrintClickListener
            return this
        }

        fun setOnCloseClickListener(onCloseClickListener: () -> Unit): Builder {
            dialog.onCloseClickListener = onCloseClickListener
            return this
        }
    }

    /**
     * Holds the views of one item_bilhete_unico row and is stored as that row's tag.
     */
    class BilheteViewHolder(view: View) {
        var tvLoteria: TextView = view.find(R.id.tv_bilhete_loteria_ds)
        var tvDataAposta: TextView = view.find(R.id.tv_bilhete_data)
        var wrapPalpites: LinearLayout = view.find(R.id.ll_palpites)
    }

    /**
     * Holds the views of one item_palpite_unico row, nested inside a bilhete row's ll_palpites.
     */
    class PalpiteViewHolder(view: View) {
        var tvModalidade: TextView = view.find(R.id.tv_bilhete_modalidade)
        var tvPalpites: TextView = view.find(R.id.tv_bilhete_palpites_ds)
        var tvValorBilhete: TextView = view.find(R.id.tv_bilhete_valor_total)
    }

}
