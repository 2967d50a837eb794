/*
 * Runs a step-by-step bet setup screen inside MainActivity. Level 1 lists lotteries, level 2 lists
 * modalidades and level 3 lists prizes, and each level is drawn as buttons into the same
 * ll_listagem container. carregarListagem picks which level to rebuild from listagemAtual, and the
 * back button lowers that number until 0 pops the fragment. Each choice is also written into
 * parentActivity through property setters, so checkParameters can restore it when the fragment is
 * created at a deeper level. When bilhete or buscaBilhete is set, level 1 instead gathers several
 * lotteries and copies that ticket's guesses into parentActivity.apostaUnica, up to
 * config.qtdItensCarrinho items.
 */
package com.app.revenda.ui.jogos.jogo_listagens

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.ConfigRealm
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.data.models.Produto
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoGridFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoTecladoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.utils.CacheShopCartHelper
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.requireView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import io.realm.Realm

import java.util.Calendar
import java.util.Date
import java.util.Locale

class JogoListagensFragment : Fragment(), JogoListagensContract.View {

    /**
     * Filled from the first ConfigRealm row in loadRealmObject; it is read for the cart limit and
     * the date picker bounds.
     */
    override lateinit var config: Config
    override lateinit var parentActivity: MainActivity
    /**
     * Built in onCreate from the application's api and printer, attached in onViewCreated and
     * detached in onDestroyView.
     */
    lateinit var presenter: JogoListagensPresenter

    /**
     * All products read from Realm; lotteries and modalidades are derived from this list on every
     * render.
     */
    var produtos = listOf<Produto>()
    /**
     * Current level: 1 lotteries, 2 modalidades, 3 prizes. The back button decrements it, and 0
     * makes carregarListagem pop the back stack.
     */
    var listagemAtual = 1
    /**
     * The setter copies the value to parentActivity with !!, so assigning null throws instead of
     * clearing the activity's copy.
     */
    var loteriaSelected: Loteria? = null
    set(value) {
        field = value
        parentActivity.loteriaSelected = value!!
    }
    var modalidadeSelected: Modalidade? = null
    set(value) {
        field = value
        parentActivity.modalidadeSelected = value!!
    }
    /**
     * The field keeps click order, while the activity receives a copy sorted by premio; every +=
     * or -= goes through this setter.
     */
    var premioSelected = listOf<PremioNovo>()
    set(value) {
        field = value
        parentActivity.premioSelected = value.sortedBy { it.premio }
    }
    /**
     * When either bilhete or buscaBilhete is non-null, the lottery level switches to multi-select
     * repeat mode instead of moving on to modalidades.
     */
    var palpite: ApostaUnico.PalpiteUnico? = null
    var bilhete: ApostaUnico.BilheteUnico? = null
    var buscaBilhete: BuscaBilhete? = null
    var default_colorstatelist_button: ColorStateList? = null
    var selected_colorstatelist_button: ColorStateList? = null

    /**
     * Highlights the button's parent LinearLayout rather than the button itself, so the cast needs
     * item_button to wrap btn_item directly in a LinearLayout.
     */
    override val SELECT_BUTTON = { view: View ->
        (view.parent as LinearLayout).setBackgroundColor(Color.parseColor("#bababa"))
    }
    override val UNSELECT_BUTTON = { view: View ->
        (view.parent as LinearLayout).setBackgroundColor(Color.parseColor("#FFFFFF"))
    }
    /**
     * Grows with every prize button created and is never emptied here; single-choice prize
     * selection unhighlights all of them.
     */
    var premioButtons = listOf<Button>()
    /**
     * Set by the back button and reset at the end of carregarListagem, so it only affects the
     * render the back press triggers.
     */
    var blVoltando = false
    var loterias = listOf<Loteria>()
    var modalidades = listOf<Modalidade>()
    var loteriaMultipleSelected = listOf<Loteria>()
    /**
     * Stored in parentActivity; the setter also writes the date into ed_loteria_data as
     * dd/MM/yyyy, so it needs a created view and a non-null value.
     */
    var dataAposta: Date?
        get() = parentActivity.dataAposta
        set(value) {
            parentActivity.dataAposta = value
            val editText = requireView().findViewById<EditText>(R.id.ed_loteria_data)
            editText.setText(value!!.asString("dd/MM/yyyy"))
        }

    companion object {
        fun getStartInstance(): JogoListagensFragment {
            return JogoListagensFragment()
        }
    }

