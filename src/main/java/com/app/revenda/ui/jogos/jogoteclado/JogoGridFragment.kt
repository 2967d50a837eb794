/*
 * A lottery bet-entry screen. The player picks numbers from a grid built from the selected
 * modality's range, optionally picks a quantity button, types an amount on a numeric keypad and
 * toggles between multiply and divide. The joined pick is then handed to
 * JogoTecladoPresenter.addBilhete. onCreate must set parentActivity, modalidade and presenter
 * before onViewCreated attaches and starts the presenter. After that, bindListeners builds the
 * adapter and grid, and only then can checkParameters restore an edited bet. On success the screen
 * moves to listing 1.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.find
import com.app.revenda.widgets.ExpandableHeightGridView

import java.text.DecimalFormat

class JogoGridFragment : Fragment(), JogoTecladoContract.View {
    override lateinit var parentActivity: MainActivity
    override var edicaoBilhete: ApostaUnico.BilheteUnico? = null
    override var edicaoPalpite: ApostaUnico.PalpiteUnico? = null
    override lateinit var config: Config
    /**
     * Both lambdas read the color lists when called, so a tint applied before bindListeners loads
     * them would be null.
     */
    override val SELECT_BUTTON: (View) -> Unit = { view -> view.backgroundTintList = selected_colorstatelist_button }
    override val UNSELECT_BUTTON: (View) -> Unit = { view -> view.backgroundTintList = default_colorstatelist_button }

    var default_colorstatelist_button: ColorStateList? = null
    var selected_colorstatelist_button: ColorStateList? = null

    lateinit var adapter: PalpiteGridAdapter

    /**
     * This is how many numbers the player must pick. bindListeners first sets it to rangeMax, then
     * startGrid or onClickPrognostico overwrites it, and validatePalpite compares against it.
     */
    var maxPalpite: Long = 0


    /**
     * Each `!!` throws if the config or the selected modality is missing. The presenter must exist
     * here because onViewCreated uses it straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentActivity = activity as MainActivity
        config = StartupDataHelper.loadConfig()!!

        val application: RevendaApplication = parentActivity.application as RevendaApplication
        modalidade = parentActivity.modalidadeSelected!!

        presenter = JogoTecladoPresenter(application.defaultApi, application.defaultPrinter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_jogo_teclado_grid, container, false)
    }

    /**
     * The order matters. The view is attached before start, and bindListeners runs before
     * checkParameters, which needs the adapter and the bt_dividir listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        setupView()
        presenter.start()
        bindListeners(view)
        checkParameters()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    @SuppressLint("SetTextI18n")
    private fun setupView() {
        (view!!.findViewById<TextView>(R.id.tv_modalidade)).text = parentActivity.modalidadeSelected.dsModalidade
        config = StartupDataHelper.loadConfig()!!
    }

    /**
     * The listing id travels in the fragment arguments under "listagem". Both callers in this
     * class pass 1 instead of the default 2.
     */
    fun chamaJogoListagens(listagemId: Int = 2) {
        val f = JogoListagensFragment.getStartInstance()

        val args = Bundle()
        args.putInt("listagem", listagemId)
        f.setArguments(args)
        parentActivity.startFragment(f)
    }

    @SuppressLint("SetTextI18n")
    private fun onSelectionChanged() {
        // With 3 numbers picked and maxPalpite 10, the counter shows "Qtde: 3/10".
        view!!.findViewById<TextView>(R.id.tv_qtd_palpites).text = "Qtde: ${adapter.palpitesSelecionados.size}/$maxPalpite"
    }

    /**
     * The getter always returns a one-element list holding the picks joined by "-". Sorting is by
     * string; the two-digit padding from startGrid makes that match numeric order for 0 to 99. For
     * example, ["15","03","42"] sorted gives "03-15-42".
     */
    var palpites: List<String> = emptyList()
        get() =
            if (parentActivity.modalidadeSelected?.ordenarPalpites!!)
                listOf(adapter.palpitesSelecionados.sorted().joinToString("-"))
            else
                listOf(adapter.palpitesSelecionados.joinToString("-"))


    private fun bindListeners(view: View) {
        default_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.default_background_bt_tradicional, null)
        selected_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.selected_background_bt_tradicional, null)

        // Backspace has three cases. With the keypad hidden it clears the grid selection. With the
        // keypad shown and the field empty it returns to the grid. Otherwise it drops the last
        // typed character.
        this.view!!.findViewById<ImageButton>(R.id.bt_backspace).setOnClickListener {
            globalOnClick(it)
            if (this.view!!.findViewById<LinearLayout>(R.id.ll_teclado_digitavel).visibility == View.GONE) {
                adapter.clearItens()
            }else if (this.view!!.findViewById<EditText>(R.id.ed_palpite).text.toString().isEmpty()) {
                this.view!!.findViewById<ExpandableHeightGridView>(R.id.grid_palpite).visibility = View.VISIBLE
                this.view!!.findViewById<LinearLayout>(R.id.ll_teclado_digitavel).visibility = View.GONE
            } else
                this.view!!.findViewById<EditText>(R.id.ed_palpite).setText(this.view!!.findViewById<EditText>(R.id.ed_palpite).text.toString().dropLast(1))
        }

        this.view!!.findViewById<EditText>(R.id.ed_palpite).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_money_24dp, 0, 0, 0)

        this.view!!.findViewById<Button>(R.id.bt_voltar).setOnClickListener {
            globalOnClick(it)

            chamaJogoListagens(1)
        }

        this.view!!.findViewById<LinearLayout>(R.id.ll_teclado_digitavel).visibility = View.GONE
        // This toggles between the grid and the amount keypad, so only one of them is visible at a
        // time.
        this.view!!.findViewById<ImageButton>(R.id.bt_pagar_aposta).setOnClickListener {
            globalOnClick(it)
            if (this.view!!.findViewById<LinearLayout>(R.id.ll_teclado_digitavel).visibility == View.GONE) {
                this.view!!.findViewById<ExpandableHeightGridView>(R.id.grid_palpite).visibility = View.GONE
                this.view!!.findViewById<LinearLayout>(R.id.ll_teclado_digitavel).visibility = View.VISIBLE
            } else {
                this.view!!.findViewById<ExpandableHeightGridView>(R.id.grid_palpite).visibility = View.VISIBLE
                this.view!!.findViewById<LinearLayout>(R.id.ll_teclado_digitavel).visibility = View.GONE
            }
        }

        this.view!!.findViewById<Button>(R.id.btn_virgula).setOnClickListener {
            globalOnClick(it)
            this.view!!.findViewById<EditText>(R.id.ed_palpite).setText(this.view!!.findViewById<EditText>(R.id.ed_palpite).text.toString() + ".")
        }

        // The digit buttons are looked up by the resource names btn_0 to btn_9. Each listener
        // captures its own i and appends it to the amount field.
        for (i in 0..9) {
            view.findViewById<Button>(resources.getIdentifier("btn_$i", "id", "com.app.revenda")).setOnClickListener {
                globalOnClick(it)
                this.view!!.findViewById<EditText>(R.id.ed_palpite).setText(this.view!!.findViewById<EditText>(R.id.ed_palpite).text.toString() + i.toString())
            }
        }

        // Flips operador between Multiplicar and Dividir, with the tint marking divide as active.
        // checkParameters calls performClick on this button to restore divide.
        this.view!!.findViewById<Button>(R.id.bt_dividir).setOnClickListener {
            globalOnClick(it)
            if (operador == CreditoOperacao.Multiplicar) {
                SELECT_BUTTON(it)
                operador = CreditoOperacao.Dividir
            } else {
                UNSELECT_BUTTON(it)
                operador = CreditoOperacao.Multiplicar
            }
        }

        // The amount falls back to 1.0 when the field is blank or not a number. For example, "2.5"
        // gives 2.5, while "" or "1..2" give 1.0. If addBilhete returns false, the screen stays as
        // it is.
        this.view!!.findViewById<ImageButton>(R.id.bt_add_palpite).setOnClickListener {
            globalOnClick(it)
            val validacao = validatePalpite(palpites.joinToString(""))

            valorAposta = this.view!!.findViewById<EditText>(R.id.ed_palpite).text.toString().toDoubleOrNull() ?: 1.0
            if (validacao.isEmpty()) {
                if (!presenter.addBilhete(palpites, valorAposta, operador)) return@setOnClickListener
                clear()

                chamaJogoListagens(1)
            } else {
                showAlert("Jogo", validacao)
            }
        }

        this.view!!.findViewById<ImageButton>(R.id.bt_random).setOnClickListener {
            onClickRandom()
        }

        // The adapter calls onSelectionChanged on each change so the counter stays current.
        adapter = PalpiteGridAdapter(parentActivity, this, ::onSelectionChanged)
        adapter.maxPalpites = parentActivity.modalidadeSelected?.rangeMax!!
        maxPalpite = parentActivity.modalidadeSelected?.rangeMax!!
        // Ranges above 40 get 10 columns, otherwise 8; for example, rangeMax 60 gives 10 columns.
        this.view!!.findViewById<ExpandableHeightGridView>(R.id.grid_palpite).numColumns = if (parentActivity.modalidadeSelected?.rangeMax!! > 40) 10 else 8
        this.view!!.findViewById<ExpandableHeightGridView>(R.id.grid_palpite).adapter = adapter
        startGrid()
    }

    private fun checkParameters() {
        val args = arguments
        // An edited bet gets back its quantity (keyboard type 2), value and operation
        edicaoPalpite?.premios?.firstOrNull()?.let { premio ->
            prognosticoButtons.firstOrNull { it.text == premio.toString() }?.let { onClickPrognostico(it, premio.premio.toLong()) }
        }
        // operador starts as Multiplicar, so a single performClick switches to Dividir. It also
        // plays the click sound.
        if (args?.getBoolean("dividir", false) == true) this.view!!.findViewById<Button>(R.id.bt_dividir).performClick()
        if (args != null && args.getStringArray("palpites")?.isNotEmpty() == true) {
            // Only the first stored string is used. "05-12-33" splits into ["05","12","33"] to
            // reselect those cells.
            val palpite_backup: String = args.getStringArray("palpites")!!.toList().first()
            adapter.setPalpitesByList(palpite_backup.split("-"))
        }
        // Left at 0.0 when there are no arguments. The add button reads the amount from the field.
        valorAposta = if (args != null) args.getDouble("valor", 0.0) else 0.0
        // The Double is shown through its string form, so 10.0 appears as "10.0".
        if (valorAposta > 0) this.view!!.findViewById<EditText>(R.id.ed_palpite).setText("$valorAposta")
    }

    /**
     * Most button handlers call this to play the click sound; the random button does not.
     */
    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context!!)
    }

    /**
     * Works like a radio group: every quantity button is untinted, then the tapped one is tinted.
     * The button's number becomes both the selected prize and the selection limit. For example,
     * tapping "6" sets maxPalpite and the adapter limit to 6 and shows "Qtde: 2/6" when two
     * numbers are picked.
     */
    @SuppressLint("SetTextI18n")
    fun onClickPrognostico(view: View, prognosticoId: Long) {
        parentActivity.premioSelected = listOf(PremioNovo(prognosticoId.toInt()))
        prognosticoButtons.forEach {
            UNSELECT_BUTTON(it)
        }
        SELECT_BUTTON(view)

        maxPalpite = prognosticoId
        this.view!!.findViewById<TextView>(R.id.tv_qtd_palpites).text = "Qtde: ${adapter.palpitesSelecionados.size}/$maxPalpite"
        adapter.maxPalpites = prognosticoId
    }

    private fun onClickRandom() {
        adapter.selectAllRandom(parentActivity.modalidadeSelected!!.rangeMax)
    }

    lateinit var modalidade: Modalidade
    var operador: CreditoOperacao = CreditoOperacao.Multiplicar
    var valorAposta: Double = 1.0
    var prognosticoButtons: MutableList<Button> = mutableListOf()
    /**
     * The container is emptied, then one button is inflated per entry, and the first is selected
     * automatically. Rows hold 11 buttons each, so 23 entries give rows of 11, 11 and 1.
     */
    fun createPremiosButtons(lista: List<Int>) {

        var ll_Linha = LinearLayout(context)
        view!!.findViewById<LinearLayout>(R.id.ll_qtd_prognosticos).removeAllViews()
        lista.forEachIndexed { index, prognosticoId ->
            val btnView = (context as Activity).layoutInflater.inflate(R.layout.item_jogo_button_sorteios, view!!.findViewById<LinearLayout>(R.id.ll_qtd_prognosticos), false)
            val btn = btnView.find<Button>(R.id.bt_padrao)
            btn.text = prognosticoId.toString()

            btn.setOnClickListener {
                globalOnClick(it)
                onClickPrognostico(btn, prognosticoId.toLong())
            }
            if (index == 0) {
                onClickPrognostico(btn, prognosticoId.toLong())
            }

            // Start a new horizontal row every 11 buttons
            if (index % 11 == 0) {
                ll_Linha = LinearLayout(context)
                ll_Linha.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                ll_Linha.orientation = LinearLayout.HORIZONTAL
                view!!.findViewById<LinearLayout>(R.id.ll_qtd_prognosticos).addView(ll_Linha)
            }

            // Buttons are inflated without attaching them, so each can be added to its current row
            // here.
            ll_Linha.addView(btn)
            prognosticoButtons.add(btn)
        }
    }


    @SuppressLint("SetTextI18n")
    fun startGrid() {
        adapter.palpites.clear()
        val decimalFormat = DecimalFormat("0".repeat(2))
        adapter.palpites.addAll(LongRange(parentActivity.modalidadeSelected?.rangeMin!!, parentActivity.modalidadeSelected?.rangeMax!!).map { decimalFormat.format(it) })

        if (parentActivity.modalidadeSelected?.produto?.tipoTeclado == 2) {
            if (parentActivity.modalidadeSelected?.prognosticoMaxPalpitesSelecionaveis!!.isNotEmpty())
                createPremiosButtons(parentActivity.modalidadeSelected?.prognosticoMaxPalpitesSelecionaveis!!)
            else
                createPremiosButtons(parentActivity.modalidadeSelected?.cdPremios!!)
        } else {
            // Integer division, so 20 characters with 2 digits each gives a limit of 10 numbers.
            maxPalpite = (parentActivity.modalidadeSelected?.qtMaxCaracteresPalpite!! / parentActivity.modalidadeSelected?.palpiteQtDigitos!!).toLong()

            view!!.findViewById<LinearLayout>(R.id.ll_qtd_prognosticos).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_qtd_palpites).text = "Qtde: ${adapter.palpitesSelecionados.size}/$maxPalpite"
            adapter.maxPalpites = maxPalpite
        }
    }


    /**
     * Returns an empty string when the pick is valid, otherwise the message to show. The dash-free
     * length must lie within the modality's character bounds. The number count (length divided by
     * palpiteQtDigitos) must then be at least maxPalpite. For example, with 2 digits and
     * maxPalpite 10, "0312" has 2 numbers and fails.
     */
    private fun validatePalpite(palpiteUnificiado: String): String {

        val palpiteUnificiado = palpiteUnificiado.replace("-", "")

        if (palpiteUnificiado.length >= modalidade.qtMinCaracteresPalpite && palpiteUnificiado.length <= modalidade.qtMaxCaracteresPalpite) {

            if (palpiteUnificiado.length / parentActivity.modalidadeSelected?.palpiteQtDigitos!! < maxPalpite) {
                return "Numero de dezenas e quantidade selecionada nao confere. Faça um jogo com ${parentActivity.premioSelected.first()} dezenas"
            }

            return ""
        }

        // The bounds are shown as number counts: a 4 to 20 character range with 2 digits reads
        // "Min 2 Max 10".
        return "Tamanho do palpite está errado. Observe o tamanho minimo e maximo do palpite. Min ${modalidade.qtMinCaracteresPalpite / modalidade.palpiteQtDigitos} Max ${modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos}"
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {

    }

    /**
     * A short toast shown on the host activity.
     */
    override fun showToast(message: String) {
        val toast = Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * The dialog's only button just dismisses it.
     */
    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }.show()
    }

    override fun clear() {

    }

    companion object {
        /**
         * Returns a fresh instance with no arguments; callers attach any restore arguments
         * themselves.
         */
        fun getStartInstance(): JogoGridFragment {
            return JogoGridFragment()
        }
    }

    /**
     * Assigned in onCreate and attached and detached with the view lifecycle.
     */
    lateinit var presenter: JogoTecladoPresenter
}
