/*
 * Lets the user type a code and look it up. The presenter is built in onCreate from the
 * application's API client and printer, attached in onViewCreated and detached in onDestroyView.
 * The search button hands the typed text to the presenter. The presenter answers through
 * showLoader, showToast and chamaListagemComBilhete. A found result pushes a JogoListagensFragment
 * carrying the returned BuscaBilhete onto MainActivity.
 */
package com.app.revenda.ui.busca_pre_bilhete

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.requireView

class BuscaPreBilheteFragment : Fragment(), BuscaPreBilheteContract.View {

    private lateinit var presenter : BuscaPreBilhetePresenter
    override lateinit var parentActivity : MainActivity
    private var loader : LoaderHelper? = null

    companion object {
        fun getStartInstance()
                : BuscaPreBilheteFragment {
            return BuscaPreBilheteFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not a MainActivity; the presenter later reads
        // idTerminal and idRegiao through this property.
        parentActivity = activity as MainActivity
        val app =  parentActivity.application as RevendaApplication
        val api = app.defaultApi
        val printer = app.defaultPrinter
        // Created before onViewCreated attaches the view, so the presenter exists by the time any
        // button listener can fire.
        presenter = BuscaPreBilhetePresenter(api, printer)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_busca_pre_bilhete, container, false)
    }

    fun globalOnClick(view: View? = null){
        // context!! throws if the fragment is detached; the view argument is not used.
        SoundHelper.playSound(context!!)
    }

    fun chamaTelaInicial(){
        val f = JogosFragment.startInstance
        // Going back pushes a new start fragment instead of popping this one off the stack.
        parentActivity.pushFragment(f)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)

        // mudando a tela
        requireView().findViewById<Button>(R.id.bt_buscar_pre).setOnClickListener {
            globalOnClick(it)
            // The text is passed unchanged, so an empty field is still sent to the presenter.
            val codigo_pre_bilhete = requireView().findViewById<EditText>(R.id.cod_pre_bilhete).text.toString()
            presenter.buscar(codigo_pre_bilhete)
        }

        requireView().findViewById<Button>(R.id.bt_voltar).setOnClickListener {
            globalOnClick(it)
            chamaTelaInicial()
        }

        // Until this line runs, loader is null and any showLoader call does nothing.
        loader = LoaderHelper(parentActivity, requireView().findViewById(R.id.ll_Buscabilhete))
        presenter.start()
    }

    override fun chamaListagemComBilhete(bilhetes : BuscaBilhete) {
        val f = JogoListagensFragment.getStartInstance()
        f.buscaBilhete = bilhetes
        parentActivity.pushFragment(f)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the presenter's view is null, so search results that arrive later are
        // dropped.
        presenter.detachView()
    }

    override fun showLoader(flag : Boolean , title : String?, message : String?){
        // Only the search button is passed to the loader, and the title argument is never used.
        if(flag){ // ativar
            loader?.run { enableOn(listOf(
                requireView().findViewById<Button>(R.id.bt_buscar_pre)
            ), message) }
        } else { // desativar
            loader?.run { disableOn( listOf(
                requireView().findViewById<Button>(R.id.bt_buscar_pre)
            )) }
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity,message, Toast.LENGTH_SHORT).show()
    }
}