    /**
     * Resets only the repeat source and the level; the chosen lottery, modalidade, prizes and
     * buscaBilhete stay as they are.
     */
    override fun clear() {
        this.palpite = null
        this.bilhete = null
        this.listagemAtual = 1
    }

    /**
     * Rebuilds level 3 from modalidadeSelected.cdPremios, or skips it and opens the keyboard when
     * no prize choice is needed.
     */
    fun setupPremioButtons() {
        requireView().findViewById<LinearLayout>(R.id.ll_listagem).removeAllViews()
        premioSelected = listOf()
        requireView().findViewById<TextView>(R.id.tv_jogar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_jogar).setOnClickListener {
            globalOnClick(it)
            chamaJogoTeclado()
        }

        val idProgramaRP15 = parentActivity.idProgramaRP15
        // The level is stored so that back goes to the right screen. For RP15 with a modalidade
        // outside the four listed ids it is 2, so back leads to lotteries; otherwise it is 3, so
        // back leads to modalidades.
        listagemAtual = if (idProgramaRP15 && modalidadeSelected?.idModalidade !in listOf("0", "X", "!", "h")) {
            2
        } else {
            3
        }
        // With exactly one prize code, or a tipoTeclado 2 modalidade, the first code is chosen
        // automatically and the keyboard is pushed without showing buttons.
        if (modalidadeSelected?.cdPremios?.size != 1) {
            if (modalidadeSelected?.produto?.tipoTeclado != 2) {
                // For the four listed modalidade ids each prize code becomes a "dezenas" button,
                // and picking one opens the keyboard straight away.
                if (modalidadeSelected?.idModalidade in listOf("0", "X", "!", "h")) {
                    modalidadeSelected?.cdPremios.orEmpty().forEach { premio ->
                        createPremioButton("$premio dezenas", premio)
                    }
                } else if (parentActivity.idProgramaRP15) {
                    setupModalidadeButtons()
                } else {
                    modalidadeSelected?.cdPremios.orEmpty().forEach { premio ->
                        val titulo = "${PremioFormatHelper.formatPremio(premio)} Premio"
                        val premioFormatado = premio.toString().padStart(2, '0')
                        // last digit of the prize code; 0 counts as 100 when the lottery has fewer than 10 prizes
                        val ultimoPremio = premioFormatado.substring(1).toInt().let {
                            when {
                                it == 0 && loteriaSelected!!.qtPremios < 10 -> 100
                                else -> it
                            }
                        }
                        // Worked cases: premio 15 pads to "15", and its last digit 5 shows a
                        // button only if qtPremios is at least 5. Premio 3 becomes "03", giving 3.
                        // Premio 10 gives 0, so it is shown when qtPremios is 10 or more and
                        // hidden as 100 when qtPremios is below 10.
                        if (ultimoPremio <= loteriaSelected!!.qtPremios) {
                            createPremioButton(titulo, premio)
                        }
                    }
                }
            } else {
                // Going through the setter, this also passes the automatic prize to parentActivity
                // before the keyboard opens.
                premioSelected += PremioNovo(modalidadeSelected!!.cdPremios!!.first())
                chamaJogoTeclado()
            }
        } else {
            premioSelected += PremioNovo(modalidadeSelected!!.cdPremios!!.first())
            chamaJogoTeclado()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before checkParameters, because the selection setters write into
        // parentActivity.
        parentActivity = activity as MainActivity
        checkParameters()
        val app = parentActivity.application as RevendaApplication
        presenter = JogoListagensPresenter(app.defaultApi, app.defaultPrinter)
    }

    fun checkParameters() {
        // The "listagem" and "voltando" arguments choose the starting level and whether the
        // fragment is being shown through a back navigation.
        listagemAtual = arguments?.getInt("listagem", 1) ?: 1
        blVoltando = arguments?.getBoolean("voltando", false) ?: false
        // When the screen starts past level 1, the earlier choices are read back from the
        // activity.
        if (listagemAtual != 1) {
            loteriaSelected = parentActivity.loteriaSelected
            modalidadeSelected = parentActivity.modalidadeSelected
            premioSelected = parentActivity.premioSelected
        }
        // A level-3 start with a single prize code is lowered to 2, since setupPremioButtons would
        // otherwise pick that prize and push the keyboard again at once.
        if (listagemAtual == 3) {
            if (parentActivity.modalidadeSelected?.cdPremios?.size == 1) {
                listagemAtual = 2
            }
        }
        // A bilhete assigned before onCreate always forces the lottery level, where repeat mode
        // works.
        if (bilhete != null) {
            listagemAtual = 1
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_jogo_listagens, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)

        // Defaults the bet date to now the first time; later visits keep the activity's date.
        // Either way the setter fills the date field.
        this.dataAposta = when (this.dataAposta) {
            null -> Date()
            else -> this.dataAposta
        }

        // setupView loads Realm data and draws the first level, so it must run after the presenter
        // is attached.
        setupView()
        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    /**
     * Realm.use closes the instance when done. A missing ConfigRealm row throws at the !!, and the
     * result is always true.
     */
    fun loadRealmObject(): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val realmProdutos = realm.where(ProdutoNovoRealm::class.java).findAll()
            produtos = realmProdutos.map { it.toObject()!! }.toList()
            val configRealm = realm.where(ConfigRealm::class.java).findFirst()
            config = configRealm!!.toObject()
        }
        return true
    }

