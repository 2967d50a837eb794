/*
 * Handles paying out prize tickets: the user types a terminal id, game number and bet date, or
 * scans a QR code, and the fragment asks a PagamentoPresenter to look up or pay that ticket. The
 * presenter is built in onCreate from the application's API and printer, attached in onViewCreated
 * and detached in onDestroyView, and it answers through the View methods that show the loader,
 * ticket details, receipt dialog or toasts. Three panels share the screen (search form,
 * confirmation, not found), and each flow sets their visibility so that one of them shows. A scan
 * hands its result to the presenter through a callback stored on MainActivity.
 */
package com.app.revenda.ui.pagamento_premios

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.ui.extrato.BilhetePagamentoDialogFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DateTimeMaskUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.extensions.formatMoney
import com.app.revenda.utils.extensions.requireView
import com.google.zxing.integration.android.IntentIntegrator
import kotlinx.android.synthetic.main.fragment_pagamento.view.*

class PagamentoFragment : Fragment(), PagamentoContract.View {

    // Created in onCreate, so the click handlers and View callbacks depend on onCreate having run
    // first.
    private lateinit var presenter: PagamentoPresenter
    private var progressDialog: ProgressDialog? = null
    // onCreate casts the host activity to MainActivity, so hosting this fragment in any other
    // activity throws at that cast.
    private lateinit var parentActivity: MainActivity
    // Built in onViewCreated around the search form; showLoader calls it with ?. and does nothing
    // while it is still null.
    private var loader: LoaderHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentActivity = activity as MainActivity
        val app = parentActivity.application as RevendaApplication

        // The presenter gets the application's shared API client and printer, so it reuses them
        // rather than making its own.
        presenter = PagamentoPresenter(
            app.defaultApi,
            app.defaultPrinter
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_pagamento, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before start() so that any callback start() triggers already has a view to
        // reach.
        presenter.attachView(this)

        // Masks the bet date as the user types; the search key later strips the mask's "/", ":"
        // and spaces.
        view.ed_dt_aposta.addTextChangedListener(
            DateTimeMaskUtils.DateTimeTextWatcher.insert(view.ed_dt_aposta)
        )
        view.bt_ler_qrcode.setOnClickListener { onClickLerQRCode(it) }
        view.bt_limpar.setOnClickListener { onClickLimpar(it) }
        view.bt_buscar.setOnClickListener { onClickBuscar(it) }
        view.bt_cancelar.setOnClickListener { onClickCancelarPagamento(it) }
        view.bt_confirmar.setOnClickListener { onClickConfirmarPagamento(it) }
        // Both cancel buttons share one handler, which returns the screen to the search form.
        view.bt_cancelar_nao_encontrado.setOnClickListener { onClickCancelarPagamento(it) }
        // Initial state: only the search form shows until a lookup answers.
        view.wrapper_form_nao_encontrado.visibility = View.GONE
        view.wrapper_confirm.visibility = View.GONE
        view.wrapper_form.visibility = View.VISIBLE
        loader = LoaderHelper(parentActivity, view.wrapper_form)

        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching stops the presenter from calling into a view that has been destroyed.
        presenter.detachView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any activity result is read here without checking the request or result code, and its
        // QR_CODE extra is written into the terminal field.
        val qrCode = data?.getStringExtra("QR_CODE")

        this.requireView().ed_id_terminal.setText(qrCode)
    }

    //**********************************************************************************************
    // Click Listeners
    //**********************************************************************************************

    private fun onClickLerQRCode(view: View) {
        val integrator = IntentIntegrator(activity)

        // The callback goes onto MainActivity before the scan starts; the activity calls it with
        // the scanned code and transaction number, and these go straight to presenter.buscar.
        parentActivity.onQrCodeResponse = { qrcode, nrTransacao ->
            presenter.buscar(
                qrcode,
                nrTransacao
            )
        }

        // Opens the scanner through ZXing's IntentIntegrator with the custom capture activity,
        // reading QR codes only, with rotation allowed and a beep on success.
        integrator
            .setCaptureActivity(CustomScannerActivity::class.java)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .setPrompt("Direcione ao QR Code")
            .setOrientationLocked(false)
            .setBeepEnabled(true)
            .initiateScan()
    }

