/*
 * Drives a numeric keypad screen where the user types guesses (palpites) for the selected
 * modalidade. Each guess is checked against the modalidade's length, range and repetition rules,
 * and accepted guesses are collected in a grid adapter. A pay-mode flag switches the same keypad
 * from entering guesses to entering the bet value or, in the RP15 program for most modalidades, to
 * choosing a prize from a grid. Setup runs in onCreate, then onViewCreated: attach the presenter,
 * set the label, start, bind listeners and build adapters, then apply the fragment arguments. The
 * modalidade, selected prizes and config are read from the hosting MainActivity, and selected
 * prizes are written back to it.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.Modalidade
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StringUtils

import kotlinx.android.synthetic.main.fragment_jogo_teclado.*

import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Implements the view side of JogoTecladoContract; the presenter receives this instance in
 * attachView and drops it in onDestroyView.
 */
class JogoTecladoFragment : Fragment(), JogoTecladoContract.View {
    companion object {
        /**
         * Returns a new fragment on every read, so two reads give two separate instances with no
         * arguments set.
         */
        val startInstance: JogoTecladoFragment get() = JogoTecladoFragment()
    }

    override lateinit var parentActivity: MainActivity

    /**
     * Built in onCreate with the application's API and printer.
     */
    lateinit var presenter: JogoTecladoPresenter

    /**
     * Created in bindListeners, so any use before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: PalpitesAdapter
    lateinit var premioAdapter: PremiosAdapter
    lateinit var premioSelecionavelAdapter: PremiosSelecionaveisAdapter

    /**
     * Taken from parentActivity.modalidadeSelected in onCreate; bindListeners overwrites its
     * qtMin/qtMaxCaracteresPalpite for modalidades "0", "X", "!" and "h".
     */
    lateinit var modalidade: Modalidade

    /**
     * True while the keypad enters a value or prize instead of a guess. The setter changes views
     * on every assignment, even an unchanged one, so it may only be set while the view exists.
     */
    var tecladoParaPagarAposta = false
        set(value) {
            // In RP15 mode, except modalidades "0", "X", "!" and "h", pay mode swaps the guess
            // grid for the two prize grids. Otherwise it adds a money icon to the field and tints
            // the prize label green, and leaving pay mode undoes both.
            if (inProgramaRP15 && !listOf("0", "X", "!", "h").contains(modalidade.idModalidade)) {
                if (value) {
                    gv_palpites.visibility = View.GONE
                    gv_premios.visibility = View.VISIBLE
                    gv_premios_selecionaveis.visibility = View.VISIBLE
                } else {
                    gv_palpites.visibility = View.VISIBLE
                    gv_premios.visibility = View.GONE
                    gv_premios_selecionaveis.visibility = View.GONE
                }
            } else if (value) {
                ed_palpite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_money_24dp, 0, 0, 0)
                tv_premio_pagar.backgroundTintList = ResourcesCompat.getColorStateList(parentActivity.resources, R.color.green_box, null)
            } else {
                tv_premio_pagar.backgroundTintList = ResourcesCompat.getColorStateList(parentActivity.resources, R.color.lightGray, null)
                ed_palpite.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            field = value
        }

    /**
     * Bet value from the "valor" argument; 0.0 means none was given, and clear() resets it.
     */
    internal var valorAposta: Double = 0.0

    override lateinit var config: Config

    /**
     * With ordenarPalpites, each guess's dot-separated parts are sorted as strings and then the
     * list is sorted, e.g. "12.03.07" becomes "03.07.12". String order matches number order only
     * for parts of equal width. The getter always reads adapter.palpites, never the backing field.
     */
    var palpites = listOf<String>()
        get() = if (modalidade.ordenarPalpites) {
            adapter.palpites.map { it.split(".").sorted().joinToString(".") }.sorted()
        } else {
            adapter.palpites
        }

    /**
     * Toggled by bt_dividir between Multiplicar and Dividir.
     */
    var operador = CreditoOperacao.Multiplicar