    fun chamaJogoTeclado() {
        // An empty prize list is accepted only in RP15 mode, where the prize step can be skipped.
        // Otherwise an alert blocks moving on.
        if (premioSelected.isNotEmpty() || parentActivity.idProgramaRP15) {
            // Keyboard types 2 and 3 open the grid fragment, and every other value, including
            // null, opens the numeric keyboard.
            when (modalidadeSelected?.produto?.tipoTeclado) {
                2, 3 -> {
                    val f = JogoGridFragment.getStartInstance()
                    parentActivity.pushFragment(f)
                }
                else -> {
                    val f = JogoTecladoFragment.startInstance
                    parentActivity.pushFragment(f)
                }
            }
        } else {
            showAlert("Mobile", "Não foi selecionado nenhum prêmio para o jogo.")
        }
    }

    fun onPremioSelected(btn: View, premio: PremioNovo) {
        // For the four listed ids the prize choice is single: every prize button is unhighlighted,
        // the list is replaced with this prize and the keyboard opens.
        if (modalidadeSelected?.idModalidade in listOf("0", "X", "!", "h")) {
            premioButtons.forEach { button ->
                UNSELECT_BUTTON(button)
            }
            SELECT_BUTTON(btn)
            premioSelected = listOf()
            premioSelected += premio
            chamaJogoTeclado()
        } else {
            // Other modalidades toggle by premio value, with at most 4 prizes. With 4 chosen, a
            // fifth new prize only shows a toast; clicking a chosen prize removes every entry with
            // that value.
            val premios = premioSelected.map { it.premio }
            if (premio.premio !in premios) {
                if (premioSelected.size < 4) {
                    premioSelected += premio
                    SELECT_BUTTON(btn)
                } else {
                    showToast("São permitidos apenas 4 prêmios.")
                }
            } else {
                premioSelected -= premioSelected.filter { it.premio == premio.premio }.toList()
                UNSELECT_BUTTON(btn)
            }
        }
    }

    /**
     * Inflates with ll_listagem as parent only to get its layout params, without attaching, then
     * adds the view once it is configured.
     */
    fun createPremioButton(label: String, premio: Int) {
        val vi = (context as Activity).layoutInflater
        val v = vi.inflate(
                R.layout.item_button,
                requireView().findViewById(R.id.ll_listagem),
                false
        )
        val btn = v.findViewById<Button>(R.id.btn_item)
        btn.text = label
        btn.setOnClickListener {
            globalOnClick(it)
            onPremioSelected(btn, PremioNovo(premio))
        }
        premioButtons += btn
        requireView().findViewById<LinearLayout>(R.id.ll_listagem).addView(v)
    }

