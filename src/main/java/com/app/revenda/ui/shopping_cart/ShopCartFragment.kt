/*
 * Shows the cart for a bet (ApostaUnico) held by MainActivity: it lists the bet's tickets, shows
 * their count and total, and lets the user clear, go back, edit or repeat a guess, or finish the
 * bet. onCreate takes the bet from the activity, builds the presenter from the application's API
 * and default printer, and tries to bring up a Bluetooth printer. onViewCreated builds the views
 * and then attaches and starts the presenter; onDestroyView detaches it. Finishing runs an
 * optional GPS check, then the terms-of-use dialog, then presenter.apostar. The presenter answers
 * through the view methods such as showBilheteDialog, showLoader and showAlert.
 */
package com.app.revenda.ui.shopping_cart

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.jogos.TermosDeUsoDialogFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoGridFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoTecladoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.splash.SplashActivity
import com.app.revenda.utils.AppConfigHelper
import com.app.revenda.utils.colorStateListFrom
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.LocationHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.formatDecimal
import kotlinx.android.synthetic.main.fragment_shop_cart.*

class ShopCartFragment : Fragment(), ShopCartContract.View {

    // Returns a new fragment with no arguments. It must be hosted by MainActivity, because
    // onCreate casts the activity to that type.
    companion object {
        fun getStartInstance(): ShopCartFragment {
            return ShopCartFragment()
        }
    }

    private lateinit var presenter : ShopCartPresenter
    override lateinit var parentActivity : MainActivity
    // Set in onCreate from the activity. Most methods use it with !!, so it must be non-null from
    // then on.
    var aposta: ApostaUnico? = null
    private lateinit var adapter: CartRecyclerViewAdapter

    // A tint applied to the toast background in showToast.
    val selected_colorstatelist_button by colorStateListFrom(R.color.selected_background_bt_tradicional)

    // Stays null until bindListeners runs. showLoader calls it with ?., so calls made before that
    // do nothing.
    private var loader: LoaderHelper? = null

    // Throws if it is called before onCreate has set aposta, or if the activity's bet was null.
    override fun getApostaUnico(): ApostaUnico {
        return aposta!!
    }

    // The printer result may arrive off the main thread, so the UI work is posted to the main
    // looper. On failure a snackbar with a retry action stays up for 30 * 1000 ms, but only while
    // the fragment still has a view.
    fun onBTPrinterResult(result: Boolean) {
        Handler(Looper.getMainLooper()).post {
            if(result) showToast("Impressora BT conectada com sucesso")
            else {
                view?.let {
                    val mSnackbar = Snackbar.make(it, "Problema para conectar a impressora BLUETOOTH", Snackbar.LENGTH_LONG)
                            .setAction("TENTAR DENOVO") { connectBluetoothPrinter() }
                            .setDuration(30 * 1000)
                    mSnackbar.show()
                }
            }

        }
    }

    // Connects to the MAC address stored in ConfigUtils and passes the boolean result to
    // onBTPrinterResult.
    override fun connectBluetoothPrinter(){
        BluetoothPrinter.connectDeviceByMAC(ConfigUtils.getBluetoothPrinterMAC(parentActivity)) {
            onBTPrinterResult(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A ClassCastException is thrown here if the host is not MainActivity.
        parentActivity = activity as MainActivity
        aposta = parentActivity.getApostaUnico()

        val app = (parentActivity.application as RevendaApplication)
        val api : ApiInterface = app.getDefaultApi(parentActivity)
        // The presenter is created here, before onViewCreated attaches the view, so attachView
        // always finds it initialised.
        presenter = ShopCartPresenter(api, app.defaultPrinter)

        // If the default printer is not connected, Bluetooth is switched on; a false result from
        // that call gives the no-printer toast.
        if (!app.defaultPrinter.isConnected()) {
           if (!BluetoothPrinter.enableBluetoothOnDevice(parentActivity)) {
                showToast("NENHUMA IMPRESSORA DETECTADA")
           }
        }

        // A reconnect is tried only when a MAC is configured, the printer is not connected, and
        // BluetoothPrinter.isUsed is set.
        if (ConfigUtils.getBluetoothPrinterMAC(parentActivity).isNotEmpty() && !app.defaultPrinter.isConnected() && BluetoothPrinter.isUsed) {
            connectBluetoothPrinter()
        }
    }

    // Both finish buttons act the same way. With an empty cart they only play the click sound.
    private fun bindListeners() {
        bt_finalizar_aposta.setOnClickListener {
            globalOnClick(it)
            if(aposta!!.size > 0) showTermosDeUsoDialog(aposta!!.valorTotal)
        }

        bt_limpar.setOnClickListener {
            globalOnClick(it)

            // On confirmation it clears the cart through clear() and then leaves the screen by
            // popping the back stack.
            android.app.AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Aviso")
                    .setMessage("Tem certeza que deseja limpar o carrinho?")
                    .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                        clear()
                        activity?.supportFragmentManager?.popBackStackImmediate()
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        }

        bt_voltar.setOnClickListener {
            globalOnClick(it)
            activity?.supportFragmentManager?.popBackStackImmediate()
        }

        bt_finalizar_aposta_bottom.setOnClickListener {
            globalOnClick(it)
            if(aposta!!.size > 0) showTermosDeUsoDialog(aposta!!.valorTotal)
        }

        // The loader is attached to the parent layout of the bottom finish button.
        loader = LoaderHelper(parentActivity, bt_finalizar_aposta_bottom.parent as ViewGroup)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_shop_cart, container, false)
    }

    // setupViews creates the adapter and the loader before the presenter is attached and started,
    // so view methods called by the presenter find them ready.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        presenter.attachView(this)
        presenter.start()
    }