    /**
     * Filled in bindListeners; before that, SELECT_BUTTON and UNSELECT_BUTTON apply a null tint.
     */
    var default_colorstatelist_button: ColorStateList? = null
    var selected_colorstatelist_button: ColorStateList? = null

    override val SELECT_BUTTON = { v: View -> v.backgroundTintList = selected_colorstatelist_button }
    override val UNSELECT_BUTTON = { v: View -> v.backgroundTintList = default_colorstatelist_button }

    /**
     * Prize code chosen through selecionePremio; -1 means none chosen yet.
     */
    var premioInformado = -1
    internal var inProgramaRP15 = false
    override var edicaoBilhete: ApostaUnico.BilheteUnico? = null
    /**
     * In pay mode, when true, the next digit replaces the field text instead of being appended,
     * and the flag is reset.
     */
    var flagPalpiteAdicionado = false

    override var edicaoPalpite: ApostaUnico.PalpiteUnico? = null
    /**
     * Digit count, with dots removed, of the last accepted guess. While it is non-zero,
     * validatePalpite rejects guesses of other lengths, and the digit buttons auto-add at this
     * length.
     */
    var ultimoPalpiteLength = 0

    /**
     * Called by the adapter through onUpdatePalpites, so the count label follows additions and
     * removals.
     */
    fun updatePalpitesListener() {
        tv_qtd_palpites.text = "Qtd : ${adapter.palpites.size}"
    }