    /**
     * The view argument is ignored; a click only plays the sound, and it needs an attached
     * context.
     */
    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context!!)
    }

    /**
     * Sets level 3 before rendering so that back from the prize list returns to modalidades. RP15
     * modalidades outside the listed ids go straight to the keyboard.
     */
    fun onModalidadeSelected(modalidade: Modalidade) {
        requireView().findViewById<LinearLayout>(R.id.ll_listagem).removeAllViews()
        modalidadeSelected = modalidade
        listagemAtual = 3
        if (parentActivity.idProgramaRP15 && modalidade.idModalidade !in listOf("0", "X", "!", "h")) {
            chamaJogoTeclado()
        } else {
            carregarListagem()
        }
    }

    /**
     * Collects the modalidades of every product that offers this lottery, in product order. It
     * writes each product back into modalidade.produto, changing the shared objects in produtos.
     */
    fun listModalidades(loteria: Loteria): List<Modalidade> {
        var modalidades = emptyList<Modalidade>()
        produtos.filter { produto -> produto.loterias!!.filter { it.idLoteria == loteria.idLoteria }.isNotEmpty() }.forEach { produto ->
            produto.modalidades?.forEach { modalidade ->
                modalidade.produto = produto
                modalidades += modalidade
            }
        }
        return modalidades.toList()
    }

    fun setupModalidadeButtons() {
        requireView().findViewById<LinearLayout>(R.id.ll_listagem).removeAllViews()
        listagemAtual = 2
        modalidades = listModalidades(loteriaSelected!!)

        // With a single modalidade no buttons are drawn: going forward selects it, and going back
        // clicks tv_voltar again. For example, back from level 3 drops to 2, finds one modalidade
        // and clicks back, which drops to 1 and shows lotteries.
        if (modalidades.size > 1) {
            modalidades.forEach { modalidade ->
                val vi = (context as Activity).layoutInflater
                val v = vi.inflate(
                        R.layout.item_button,
                        requireView().findViewById(R.id.ll_listagem),
                        false
                )
                val btn = v.findViewById<Button>(R.id.btn_item)
                btn.text = modalidade.dsModalidade
                btn.setOnClickListener {
                    globalOnClick(it)
                    onModalidadeSelected(modalidade)
                }
                requireView().findViewById<LinearLayout>(R.id.ll_listagem).addView(v)
            }
        } else {
            if (!blVoltando) {
                onModalidadeSelected(modalidades.first())
            } else {
                requireView().findViewById<TextView>(R.id.tv_voltar).callOnClick()
            }
        }
    }

    /**
     * Re-creates each ticket found by buscaBilhete on the given lottery, as Multiplicar guesses
     * under the lottery's matching modalidade. first throws if none matches, and
     * checkRepeatLoteria hides such lotteries.
     */
    fun alterarBilhete(loteria: Loteria, vezes: Int) {
        val qtd = (buscaBilhete!!.bilhetes.size - 1)
        buscaBilhete!!.bilhetes.forEachIndexed { i, p ->
            if(vezes == loteriaMultipleSelected.size && i == qtd){
                CacheShopCartHelper.setNaoProcessando()
            }
            val originalModalidade = listModalidades(loteria).first { it.idModalidade == p.idModalidade }
            val palpite = ApostaUnico.PalpiteUnico(p.vlAposta, p.premios, originalModalidade.produto!!, originalModalidade, p.nrRepeticao, p.palpites, CreditoOperacao.Multiplicar)
            palpite.formatNumeros()
            inserirPalpite(palpite, loteria)
        }
    }

    /**
     * A lottery click in normal mode moves on to modalidades, while in repeat mode it toggles the
     * lottery in a multi-selection. A null lottery is the tv_jogar confirmation that applies the
     * repeat.
     */
    fun onLoteriaSelected(loteria: Loteria?, btn: Button?) {
        if (loteria != null) {
            if (bilhete == null && buscaBilhete == null) {
                requireView().findViewById<LinearLayout>(R.id.ll_Data).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_listagem).removeAllViews()
                loteriaSelected = loteria
                listagemAtual = 2
                carregarListagem()
            } else {
                if (!loteriaMultipleSelected.contains(loteria)) {
                    loteriaMultipleSelected += loteria
                    SELECT_BUTTON(btn!!)
                } else {
                    loteriaMultipleSelected -= loteria
                    UNSELECT_BUTTON(btn!!)
                }
            }
        } else {
            if (buscaBilhete != null) {
                CacheShopCartHelper.setProcessando()
                // Calls are numbered from 1. With 3 lotteries alterarBilhete gets 1, 2 and 3, and
                // only the third call can clear the processing flag.
                loteriaMultipleSelected.forEachIndexed { vezes, value ->
                    alterarBilhete(value, vezes + 1)
                }
                chamarTelaInicial()
            } else if (bilhete != null) {
                // The flag is set before the first lottery and cleared before the last one is
                // repeated; with one lottery both happen in the same step.
                val qtd = loteriaMultipleSelected.size
                loteriaMultipleSelected.forEachIndexed { vezes, value ->
                    if (vezes == 0) {
                        CacheShopCartHelper.setProcessando()
                    }
                    if (vezes == qtd - 1) {
                        CacheShopCartHelper.setNaoProcessando()
                    }
                    repetirBilhete(value)
                }
                chamarShopCart()
            }
        }
    }

    private fun chamarTelaInicial() {
        val f = JogosFragment.startInstance
        parentActivity.pushFragment(f)
    }

    private fun repetirBilhete(loteria: Loteria) {
        // A single stored palpite takes precedence over the whole bilhete. Copying the bilhete
        // stops at the first guess the cart rejects.
        when {
            this.palpite != null -> inserirPalpite(this.palpite!!, loteria)
            this.bilhete != null -> {
                for(p in ((this.bilhete ?: return).palpites?.toList() ?: return)) {
                    if (!inserirPalpite(p, loteria)) {
                        break
                    }
                }
            }
        }
    }

    /**
     * The limit is checked against the number of bilhetes already in the cart before each insert,
     * so inserts stop at config.qtdItensCarrinho. A false result tells callers to stop.
     */
    fun inserirPalpite(palpite: ApostaUnico.PalpiteUnico, loteria: Loteria): Boolean {
        val qtdItensCarrinho = parentActivity.apostaUnica.bilhetes.size
        return if (qtdItensCarrinho < config.qtdItensCarrinho) {
            parentActivity.apostaUnica.addPalpite(palpite.produto, palpite.idModalidade, parentActivity.dataAposta!!.asString("dd/MM/yyyy"), listOf(loteria), palpite, true)
            true
        } else {
            showToast("Limite máximo de itens no carrinho atingido (${config.qtdItensCarrinho}).")
            false
        }

    }

    fun chamarShopCart() {
        val f = ShopCartFragment.getStartInstance()
        // Clears the repeat state first, so the cart screen does not start with palpite or bilhete
        // still set.
        clear()
        parentActivity.pushFragment(f)
    }

    /**
     * Removes duplicate lotteries by idLoteria, keeping the first occurrence in product order; it
     * also resets the level to 1.
     */
    fun listLoterias() {
        listagemAtual = 1
        loterias = listOf()
        produtos.forEach { produto ->
            produto.loterias?.forEach { loteria ->
                if (loterias.filter { it.idLoteria == loteria.idLoteria }.isEmpty()) {
                    loterias += loteria
                }
            }
        }
    }

    /**
     * Repeat by buscaBilhete: a lottery is shown only if it offers every distinct modalidade of
     * the tickets. Tickets with modalidades A, A, B give 2 distinct ids; a lottery offering A, B,
     * C matches both and is listed.
     */
    fun checkRepeatLoteria(loteria: Loteria): Boolean {
        return if (buscaBilhete != null) {
            val modalidadesUnicas = buscaBilhete?.bilhetes?.map { it.idModalidade }?.distinct()
            listModalidades(loteria).filter {
                (modalidadesUnicas?.any { idModalidade ->
                    idModalidade == it.idModalidade
                }) ?: false
            }.size == (modalidadesUnicas?.size ?: 0)
        } else if (bilhete != null) {
            // The original ticket's own lottery on the same bet date is excluded, so a repeat
            // always goes to a different lottery or day.
            if (bilhete!!.idLoteria == loteria.idLoteria && (bilhete!!.dataApostaAgendamento ?: "") == parentActivity.dataAposta?.asString("dd/MM/yyyy")) {
                false
            } else {
                // A single guess needs only its own modalidade, while a whole bilhete needs every
                // distinct modalidade among its guesses.
                if (palpite != null) {
                    listModalidades(loteria).filter { it.idModalidade == palpite?.idModalidade }.isNotEmpty()
                } else {
                    listModalidades(loteria).filter { lotMod ->
                        bilhete!!.palpites?.any { palpite ->
                            palpite.idModalidade == lotMod.idModalidade
                        } ?: false
                    }.size == bilhete!!.palpites?.map { it.idModalidade }?.distinct()?.size
                }
            }
        } else {
            true
        }
    }

    /**
     * Only lotteries open on the chosen date, still taking bets and passing checkRepeatLoteria get
     * buttons.
     */
    fun setupLoteriaButtons() {
        requireView().findViewById<LinearLayout>(R.id.ll_listagem).removeAllViews()
        listLoterias()
        requireView().findViewById<LinearLayout>(R.id.ll_Data).visibility = View.VISIBLE
        // In repeat mode tv_jogar confirms the multi-selection: it hides itself first and then
        // applies the copy through onLoteriaSelected(null, null).
        if (bilhete != null || buscaBilhete != null) {
            requireView().findViewById<TextView>(R.id.tv_jogar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_jogar).setOnClickListener {
                globalOnClick(it)
                requireView().findViewById<TextView>(R.id.tv_jogar).visibility = View.GONE
                onLoteriaSelected(null, null)
            }
        }

        loterias.forEach { loteria ->
            if (loteria.estaAtivaNoDia(parentActivity.dataAposta!!) && loteria.aindaEstaEmTempoDeApostar(parentActivity.dataAposta!!) && checkRepeatLoteria(loteria)) {
                val vi = (context as Activity).layoutInflater
                val v = vi.inflate(
                        R.layout.item_button,
                        requireView().findViewById(R.id.ll_listagem),
                        false
                )
                val btn = v.findViewById<Button>(R.id.btn_item)
                btn.text = loteria.dsLoteria
                btn.setOnClickListener {
                    globalOnClick(it)
                    onLoteriaSelected(loteria, btn)
                }
                requireView().findViewById<LinearLayout>(R.id.ll_listagem).addView(v)
            }
        }
    }

    /**
     * tv_jogar is hidden on every render and only setupPremioButtons or repeat mode show it again.
     */
    private fun carregarListagem() {
        requireView().findViewById<TextView>(R.id.tv_jogar).visibility = View.GONE
        when (listagemAtual) {
            0 -> {
                activity?.supportFragmentManager?.popBackStackImmediate()
            }
            1 -> setupLoteriaButtons()
            2 -> setupModalidadeButtons()
            3 -> setupPremioButtons()
        }
        // Level 0 has left the screen, so only a redrawn list is scrolled back to the top.
        if (listagemAtual != 0) {
            requireView().findViewById<ScrollView>(R.id.sv_listagem).fullScroll(View.FOCUS_UP)
        }
        blVoltando = false
    }

    /**
     * Realm data is loaded before the first render because every level reads produtos or config.
     */
    private fun setupView() {
        default_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.default_background_bt_tradicional, null)
        selected_colorstatelist_button = ResourcesCompat.getColorStateList(activity!!.resources, R.color.selected_background_bt_tradicional, null)
        requireView().findViewById<EditText>(R.id.ed_loteria_data).setOnClickListener {onClickEditTextDatepicker(it as EditText)}
        requireView().findViewById<TextView>(R.id.tv_voltar).setOnClickListener {
            blVoltando = true
            globalOnClick(it)
            // At level 1 back gives 0, so carregarListagem pops this fragment; at level 3 it gives
            // 2 and redraws modalidades.
            listagemAtual--
            carregarListagem()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_Data).visibility = View.GONE
        loadRealmObject()
        carregarListagem()
    }

    private fun bindListeners(){
        parentActivity.fab.setOnClickListener { onClickAddAposta(it) }
    }

    private fun onClickAddAposta(view: View){

    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
    }

    override fun showToast(message: String) {
        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show()
    }

    private fun startCronometro(millisecondsUntilFinished: Long) {

    }

    fun fecharLoteria() {
    }

    fun showProximaLoteria(loteria: Loteria?) {

    }

    fun showLoteriaFechadoAlert(dsLoteria: String) {

    }

    /**
     * A plain dialog with one OK button that only dismisses it; it needs an attached context.
     */
    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Dates run from today up to the config system date plus maxDiasAgendamento days; with 3 days
     * the latest date is the system date plus 3. Choosing a date updates dataAposta and redraws
     * the lottery list for that day.
     */
    private fun onClickEditTextDatepicker(editText: EditText) {
        val calendar = Calendar.getInstance()
        val onDatepickerListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            calendar.apply {
                // clear() zeroes every field, so the stored date is midnight of the chosen day
                // with no leftover time of day.
                clear()
                set(Calendar.MONTH, monthOfYear)
                set(Calendar.YEAR, year)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            dataAposta = calendar.time
            setupLoteriaButtons()
        }

        val maxDate = Calendar.getInstance(Locale("pt", "BR"))
        maxDate.time = dateParse(config.dtSistema, "dd/MM/yyyy HH:mm:ss")
        maxDate.add(Calendar.DAY_OF_MONTH, config.maxDiasAgendamento)
        val datePicker = DatePickerDialog()
        globalOnClick()
        datePicker.maxDate = maxDate
        datePicker.minDate = Calendar.getInstance(Locale("pt", "BR"))
        datePicker.setOnDateSetListener(onDatepickerListener)
        datePicker.show((context as MainActivity).fragmentManager!!, "JogoPadraoFragment")
    }
}