    // Clears the three inputs only; the panel visibility is left as it is.
    private fun onClickLimpar(view: View) {
        this.requireView().ed_id_terminal.setText("")
        this.requireView().ed_numero_jogo.setText("")
        this.requireView().ed_dt_aposta.setText("")
    }

    private fun onClickBuscar(view: View) {
        // If any of the three fields is empty, the search silently does nothing.
        if (
        this.requireView().ed_id_terminal.text.isEmpty() ||
        this.requireView().ed_numero_jogo.text.isEmpty() ||
        this.requireView().ed_dt_aposta.text.isEmpty()
        ) return

        // Key is the terminal padded to 6 digits, then the game number padded to 5, then the date
        // with separators removed; e.g. terminal "123" and game "45" give "000123" + "00045" + the
        // date's digits.
        val dados = "${this.requireView().ed_id_terminal.text.toString().padStart(6, '0')}${this.requireView().ed_numero_jogo.text.toString().padStart(5, '0')}${this.requireView().ed_dt_aposta.text.toString().replace("/", "").replace(":", "").replace(" ", "")}"
        // The transaction number is the same string as the lookup key.
        val nrTransacao = dados

        presenter.buscar(
            dados,
            nrTransacao
        )
    }

    private fun onClickCancelarPagamento(view: View) {
        this.requireView().wrapper_form_nao_encontrado.visibility = View.GONE
        this.requireView().wrapper_confirm.visibility = View.GONE
        this.requireView().wrapper_form.visibility = View.VISIBLE
    }

    private fun onClickConfirmarPagamento(view: View) {
        // Uses the same checks and key as the search; after a lookup these fields hold the values
        // showInfoBilhete copied from the presenter.
        if (
            this.requireView().ed_id_terminal.text.isEmpty() ||
            this.requireView().ed_numero_jogo.text.isEmpty() ||
            this.requireView().ed_dt_aposta.text.isEmpty()
        ) return

        val dados = "${this.requireView().ed_id_terminal.text.toString().padStart(6, '0')}${this.requireView().ed_numero_jogo.text.toString().padStart(5, '0')}${this.requireView().ed_dt_aposta.text.toString().replace("/", "").replace(":", "").replace(" ", "")}"
        val nrTransacao = dados

        presenter.efetuarPagamento(
            dados,
            nrTransacao
        )
    }

    //**********************************************************************************************
    // View Interface
    //**********************************************************************************************

    override fun showToast(message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    // true passes the scan, clear and search buttons plus the message to enableOn; false passes
    // the same buttons to disableOn.
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        when (flag) {
            true -> this.loader?.enableOn(
                listOf(
                    requireView().bt_ler_qrcode,
                    requireView().bt_limpar,
                    requireView().bt_buscar
                ),
                message
            )
            false -> this.loader?.disableOn(
                listOf(
                    requireView().bt_ler_qrcode,
                    requireView().bt_limpar,
                    requireView().bt_buscar
                )
            )
        }
    }