    fun removePremioListener(position: Int) {
        // minus removes the first element equal to the one at position, so with equal entries the
        // earliest of them is removed.
        parentActivity.premioSelected = parentActivity.premioSelected.minus(parentActivity.premioSelected[position])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is another activity, and config!! throws if the activity has
        // no config.
        parentActivity = activity as MainActivity
        inProgramaRP15 = parentActivity.idProgramaRP15
        config = parentActivity.config!!
        val app = parentActivity.application as RevendaApplication
        modalidade = parentActivity.modalidadeSelected
        presenter = JogoTecladoPresenter(app.defaultApi, app.defaultPrinter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_jogo_teclado, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: bindListeners creates the adapters that checkParameters fills.
        presenter.attachView(this)
        setupView()
        presenter.start()
        bindListeners(view)
        checkParameters()
    }

    private fun checkParameters() {
        this.arguments?.let {
            // Guesses passed as arguments go straight into the adapter, skipping validatePalpite
            // and leaving ultimoPalpiteLength unchanged.
            it.getStringArray("palpites")?.let { palpites ->
                if (palpites.isNotEmpty()) {
                    palpites.forEach { p -> adapter.addItem(p) }
                }
            }
        }

        if (arguments != null && arguments?.getBoolean("dividir", false) == true) {
            // A simulated tap that switches operador to Dividir and calls onPagarAposta.
            bt_dividir.callOnClick()
        }

        valorAposta = arguments?.getDouble("valor", 0.0) ?: 0.0

        if (valorAposta > 0) {

            // In RP15 mode the value is not put in the field; the prize grid is refilled with each
            // selected prize as its formatted code, "$" and its value.
            if (inProgramaRP15 && !listOf("0", "X", "!", "h").contains(modalidade.idModalidade)) {
                premioAdapter.clearItens()

                parentActivity.premioSelected.forEach {
                    premioAdapter.addItem("${PremioFormatHelper.formatPremio(it.premio)} $ ${it.valor}")
                }

                ed_palpite.setText("")
            } else {
                // The field shows the value in pay mode, e.g. 2.5 becomes "2.5"; because the flag
                // is set first, the TextWatcher leaves this text unformatted.
                tecladoParaPagarAposta = true
                ed_palpite.setText("$valorAposta")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }


    private fun setupView() {
        // For modalidades "0", "X", "!" and "h" the label shows the first selected prize followed
        // by "Dezenas"; other modalidades list every selected prize code. first() throws on an
        // empty selection.
        if (listOf("0", "X", "!", "h").indexOf(parentActivity.modalidadeSelected.idModalidade) != -1) {
            tv_premios.text = "${parentActivity.modalidadeSelected.dsModalidade} - ${parentActivity.premioSelected.first()} Dezenas"
        } else {
            tv_premios.text = "${parentActivity.modalidadeSelected.dsModalidade} - ${PremioFormatHelper.formatPremio(parentActivity.premioSelected.map { it.premio })}"
        }
    }

    /**
     * bt_voltar passes 2 in RP15 mode and 3 otherwise; "voltando" is always set to true.
     */
    fun chamaJogoListagens(listagemId: Int = 2) {
        val f = JogoListagensFragment.getStartInstance()
        val args = Bundle().apply {
            putInt("listagem", listagemId)
            putBoolean("voltando", true)
        }
        f.arguments = args
        parentActivity.startFragment(f)
    }

    internal fun adicionarPalpite(palpite: String): Boolean {
        val msg = validatePalpite(palpite)
        return if (msg.isEmpty()) {
            // Stored without dots, so "12.34" and "1234" both count as 4 digits.
            ultimoPalpiteLength = palpite.replace(".", "").length
            adapter.addItem(palpite)

            // Scrolls only when more content lies below.
            if (gv_palpites.canScrollVertically(1)) {
                gv_palpites.smoothScrollToPosition(100, 100)
            }
            true
        } else {
            // A rejected guess leaves the list and ultimoPalpiteLength untouched.
            showAlert("Erro", msg)
            false
        }
    }

    // Maps a dezena to its group: four dezenas per group, "00" belongs to group 25
    private fun convertDezenaEmGrupo(dezena: String): String {
        // Examples: "07": 7 % 4 ≠ 0, so floor(1.75) + 1 = 2 gives "02"; "08": 8 % 4 = 0, so
        // floor(2) + 0 gives "02"; "97" gives "25". toInt throws on non-numeric text.
        return if (dezena.toInt() == 0) {
            "25"
        } else {
            val grupo = if (dezena.toDouble() % 4.0 == 0.0) 0 else 1
            (floor(dezena.toDouble() / 4.0) + grupo).toInt().toString().padStart(2, '0')
        }
    }

    fun checkAproveitamentoDePalpite() {
        // Reuses the previous bet's guess when this modalidade lists that guess's modalidade in
        // lstIdModalidadeValendo. Only the last guess of the last ticket is considered, and last()
        // throws if that ticket has no guesses.
        modalidade.lstIdModalidadeValendo?.let { lst ->
            if (lst.isNotEmpty() && parentActivity.apostaUnica.bilhetes.isNotEmpty()) {
                val lastJogo = parentActivity.apostaUnica.bilhetes.last().palpites.last()
                val rangeModalidadeAnterior = lastJogo.modalidade.rangeMax

                if (lst.filter { it == lastJogo.idModalidade }.isNotEmpty()) {
                    lastJogo.numerosParaEnvio.forEach {
                        // Numbers that fit this modalidade's length are kept; others are cut to at
                        // most their last qtMinCaracteresPalpite characters, e.g. "1234" with min
                        // 2 becomes "34". Each result still passes through adicionarPalpite, so an
                        // invalid one raises an alert.
                        if (it.length in modalidade.qtMinCaracteresPalpite..modalidade.qtMaxCaracteresPalpite) {
                            adicionarPalpite(formatPalpiteReaproveitar(it, rangeModalidadeAnterior))
                        } else {
                            adicionarPalpite(formatPalpiteReaproveitar(it.takeLast(modalidade.qtMinCaracteresPalpite), rangeModalidadeAnterior))
                        }
                    }
                }
            }
        }
    }

    internal fun onPagarAposta() {
        // Does nothing while already in pay mode.
        if (!tecladoParaPagarAposta) {
            if (ed_palpite.text.toString().isNotEmpty()) {
                // Pay mode is entered only if the typed guess is accepted; a rejected guess stays
                // in the field for correction.
                if (adicionarPalpite(ed_palpite.text.toString())) {
                    tecladoParaPagarAposta = true
                    ed_palpite.setText("")
                }
            } else {
                // With an empty field and no guesses, reuse is attempted, and pay mode is entered
                // whether or not anything was added.
                if (palpites.isEmpty()) {
                    checkAproveitamentoDePalpite()
                }
                tecladoParaPagarAposta = true
            }

            // setInformarPremio sets pay mode itself, so in RP15 mode the switch also happens when
            // the typed guess was rejected.
            if (inProgramaRP15 && !listOf("0", "X", "!", "h").contains(modalidade.idModalidade)) {
                setInformarPremio()
            }

        }
    }

    private fun setInformarPremio() {
        tecladoParaPagarAposta = true
        tv_premio_pagar.text = "Prêmio:"
        // When entered again from backspace, the chosen prize code is shown in the field before
        // the choices are rebuilt.
        if (premioInformado != -1) {
            ed_palpite.setText("$premioInformado")
        }
        premioSelecionavelAdapter.clearItens()

        // cdPremios!! throws if the modalidade has no prize list. With several codes, the previous
        // choice is cleared and the user picks again; a single code is selected at once, falling
        // back to 1.
        if (modalidade.cdPremios!!.size > 1) {
            modalidade.cdPremios?.forEach {
                premioSelecionavelAdapter.addItem("$it")
            }
            premioInformado = -1
        } else {
            selecionePremio(parentActivity.modalidadeSelected.cdPremios?.first() ?: 1)
        }

    }

    private fun bindListeners(view: View) {
        default_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.default_background_bt_tradicional, null)
        selected_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.selected_background_bt_tradicional, null)

        // Not focusable, so text comes only from the keypad buttons.
        ed_palpite.isFocusable = false
        ed_palpite.addTextChangedListener(PalpitesTradicionalTextWatcher(ed_palpite))
        parentActivity.fab.show()
        // The activity's shared floating button gets this fragment's handler, which builds a
        // TecladoClickListener per tap.
        parentActivity.fab.setOnClickListener {
            onClickAddAposta(it)
        }
        bt_voltar.setOnClickListener {
            globalOnClick(it)
            if (inProgramaRP15 && !listOf("0", "X", "!", "h").contains(modalidade.idModalidade)) {
                chamaJogoListagens(2)
            } else {
                chamaJogoListagens(3)
            }
        }
        bt_backspace.setOnClickListener {
            globalOnClick(it)
            // RP15 backspace steps back one stage at a time. A non-empty field loses a character.
            // On an empty field, pay mode returns to prize choice if a prize was chosen, or is
            // left otherwise. An empty field in guess mode removes the last guess.
            if (inProgramaRP15 && !listOf("0", "X", "!", "h").contains(modalidade.idModalidade)) {
                if (ed_palpite.text.toString() == "") {
                    if (tecladoParaPagarAposta) {
                        if (premioInformado != -1) {
                            setInformarPremio()
                        } else if (premioInformado == -1) {
                            tecladoParaPagarAposta = false
                            tv_premio_pagar.text = ""
                        }
                    } else {
                        tv_premio_pagar.backgroundTintList = ResourcesCompat.getColorStateList(parentActivity.resources, R.color.lightGray, null)
                        tv_premio_pagar.text = ""
                        adapter.delItem(adapter.palpites.size - 1)
                        if (adapter.palpites.isEmpty()) {
                            ultimoPalpiteLength = 0
                        }
                    }
                } else {
                    ed_palpite.setText(ed_palpite.text.toString().dropLast(1))
                }
            } else {
                // Outside RP15, an empty field first leaves pay mode, and a second press removes
                // the last guess; an emptied list frees the fixed guess length.
                if (ed_palpite.text.toString() == "") {
                    if (tecladoParaPagarAposta) {
                        tecladoParaPagarAposta = false
                    } else {
                        adapter.delItem(adapter.palpites.size - 1)

                        if (adapter.palpites.isEmpty()) {
                            ultimoPalpiteLength = 0
                        }
                    }
                }
                // On an empty field this sets "" again and leaves the text unchanged.
                ed_palpite.setText(ed_palpite.text.toString().dropLast(1))
            }
        }
        bt_dividir.setOnClickListener {
            globalOnClick(it)
            // Only the switch to Dividir calls onPagarAposta; switching back leaves pay mode as it
            // is.
            operador = if (operador == CreditoOperacao.Multiplicar) {
                SELECT_BUTTON(it)
                onPagarAposta()
                CreditoOperacao.Dividir
            } else {
                UNSELECT_BUTTON(it)
                CreditoOperacao.Multiplicar
            }
        }
        bt_random.setOnClickListener {
            globalOnClick(it)
            // The random guess is still validated, so it is refused when the list is full.
            adicionarPalpite(generateRandomPalpites())
        }
        bt_pagar_aposta.setOnClickListener {
            globalOnClick(it)
            onPagarAposta()
        }
        bt_add_palpite.setOnClickListener {
            globalOnClick(it)
            if (ed_palpite.text.toString().isNotEmpty() && adicionarPalpite(ed_palpite.text.toString())) {
                ed_palpite.setText("")
            }
        }
        btn_virgula.setOnClickListener {
            globalOnClick(it)
            // A decimal point is allowed only in pay mode and only once; an empty field becomes
            // "0." rather than ".".
            if (!ed_palpite.text.toString().contains(".") && tecladoParaPagarAposta) {
                if (ed_palpite.text.toString() == "") {
                    ed_palpite.setText("0")
                }
                ed_palpite.setText("${ed_palpite.text}.")
            }
        }

        for (i in 0..9) {
            // Buttons are looked up by the resource names "btn_0" to "btn_9"; a missing one makes
            // the cast throw.
            val id = resources.getIdentifier("btn_$i", "id", "com.app.revenda")
            (view.findViewById<View>(id) as Button).setOnClickListener {
                globalOnClick(it)
                ed_palpite.setText("${ed_palpite.text}$i")

                if (!tecladoParaPagarAposta) {
                    // The target is the fixed guess length if set, else the maximum. With qtMax 4,
                    // the fourth digit auto-adds "1234" and clears the field on success. Dots that
                    // formatting inserts are ignored in the count.
                    val tamanhoPalpite = if (ultimoPalpiteLength > 0) {
                        ultimoPalpiteLength
                    } else {
                        modalidade.qtMaxCaracteresPalpite
                    }

                    if (ed_palpite.text.toString().replace(".", "").length == tamanhoPalpite) {
                        if (adicionarPalpite(ed_palpite.text.toString())) {
                            ed_palpite.setText("")
                        }
                    }
                } else {
                    if (flagPalpiteAdicionado) {
                        ed_palpite.setText("$i")
                        flagPalpiteAdicionado = false
                    }
                }
            }
        }

        adapter = PalpitesAdapter(parentActivity)
        premioAdapter = PremiosAdapter(parentActivity)
        premioSelecionavelAdapter = PremiosSelecionaveisAdapter(parentActivity)

        // Adapter callbacks keep the count label and the activity's prize list in step with
        // removals in the grids.
        adapter.onUpdatePalpites = { updatePalpitesListener() }
        premioAdapter.onUpdatePremios = { removePremioListener(it) }

        // For these modalidades the guess length is the first selected prize times the digits per
        // number; e.g. prize 5 with 2-digit numbers needs exactly 10 digits.
        if (listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) != -1) {
            modalidade.qtMinCaracteresPalpite = parentActivity.premioSelected.first().premio * modalidade.palpiteQtDigitos
            modalidade.qtMaxCaracteresPalpite = parentActivity.premioSelected.first().premio * modalidade.palpiteQtDigitos
        }

        // Guesses longer than 6 digits get a single grid column.
        if (modalidade.qtMinCaracteresPalpite > 6) {
            gv_palpites.numColumns = 1
        }

        gv_palpites.adapter = adapter

        gv_premios.adapter = premioAdapter

        premioSelecionavelAdapter.onSelectPremio = {
            selecionePremio(it)
        }

        gv_premios_selecionaveis.adapter = premioSelecionavelAdapter
    }

