/*
 * Shows a grid menu whose entries come from FuncaoRealm records in the default Realm plus one
 * fixed JOGAR entry, sorted by their ordem value. onCreate stores the hosting MainActivity.
 * onViewCreated then builds the list with loadMainMenuItems, hands it to a JogosAdapter and
 * registers onSelectJogo as the adapter's click handler. onSelectJogo turns the clicked id into a
 * MainActivity call, either pushing a new fragment or running one of its extrato or cart actions.
 * Any id without a branch shows an alert instead.
 */
package com.app.revenda.ui.jogos

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.revenda.R
import com.app.revenda.data.models.Funcao
import com.app.revenda.data.models.FuncaoRealm
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.printer.Printer
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.SoundHelper
import com.app.revenda.widgets.ExpandableHeightGridView
import io.realm.Realm
import java.util.Date

class JogosFragment : Fragment() {
    /**
     * Set in onCreate and used for every navigation call; the cast throws if the host activity is
     * not a MainActivity.
     */
    private lateinit var parentActivity: MainActivity
    lateinit var adapter: JogosAdapter
    var printer: Printer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parentActivity = this.activity as MainActivity
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_jogos, container, false)
    }

    /**
     * Reads every FuncaoRealm record, converts each to an ItemMenu, adds the JOGAR entry and
     * returns the list ordered by ordem.
     */
    fun loadMainMenuItems(): MutableList<ItemMenu> {
        val listaMainMenuIcone = mutableListOf<ItemMenu>()

        // The conversion to ItemMenu happens inside the use block because the Realm instance is
        // closed when the block ends.
        Realm.getDefaultInstance().use { realm ->
            var list = realm.where(FuncaoRealm::class.java).findAll()

            for (item in list) {
                val opcao: Funcao = item.toObject()

                // Only functions with an icon are shown in the menu
                if (opcao.imIcone.isNullOrBlank()) {
                    continue
                }

                val menuItem = ItemMenu(opcao.id, opcao.ordem, opcao.dsLabel, opcao.imIconeLateral, opcao.imIcone)
                listaMainMenuIcone.add(menuItem)
            }
        }

        // JOGAR is added whatever the database holds, with ordem 0. With stored items of ordem 1
        // and 2 it sorts first. A stored item with ordem 0 stays ahead of it, because sortBy is
        // stable and that item was added earlier.
        listaMainMenuIcone.add(ItemMenu(NavigationItem.JOGAR, 0, "JOGAR", "ic_vender_credito", "vender_creditos"))

        // The list always holds at least JOGAR, so this only skips sorting the single-entry case.
        if (listaMainMenuIcone.size > 1) {
            listaMainMenuIcone.sortBy { it.ordem }
        }

        return listaMainMenuIcone
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // context!! throws if the fragment is no longer attached.
        adapter = JogosAdapter(context!!)
        val gridJogos = this.view!!.findViewById<ExpandableHeightGridView>(R.id.grid_jogos)
        gridJogos.adapter = adapter
        // The click handler is set before the items, so it is already in place when the adapter
        // receives its data.
        adapter.onClickSelecionaJogo = this::onSelectJogo
        adapter.items = loadMainMenuItems()
        parentActivity.mostraToolbar()
    }

    fun showAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Sets dataAposta to the current time on the activity just before the listing screen is
     * pushed.
     */
    fun chamaJogo() {
        parentActivity.dataAposta = Date()
        parentActivity.pushFragment(JogoListagensFragment.getStartInstance())
    }

    fun chamaRepetirCarrinho() {
        parentActivity.dataAposta = Date()
        parentActivity.repetirCarrinho()
    }

    /**
     * The view argument is ignored; its null default lets onSelectJogo call this with no
     * arguments.
     */
    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context!!)
    }

    private fun onSelectJogo(jogoId: Int) {
        globalOnClick()

        // Ids read from the database that match none of these constants reach the else branch and
        // show an alert.
        when (jogoId) {
            NavigationItem.JOGAR -> chamaJogo()
            NavigationItem.PAGAMENTO_PREMIOS -> parentActivity.pushFragment(PagamentoFragment.getStartInstance())
            NavigationItem.RESUMO_DIA -> parentActivity.pushFragment(ResumoFragment.startInstance)
            // Both extrato entries go through chamaExtrato and differ only in the mode string they
            // pass.
            NavigationItem.EXTRATO -> parentActivity.chamaExtrato("diario")
            NavigationItem.EXTRATO_POR_PERIODO -> parentActivity.chamaExtrato("por_periodo")
            NavigationItem.EXTRATO_FITA_PRECAIXA -> parentActivity.chamaExtratoFita()
            NavigationItem.EXTRATO_BONUS -> parentActivity.chamaExtratoBonus()
            NavigationItem.RESULTADOS -> parentActivity.pushFragment(ResultadosFragment.getStartInstance())
            NavigationItem.PRE_ACERTO -> parentActivity.pushFragment(PreAcertoFragment.startInstance)
            NavigationItem.BUSCA_BILHETE -> parentActivity.pushFragment(BuscaBilheteFragment.getStartInstance())
            NavigationItem.BUSCA_PRE_BILHETE -> parentActivity.pushFragment(BuscaPreBilheteFragment.getStartInstance())
            NavigationItem.REPETIR_CARRINHO  -> chamaRepetirCarrinho()
            NavigationItem.VENDER_CREDITO -> parentActivity.pushFragment(VendaCreditoFragment.getStartInstance())
            else -> showAlert("Alerta", "Erro na carga de dados?")
        }
    }

    companion object {
        /**
         * Each read of this property creates a new fragment.
         */
        val startInstance: JogosFragment
            get() = JogosFragment()
    }
}