    // Picks one of four outcomes: no prize, already paid, payable, or found but not allowed to be
    // paid.
    override fun showInfoBilhete(bilhete: VerificaPremioResponse) {
        this.requireView().wrapper_confirm.visibility = View.VISIBLE
        this.requireView().wrapper_form.visibility = View.GONE
        this.requireView().wrapper_form_nao_encontrado.visibility = View.GONE

         //VALOR PREMIO ZERO E MENSAGEM NAO ENCONTRADO
        if(bilhete.valorPremio <= 0){
            // A prize of zero or less shows the server's ondeRecebeu text in the not-found panel
            // instead of the confirmation.
            this.requireView().findViewById<TextView>(R.id.msg_informacao).text = bilhete.ondeRecebeu
            this.requireView().wrapper_confirm.visibility = View.GONE
            this.requireView().wrapper_form_nao_encontrado.visibility = View.VISIBLE
            return
        }

        //VALOR PREMIO PREENCHIDO
        val auth : AuthModel? = AuthHelper.getAuth(this.requireContext())
        // The logged-in user's id fills the "Terminal" and "Revendedor" labels; it is null when no
        // auth is stored.
        val usuario = auth?.id

        // The inputs are refilled from the presenter's lookup values, so a later confirm rebuilds
        // its key from what the server matched.
        this.requireView().ed_id_terminal.setText(presenter.idTerminalOrigem)
        this.requireView().ed_numero_jogo.setText(presenter.nrJogo)
        this.requireView().ed_dt_aposta.setText(presenter.dtAposta)

        val movimentoIdTerminal = presenter.idTerminalOrigem
        val movimentoNumeroJogo = presenter.nrJogo
        // The summary shows the presenter's formatted date, while the input gets the raw dtAposta.
        val movimentoDataAposta = presenter.dtApostaFormatada

        this.requireView().tv_info_terminal.text = "Terminal: $usuario"
        this.requireView().tv_info_cliente.text = "Revendedor Nº $usuario prêmio referente ao terminal: $movimentoIdTerminal de numero de jogo $movimentoNumeroJogo data da aposta $movimentoDataAposta no valor de:"
        this.requireView().tv_valor_premio.text = bilhete.valorPremio.formatMoney()
        this.requireView().tv_valor_premio_s.text = bilhete.valorPremio.formatMoney()
        this.requireView().tv_idMovimento.text = bilhete.idMovimento.toString()

        //JA FOI PAGO
        if(bilhete.inRecebeu){
            // An already paid ticket hides the client text and the confirm button and turns cancel
            // into a back button.
            this.requireView().tv_info_cliente.visibility = View.GONE
            this.requireView().tv_cabecalho.text = "Esse bilherte já foi pago!!"
            this.requireView().bt_cancelar.text = "VOLTAR"
            this.requireView().bt_confirmar.visibility = View.GONE
            return
        }

        //PAGAMENTO NORMAL
        this.requireView().tv_info_cliente.visibility = View.VISIBLE
        this.requireView().tv_cabecalho.text = "Confirma o pagamento do prêmio?"
        // When the ticket may not be paid off, only the back button stays.
        if (!bilhete.inPermiteBaixar) {
            this.requireView().bt_cancelar.text = "VOLTAR"
            this.requireView().bt_confirmar.visibility = View.GONE
        } else {
            this.requireView().bt_cancelar.text = "Não, cancelar pagamento."
            this.requireView().bt_confirmar.visibility = View.VISIBLE
        }

    }

    // Opens the receipt dialog with the terminal from the input field and the ticket's movement id
    // and prize value.
    override fun showBilhete(verificaPremioResponse: VerificaPremioResponse) {
        BilhetePagamentoDialogFragment
            .Builder(
                activity = parentActivity,
                idTerminal = this.requireView().ed_id_terminal.text.toString(),
                idMovimento = verificaPremioResponse.idMovimento,
                valor = verificaPremioResponse.valorPremio
            )
            .setOnCloseClickListener {
                // Closing the receipt returns to a fresh search form.
                this.requireView().wrapper_confirm.visibility = View.GONE
                this.requireView().wrapper_form_nao_encontrado.visibility = View.GONE
                this.requireView().wrapper_form.visibility = View.VISIBLE


            }
            .setOnEmailClickListener { }
            .setOnPrintClickListener {
                // Printing sends the stored user id, or an empty string when none is stored, and
                // the current terminal field.
                presenter.printBilhete(
                    this.requireContext(),
                    AuthHelper.getAuth(this.requireContext())?.id ?: "",
                    this.requireView().ed_id_terminal.text.toString()
                )
            }
            .show()
    }

    companion object {
        /**
         * Takes no arguments; all input comes from the form or the scan after creation.
         */
        fun getStartInstance() = PagamentoFragment()
    }

}