    fun selecionePremio(premio: Int) {
        // The label shows the formatted prize then "R$ ", and the field is cleared for the value.
        premioInformado = premio
        tv_premio_pagar.text = "${PremioFormatHelper.formatPremio(premioInformado)} R$ "
        ed_palpite.setText("")
    }

    /**
     * Largest number with qtMinCarac digits: 3 gives 999; 0 or 1 gives 9.
     */
    fun calcMaxRange(qtMinCarac: Int): Long {
        var maxRange = 9L
        for (i in 1 until qtMinCarac) {
            maxRange = (maxRange * 10) + 9
        }
        return maxRange
    }

    fun generateRandomPalpites(): String {
        // Count of numbers to draw. It is 1 for single-digit modalidades; otherwise
        // qtMinCaracteresPalpite / palpiteQtDigitos, or ultimoPalpiteLength / palpiteQtDigitos
        // once a length is fixed, e.g. 10 / 2 = 5.
        var qtPalpites = 1

        if (modalidade.palpiteQtDigitos > 1) {
            qtPalpites = modalidade.qtMinCaracteresPalpite.div(modalidade.palpiteQtDigitos)
        }

        if (ultimoPalpiteLength > 0) {
            qtPalpites = if (modalidade.palpiteQtDigitos > 1) {
                (ultimoPalpiteLength).div(modalidade.palpiteQtDigitos)
            } else {
                1
            }
        }

        // ceil(random × rangeMax) yields 1..rangeMax, since Math.random is in [0, 1) and only an
        // exact 0 gives 0.
        var dezenas = (1L..qtPalpites).map {
            ceil(Math.random() * modalidade.rangeMax)
        }

        // Single-digit modalidades draw one number of tamanhoPalpite digits, e.g. up to 9999 for 4
        // digits.
        if (modalidade.palpiteQtDigitos == 1) {
            val tamanhoPalpite = if (ultimoPalpiteLength > 0) {
                ultimoPalpiteLength
            } else {
                modalidade.qtMinCaracteresPalpite
            }

            dezenas = (1L..qtPalpites).map {
                ceil(Math.random() * calcMaxRange(tamanhoPalpite))
            }
        }

        // When repetition is forbidden, every number is redrawn from 1..rangeMax until qtPalpites
        // distinct values exist, replacing the draw above. The loop ends only if rangeMax allows
        // that many distinct values.
        if (!parentActivity.modalidadeSelected.podeRepetirDezena) {
            dezenas = mutableListOf<Double>()
            while (dezenas.size != qtPalpites) {
                val dezenaRandom = ceil(Math.random() * modalidade.rangeMax)
                if (dezenas.filter { i -> i == dezenaRandom }.isEmpty()) {
                    dezenas = dezenas.plus(dezenaRandom)
                }
            }
        }

        // The zero pattern pads each number; with 2 digits per number, draws 7 and 23 give
        // "07.23".
        val zeros = if (modalidade.palpiteQtDigitos == 1) {
            val tamanhoPalpite = if (ultimoPalpiteLength > 0) {
                ultimoPalpiteLength
            } else {
                modalidade.qtMinCaracteresPalpite
            }
            "0".repeat(tamanhoPalpite)
        } else {
            "0".repeat(modalidade.palpiteQtDigitos)
        }

        val df = DecimalFormat(zeros)

        return dezenas.map { df.format(it) }.joinToString(".")
    }


