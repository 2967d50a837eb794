/*
 * Runs the pre-settlement screen, where the user chooses a cash or boleto panel, types money
 * amounts, a promoter ID and a password, and hands them to a PreAcertoPresenter. The presenter is
 * built once in onCreate from the application's API and printer. It is attached in onViewCreated
 * before setupView and start, and detached in onDestroyView, so it only reaches this fragment
 * while its views exist. It answers through the contract methods, which show receipts, the loader,
 * toasts, alerts and the balance, or reset the form.
 */
package com.app.revenda.ui.pre_acerto

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.Impressao
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.colorFrom
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.MoneyTextWatcher
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.formatDecimal
import kotlinx.android.synthetic.main.fragment_pre_acerto.*

class PreAcertoFragment : Fragment(), PreAcertoContract.View {

    // Set in onCreate by casting the host activity, so a host other than MainActivity fails there
    // with a ClassCastException.
    private lateinit var parentActivity: MainActivity
    private lateinit var presenter: PreAcertoPresenter
    // Stays null until setupView runs, and showLoader uses safe calls, so loader requests made
    // before then do nothing.
    private var loader: LoaderHelper? = null

    companion object {
        /**
         * A getter, so every read builds a new fragment.
         */
        val startInstance: PreAcertoFragment get() = PreAcertoFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Inicializa o presenter
        this.parentActivity = activity as MainActivity
        // Built in onCreate rather than onCreateView, so one presenter outlives view recreation
        // and is only re-attached to each new view.
        this.presenter = PreAcertoPresenter(
            (parentActivity.application as RevendaApplication).getDefaultApi(parentActivity),
            (parentActivity.application as RevendaApplication).defaultPrinter
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pre_acerto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before start so that any view call start makes lands on this fragment;
        // detachView in onDestroyView is its pair.
        presenter.attachView(this)

        setupView()
        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    fun globalOnClick(view: View? = null) {
        // Needs the fragment to be attached, since context!! throws when it is null.
        SoundHelper.playSound(context!!)
    }

    private fun setupView() {
        this.ed_valor_credito.run {
            addTextChangedListener(MoneyTextWatcher(this))
        }
        this.ed_valor_despesa.run {
            addTextChangedListener(MoneyTextWatcher(this))
        }
        this.bt_dinheiro.run {
            setOnClickListener { onSelectDinheiro(it) }
        }
        this.bt_boleto.run {
            setOnClickListener { onSelectBoleto(it) }
        }
        this.bt_gerar_boleto.run {
            setOnClickListener { onClickGerarBoleto(it) }
        }
        this.bt_enviar.run {
            setOnClickListener { onClickEnviar(it) }
        }
        // Called directly after the listeners are set, so the screen always opens with the cash
        // panel shown.
        this.bt_dinheiro.run {
            onSelectDinheiro(this)
        }
        this.bt_voltar.run {
            setOnClickListener {
                globalOnClick(it)
                activity?.supportFragmentManager?.popBackStackImmediate()
            }
        }

        //Iniciliza o LoaderHelper com o ViewGrop
        this.loader = LoaderHelper(this@PreAcertoFragment.parentActivity, this@PreAcertoFragment.bt_enviar.parent as ViewGroup)
    }

    // Highlights the cash button, dims the boleto one and swaps which panel is visible;
    // onSelectBoleto does the exact mirror, so a style change must be made in both.
    private fun onSelectDinheiro(view: View) {
        this.bt_dinheiro.run {
            background = ResourcesCompat.getDrawable(resources, R.drawable.bt_darkgray, null)
        }
        this.bt_boleto.run {
            background = ResourcesCompat.getDrawable(resources, R.drawable.bt_light_gray, null)
        }
        this.bt_dinheiro.setTextColor(colorFrom(android.R.color.white).value)
        this.bt_boleto.setTextColor(colorFrom(android.R.color.darker_gray).value)
        this.view_boleto.visibility = View.GONE
        this.view_dinheiro.visibility = View.VISIBLE
    }

    private fun onSelectBoleto(view: View) {
        this.bt_dinheiro.run {
            background = ResourcesCompat.getDrawable(resources, R.drawable.bt_light_gray, null)
        }
        this.bt_boleto.run {
            background = ResourcesCompat.getDrawable(resources, R.drawable.bt_darkgray, null)
        }
        this.bt_boleto.setTextColor(colorFrom(android.R.color.white).value)
        this.bt_dinheiro.setTextColor(colorFrom(android.R.color.darker_gray).value)
        this.view_boleto.visibility = View.VISIBLE
        this.view_dinheiro.visibility = View.GONE
    }

    // Strips the currency prefix, thousands dots and whitespace, then turns the decimal comma into a
    // dot, so "R$ 1.234,56" becomes 1234.56f; text that still does not parse, such as an empty
    // field, counts as 0.00f. The boleto and the cash send read their values alike.
    private fun valorDe(campo: EditText): Float =
        campo.text.toString().replace("R$ ", "").replace(".", "").replace(",", ".").replace("\\s".toRegex(), "").toFloatOrNull()
            ?: 0.00f

    private fun onClickGerarBoleto(view: View) {
        // Reads the same credit field used by the cash send and passes it on unchecked, so an
        // empty field goes to the presenter as 0.00f.
        val valorBoleto = valorDe(this.ed_valor_credito)
        presenter.gerarBoleto(valorBoleto)
    }

    private fun onClickEnviar(view: View) {
        globalOnClick(view)
        val idPromotor = this.ed_id_promotor.text.toString()
        val senha = this.ed_senha.text.toString()
        val valorCredito = valorDe(this.ed_valor_credito)
        val valorDespesa = valorDe(this.ed_valor_despesa)

        // Only the first failing check is flagged per click. For example, with both values at zero
        // and an empty password, only the credit error shows until the amounts are fixed.
        if (valorCredito == 0.00f && valorDespesa == 0.00f) {
            this.ed_valor_credito.error = "Valor inválido!"
        } else if (senha.isEmpty()) {
            this.ed_senha.error = "Preencha uma senha!"
        } else if (idPromotor.isEmpty()) {
            this.ed_id_promotor.error = "Informe o ID do Promotor!"
        } else {
            presenter.enviarPreAcertoDinheiro(valorCredito, valorDespesa, idPromotor, senha)
        }
    }

    // vias is captured by the print listener and kept across clicks, so reprints are labelled "2a
    // Via", then "3a Via", and so on.
    override fun showComprovante(impressao: Impressao) {
        var vias = 1

        // Queued on the main looper, so the first print starts after this method, including
        // show(), has returned when called from the main thread.
        Handler(Looper.getMainLooper()).post {
            presenter.printComprovante(context!!)
        }

        PreAcertoDialogFragment.Builder(parentActivity, impressao)
            .setOnCloseClickListener { }
            .setOnEmailClickListener { }
            .setOnPrintClickListener {
                // Requires impressao.lines to be non-null with at least four entries, and
                // overwrites the fourth line's text in place before each reprint.
                impressao.lines!![3].text = "${++vias}a Via"
                presenter.printComprovante(context!!)
            }
            .show()
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        // The title argument is not passed to the loader; only the message reaches enableOn.
        if (flag) loader?.run { enableOn(bt_enviar, message) } else loader?.run { disableOn(bt_enviar) }
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this@PreAcertoFragment.parentActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun showSaldoAtual(value: Float) {
        // The balance is shown with formatDecimal after a fixed "Saldo Atual:R$ " prefix.
        this.tv_saldo_atual.text = "Saldo Atual:R$ ${value.formatDecimal()}"
    }

    // Resets both amounts to "0", which valorDe reads as 0.00f, so sending straight after a reset
    // fails the amount check.
    override fun clearForm() {
        this.ed_valor_credito.setText("0")
        this.ed_valor_despesa.setText("0")
        this.ed_id_promotor.setText("")
        this.ed_senha.setText("")
    }
}
