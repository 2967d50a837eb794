/*
 * Screen for searching a ticket by terminal, date and game number, typed into fields or read from
 * a QR code. onCreate builds a BuscaBilhetePresenter from the application's API and printer.
 * onViewCreated attaches this fragment to it, wires the buttons and date mask, creates the loader
 * and then calls start; onDestroyView detaches it again. The presenter reports back through
 * showLoader, showToast and chamaListagemComBilhete, and the last of these pushes a listing
 * fragment that carries the found tickets.
 */
package com.app.revenda.ui.busca_bilhete

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.CustomScannerActivity
import com.app.revenda.utils.DateTimeMaskUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.google.zxing.integration.android.IntentIntegrator
import kotlinx.android.synthetic.main.fragment_busca_bilhete.view.*

/**
 * Tela de busca de bilhete
 */
class BuscaBilheteFragment : Fragment(), BuscaBilheteContract.View {

    private lateinit var presenter: BuscaBilhetePresenter
    private var loader : LoaderHelper? = null
    override lateinit var parentActivity: MainActivity

    companion object {
        fun getStartInstance(): BuscaBilheteFragment {
            return BuscaBilheteFragment().apply {
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be hosted by MainActivity, because this cast throws otherwise, and
        // pushFragment and the QR callback both depend on that activity.
        parentActivity = activity as MainActivity
        val app = parentActivity.application as RevendaApplication
        val api = app.defaultApi
        val printer = app.defaultPrinter
        presenter = BuscaBilhetePresenter(api, printer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_busca_bilhete, container, false)
    }

    fun globalOnClick(view: View? = null){
        // context!! throws if the fragment is no longer attached when a click arrives.
        SoundHelper.playSound(context!!)
    }

    /**
     * Chama a tela inicial
     */
    fun chamaTelaInicial(){
        val frag = JogosFragment.startInstance
        parentActivity.pushFragment(frag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        // The mask shapes the typed date and time; the presenter then appends ":00" to it before
        // sending.
        this.view.ed_data.addTextChangedListener(DateTimeMaskUtils.DateTimeTextWatcher.insert(this.view.ed_data))
        //Clique ok
        this.view.bt_buscar.setOnClickListener {
            globalOnClick(it)
            presenter.buscar(this.view.ed_terminal.text.toString(),
                this.view.ed_data.text.toString(), this.view.ed_nr_jogo.text.toString())
        }
        //Clique botao voltar
        this.view.bt_voltar.setOnClickListener {
            globalOnClick(it)
            chamaTelaInicial()
        }
        this.view.bt_ler_qrcode_busca.setOnClickListener{
            this.onClickLerQRCode(it)
        }
        // The loader is created only here, so showLoader does nothing while loader is still null.
        loader = LoaderHelper(parentActivity, this.view.ll_Buscabilhete)
        //Inicia fragment
        presenter.start()
    }

    private fun onClickLerQRCode(view: View){
        val qrScan = IntentIntegrator(activity)
        // The activity keeps this callback for the scan result; buscarQR needs at least 23
        // characters, or it only shows a read-error toast.
        parentActivity.onQrCodeResponse = presenter::buscarQR
        qrScan.setCaptureActivity(CustomScannerActivity::class.java)
        qrScan.setDesiredBarcodeFormats("QR_CODE")
        qrScan.setPrompt("Direcione ao QR Code")
        qrScan.setOrientationLocked(false)
        qrScan.setBeepEnabled(true)
        qrScan.initiateScan()
    }

    override fun chamaListagemComBilhete(bilhetes: BuscaBilhete) {
        val frag = JogoListagensFragment.getStartInstance()
        frag.buscaBilhete = bilhetes
        parentActivity.pushFragment(frag)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Setting the presenter's view to null makes API responses that arrive after the view is
        // gone update nothing.
        presenter.detachView()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        // The title argument is ignored; only the message reaches the loader, and the search
        // button is what gets disabled and re-enabled.
        if ( flag ){
            loader?.enableOn(listOf(view.bt_buscar), message)
        }
        else{
            loader?.disableOn(listOf(view.bt_buscar))
        }
    }

    override fun showToast(message: String){
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }
}