    /**
     * Keeps the first occurrence of each part, e.g. "05.12.05" becomes "05.12".
     */
    fun removerDezenasDuplicadas() {
        ed_palpite.setText(ed_palpite.text.split(".").distinct().joinToString("."))
    }


    /**
     * Returns "" for a valid guess, else the message to show. Checks run in this order, and the
     * first failure decides the message: repeated numbers, list limit, same length as earlier
     * guesses, length range, value range.
     */
    fun validatePalpite(palpite: String): String {
        val palpiteUnificiado = palpite.replace(".", "")

        // Edits ed_palpite rather than the palpite argument, and still rejects the guess.
        if (!parentActivity.modalidadeSelected.podeRepetirDezena && palpite.split(".").distinct().size != palpite.split(".").size) {
            val dezenas = palpite.split(".")
            val repetidos = mutableListOf<String>()
            for (i in 0..dezenas.size) {
                for (rep in i + 1 until dezenas.size) {
                    if (dezenas[i] == dezenas[rep]) {
                        repetidos.add(dezenas[i])
                    }
                }
            }

            removerDezenasDuplicadas()

            return "Essa modalidade nao permite dezenas repetidas (${repetidos.joinToString(".")}) foram excluidas.\nFavor corrigir palpite."
        }

        // Counts guesses already listed, so with qtdPalpites 10 the eleventh is refused.
        if (adapter.palpites.size >= config.qtdPalpites) {
            return "Numero máximo de palpites atingido! ${config.qtdPalpites}"
        }

        if (ultimoPalpiteLength != 0 && palpiteUnificiado.length != ultimoPalpiteLength) {
            return "Faça palpites do mesmo tamanho! $ultimoPalpiteLength"
        }

        if (palpiteUnificiado.length in modalidade.qtMinCaracteresPalpite..modalidade.qtMaxCaracteresPalpite) {
            // A guess without dots is one number; toLong throws on non-digit text.
            if (!palpite.contains(".")) {
                if (palpite.toLong() >= modalidade.rangeMin && (palpite.toLongOrNull() ?: 0L) <= modalidade.rangeMax) {
                    return ""
                }
                return "Palpite fora do range permitido ${modalidade.rangeMin} ${modalidade.rangeMax}"
            } else {
                // A dotted guess needs at least qtMin / digits parts, e.g. 10 / 2 = 5.
                if (palpite.split(".").size < modalidade.qtMinCaracteresPalpite.div(modalidade.palpiteQtDigitos)) {
                    return "Numero minimo de elementos do palpite nao foi informado. Min: ${modalidade.qtMinCaracteresPalpite.div(modalidade.palpiteQtDigitos)}"
                }

                var validated = true

                // Both branches apply the same test: every part must lie in rangeMin..rangeMax.
                // With range 1..25, "03.07.12.18.25" passes and "03.07.12.18.26" fails.
                if (modalidade.palpiteQtDigitos == modalidade.qtMinCaracteresPalpite) {
                    if (!palpite.split(".").all { it.toLong() >= modalidade.rangeMin && (it.toLongOrNull() ?: 0L) <= modalidade.rangeMax }) {
                        validated = false
                    }
                } else {
                    palpite.split(".").forEach {
                        if (!(it.toLong() >= modalidade.rangeMin && (it.toLongOrNull() ?: 0L) <= modalidade.rangeMax)) {
                            validated = false
                        }
                    }
                }

                if (!validated) {
                    return "Palpite fora do range permitido ${modalidade.rangeMin} ${modalidade.rangeMax}"

                } else {
                    return ""
                }
            }
        }

        // Limits are reported in numbers rather than digits, e.g. 10 digits / 2 = 5.
        return "Tamanho do palpite está errado. Observe o tamanho minimo e maximo do palpite. Min ${modalidade.qtMinCaracteresPalpite.div(modalidade.palpiteQtDigitos)} Max ${modalidade.qtMaxCaracteresPalpite.div(modalidade.palpiteQtDigitos)}"
    }