    override fun showToast(message: String) {
        val toast = Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT)
        toast.view.backgroundTintList = selected_colorstatelist_button
        toast.show()
    }

    // The copy is made before the cart is cleared, so the dialog shows the submitted bet while the
    // cart itself ends up empty.
    override fun showBilheteDialog(resposta: RespostaUnico) {
        val apostaLocal = ApostaUnico(aposta!!)

        aposta?.clearApostas()

        // When idProgramaRP15 is set, the ticket is printed at once with an empty callback;
        // otherwise printing waits for the dialog's print button.
        if(parentActivity.idProgramaRP15)
        presenter.printBilhete(parentActivity) { }

        BilheteShopCartDialogFragment.Builder(parentActivity, apostaLocal, resposta)
                .setOnCloseClickListener { presenter.bilheteDidClose() }
                .setOnEmailClickListener { }
                .setOnWhatsappClickListener { globalOnClick(); showWhatsappDialog() }
                .setOnPrintClickListener { callback -> globalOnClick(); presenter.printBilhete(parentActivity, callback) }
                .show()

        // remember the number of the last game of this ticket
        val nrJogoTmp: Int = resposta.bilhetes?.get(resposta.bilhetes!!.lastIndex)?.nrJogo!!
        // The game number of the last ticket in the response is saved under NR_JOGO_KEY in the
        // private "NR_JOGO" preferences, and apply() writes it asynchronously.
        val sharedPref = (activity as MainActivity).applicationContext.getSharedPreferences("NR_JOGO", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt("NR_JOGO_KEY", nrJogoTmp)
        editor.apply()
    }

    fun showWhatsappDialog() {
        WhatsappDialogFragment.Builder(parentActivity)
                .setOnSendClickListener { numero, tipo -> presenter.sendWhatsapp(parentActivity, numero, tipo) }
                .show()

    }

    override fun clear() {
        adapter.clearCarrinho()
        updateTotais()
    }

    override fun close() {
        activity?.supportFragmentManager?.popBackStackImmediate()
    }

    // Only plays the click sound. context!! requires the fragment to be attached.
    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context!!)
    }

    // When the loaded config has gpsBlockFlag "Y" and the location permission check fails, an
    // alert is shown whose OK starts location, and the flow stops there. Otherwise the terms
    // dialog opens: accept passes the CPF to apostar, and deny does nothing.
    fun showTermosDeUsoDialog(valorAposta: Double?) {
        val config = AppConfigHelper.loadConfig()

        if (config?.gpsBlockFlag == "Y") {
            if (!LocationHelper.checkPermission(context!!, false)) {
                showAlert("Aviso", "Habilite o GPS para fazer jogos.") { -> LocationHelper.startLocation(context!!) }
                return
            }

        }

        TermosDeUsoDialogFragment.Builder(parentActivity, valorAposta)
                .setOnDenyClick { -> }
                .setOnAcceptClick { cpf -> apostar(cpf) }
                .show()
    }

    // Restarts at the splash screen with FORCE_UPDATE true, then closes the main activity.
    override fun chamarSplashParaAtualizar() {
        val intent = Intent(parentActivity, SplashActivity::class.java)
        intent.putExtra("FORCE_UPDATE", true)
        startActivity(intent)

        parentActivity.closeMainActivity()
    }

    // Refused while the activity reports a print in progress; otherwise the bet goes to the
    // presenter along with the region and terminal ids.
    private fun apostar(cpf: String) {
        if(parentActivity.jaEstaImprimindo) {
            showToast("Aguarde finalizar a impressão!")
            return
        }

        presenter.apostar(cpf, aposta!!, parentActivity.idRegiao, parentActivity.idTerminal)
    }

    // The optional callback runs after the dialog is dismissed through OK.
    override fun showAlert(title: String, message: String?, callback: (() -> Unit)?) {
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                dialog.dismiss()

                callback?.invoke()
            }
            .show()
    }

    // Detaches the presenter so that it stops calling this view once the views are gone.
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    // The header and the footer show the same count and total, recomputed from aposta on every
    // call.
    private fun updateTotais() {
        tv_footer_qtd.text = "${aposta?.size}"
        tv_footer_valor_total.text = aposta?.valorTotal?.formatDecimal()

        tv_head_qtd.text = "${aposta?.size}"
        tv_head_valor_total.text = aposta?.valorTotal?.formatDecimal()
    }

    // The adapter listeners recompute the totals on update, open the entry screen for an edit, and
    // open the listing screen for a repeat.
    private fun setupViews() {
        rv_bets.layoutManager = LinearLayoutManager(parentActivity)
        rv_bets.isNestedScrollingEnabled = true
        rv_bets.setHasFixedSize(true)

        adapter = CartRecyclerViewAdapter(parentActivity, aposta!!)

        updateTotais()
        adapter.setOnUpdateListener { updateTotais() }
        adapter.setOnEditListener(this::chamaTecladoComBilhete)
        adapter.setOnRepeatListener(this::chamaListagemComBilhete)
        rv_bets.adapter = adapter
        bindListeners()
    }

    // palpite may be null; the listing screen receives the ticket and the guess as they are.
    fun chamaListagemComBilhete (palpite: ApostaUnico.PalpiteUnico?, bilhete: ApostaUnico.BilheteUnico) {
        val f = JogoListagensFragment.getStartInstance()
        f.bilhete = bilhete
        f.palpite = palpite
        parentActivity.pushFragment(f)
    }

    // Passes the guess's numbers, value and divide flag as arguments to the editing screen.
    fun chamaTecladoComBilhete (jogo: ApostaUnico.PalpiteUnico, bilhete: ApostaUnico.BilheteUnico) {
        val args = Bundle()
        args.putStringArray("palpites", jogo.numeros.toTypedArray())

        if (!parentActivity.idProgramaRP15 && jogo.operacao == CreditoOperacao.Multiplicar) {
            // Outside RP15 a Multiplicar value is per number (a Dividir value is the total), e.g. a total of 10.0 over 4 numbers gives 2.5.
            // With no numbers this Double division yields Infinity or NaN, not an exception.
            args.putDouble("valor", jogo.valorTotal / jogo.numeros.size)
        } else {
            args.putDouble("valor", jogo.valorTotal)
        }

        // true only for Dividir; every other operation gives false.
        args.putBoolean("dividir", jogo.operacao == CreditoOperacao.Dividir)

        // Copies the ticket's date, lottery, prize and modality into the activity's selection
        // state before the editing screen opens.
        parentActivity.dataAposta = dateParse(bilhete.dataApostaAgendamento, "dd/MM/yyyy")
        parentActivity.loteriaSelected = bilhete.loteria!!
        parentActivity.premioSelected = jogo.premios
        parentActivity.modalidadeSelected = jogo.modalidade
        parentActivity.modalidadeSelected!!.produto = jogo.produto

        // keyboard types 2 and 3 are edited on the grid screen
        if(jogo.modalidade.produto?.tipoTeclado == 2 || jogo.modalidade.produto?.tipoTeclado == 3) {
            val f = JogoGridFragment.getStartInstance()
            f.edicaoPalpite = jogo
            f.edicaoBilhete = bilhete
            f.setArguments(args)
            parentActivity.pushFragment(f)
            return
        }

        // Every other keyboard type is edited on the keypad screen, which gets the same guess,
        // ticket and arguments as the grid screen.
        val f = JogoTecladoFragment.startInstance
        f.edicaoPalpite = jogo
        f.edicaoBilhete = bilhete
        f.setArguments(args)
        parentActivity.pushFragment(f)
    }

    // While busy, the loader covers both finish buttons with the message; hiding it releases the
    // same two buttons.
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag)
            loader?.enableOn(listOf(bt_finalizar_aposta_bottom, bt_finalizar_aposta), message)
        else
            loader?.disableOn(listOf(bt_finalizar_aposta_bottom, bt_finalizar_aposta))
    }
}