    private fun onClickAddAposta(view: View) = TecladoClickListener(this).onClick(view)

    override fun showLoader(flag: Boolean, title: String?, message: String?) {}

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    fun globalOnClick(view: View) {
        // Plays the keypad sound; context!! throws when the fragment is detached.
        SoundHelper.playSound(context!!)
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!).setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
    }

    /**
     * Clears the field, the selected prizes and the bet value; listed guesses and pay mode are
     * kept.
     */
    override fun clear() {
        ed_palpite.setText("")
        parentActivity.premioSelected = listOf()
        valorAposta = 0.0
    }

    /**
     * Reformats the field while in guess mode.
     */
    private inner class PalpitesTradicionalTextWatcher(editText: EditText) : TextWatcher {

        /**
         * Holds the field weakly; once it is collected, get() returns null and the safe calls skip
         * the update.
         */
        private val editTextWeakReference: WeakReference<EditText> = WeakReference(editText)
        /**
         * Last text this watcher wrote; comparing against it stops the rewrite from repeating.
         */
        private var current: String = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (modalidade != null && !tecladoParaPagarAposta && s.isNotEmpty()) {
                val cleanString = s.toString().replace("\\s".toRegex(), "")
                val cleanString2 = cleanString.replace("[R$,.]".toRegex(), "")
                val parsed = cleanString2.toDouble()
                if (s.toString() != current) {
                    val editText = editTextWeakReference.get()
                    // Removing the listener keeps setText from re-entering onTextChanged; it is
                    // added back afterwards.
                    editText?.removeTextChangedListener(this)

                    current = if (tecladoParaPagarAposta) {
                        val formatted = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(parsed / 100)
                        formatted.replace("R$", "R$ ")
                    } else {
                        formatPalpite(s.toString())
                    }

                    editText?.setText(current)
                    // The cursor goes to the end so the next digit appends.
                    editText?.setSelection(current.length)
                    editText?.addTextChangedListener(this)
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {

        }
    }

    /**
     * Works like formatPalpite, but when this modalidade's rangeMax is 25 and the earlier
     * modalidade's differs, each part is converted from dezena to group; e.g. "07.97" becomes
     * "02.25".
     */
    fun formatPalpiteReaproveitar(s: String, rangeAnterior: Long): String {
        return if (modalidade.palpiteQtDigitos != 1) {
            val qtdPalpites = modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos
            var lstPalpites = StringUtils.split(s.replace(".", ""), modalidade.palpiteQtDigitos)

            if (modalidade.rangeMax == 25L) {
                val lstPalpitesConvertidos = mutableListOf<String>()

                lstPalpites.forEach {
                    if (modalidade.rangeMax != rangeAnterior) {
                        lstPalpitesConvertidos.add(convertDezenaEmGrupo(it))
                    } else {
                        lstPalpitesConvertidos.add(it)
                    }
                }

                lstPalpites = lstPalpitesConvertidos
            }

            // Keeps at most qtMax / digits parts and drops the rest.
            lstPalpites.subList(0, if (lstPalpites.size < qtdPalpites) lstPalpites.size else qtdPalpites).joinToString(".")
        } else {
            // Single-digit guesses are cut to qtMax characters, e.g. "12345" with max 4 gives
            // "1234".
            if (s.length > modalidade.qtMaxCaracteresPalpite) {
                s.substring(0, modalidade.qtMaxCaracteresPalpite)
            } else s
        }
    }

    /**
     * Removes dots, splits the digits with StringUtils.split by palpiteQtDigitos and rejoins at
     * most qtMax / digits parts with dots; e.g. qtMax 10 with 2 digits keeps 5 parts.
     */
    fun formatPalpite(s: String): String {
        return if (modalidade.palpiteQtDigitos != 1) {
            val qtdPalpites = modalidade.qtMaxCaracteresPalpite / modalidade.palpiteQtDigitos
            val lstPalpites = StringUtils.split(s.replace(".", ""), modalidade.palpiteQtDigitos)
            lstPalpites.subList(0, if (lstPalpites.size < qtdPalpites) lstPalpites.size else qtdPalpites).joinToString(".")
        } else {
            if (s.length > modalidade.qtMaxCaracteresPalpite) {
                s.substring(0, modalidade.qtMaxCaracteresPalpite)
            } else s
        }
    }
}
