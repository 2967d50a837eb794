/*
 * Hosts the reseller app's main screen: a drawer menu, a toolbar with the cart count and total,
 * and a content area where each menu choice swaps in a fragment. The cart lives in apostaUnica.
 * Its update listener refreshes the toolbar labels and saves the cart to cache on a background
 * thread, guarded by flagSavingCache. Fragments reach shared state through public fields and
 * callbacks, such as the selected lottery and the scanner and WhatsApp handlers, and
 * onActivityResult routes results back to them. logout and closeMainActivity set logging_out, so
 * the overridden finish skips its exit confirmation.
 */
package com.app.revenda.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.FuncaoRealm
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.Loteria
import com.app.revenda.data.models.Modalidade
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.about.AboutFragment
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.extrato.ExtratoFragment
import com.app.revenda.ui.jogos.JogosContract
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.CacheShopCartHelper
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.find
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.timestamp
import com.app.revenda.utils.toJSON
import com.google.zxing.integration.android.IntentIntegrator
import io.realm.Realm
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.toast

class MainActivity : AppCompatActivity(), JogosContract.View {
    /**
     * Set only by closeMainActivity; finish reads it to decide whether to ask the user before
     * closing.
     */
    var logging_out = false
    var jaEstaImprimindo: Boolean = false
    /**
     * Lock shared by the cart-saving threads so only one writes the cache at a time; a thread
     * takes it with compareAndSet and releases it after setCache.
     */
    val flagSavingCache = AtomicBoolean(false)

    /**
     * Filled in onCreate from the stored auth; when auth is null, toString turns the missing value
     * into the text "null". Reading it before onCreate throws, because it is lateinit.
     */
    lateinit var idRegiao: String
    lateinit var idTerminal: String

    /**
     * The cart shown in the toolbar; onCreate registers a listener so each update calls
     * updateCarrinhoLabel.
     */
    var apostaUnica = ApostaUnico(null, null, null, null)
    override fun getApostaUnico() = apostaUnica

    /**
     * Every entry that startFragment and pushFragment add uses this name, so popping it
     * inclusively removes the first such entry and everything above it.
     */
    private val FRAGMENT_STACK_KEY = "Fragments_stack"

    lateinit var loteriaSelected: Loteria
    lateinit var modalidadeSelected: Modalidade
    var premioSelected: List<PremioNovo> = emptyList()
    var dataAposta: Date? = null

    /**
     * Called from onActivityResult with the scanned text and an empty string as the second
     * argument.
     */
    var onQrCodeResponse: ((String, String) -> Unit)? = null
    /**
     * Called whenever a result arrives with CODE_CALLING_WHATSAPP, whatever the result code.
     */
    var onWhatsappResponse: (()->Unit)?=null

    // CONFIG
    val config = StartupDataHelper.loadConfig()
    /**
     * When config is null, the safe call plus toString gives the text "null" here and in the next
     * line.
     */
    val inImprimeBilhete = config?.imprimeBilhete.toString()
    val inEnviaBilheteWhatsapp = config?.enviaBilheteWhats.toString()
    /**
     * When true, the cart is neither restored from cache in onCreate nor deleted from cache when
     * it empties.
     */
    val idProgramaRP15 = config?.idPrograma == "RP15"

    val CODE_CALLING_WHATSAPP:Int=666

    private lateinit var navigationAdapter: NavigationAdapter
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var btCloseNavigation: ImageButton

    /**
     * Attaches a single full turn about the button's own centre, pivot 0.5 of its width and
     * height, lasting 650 ms.
     */
    fun animateShopCart() {
        findViewById<Button>(R.id.bt_shop_cart).run {
            animation = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 650L
                repeatCount = 0
            }
        }
    }

    /**
     * Runs on every cart update. While CacheShopCartHelper is not processing, a positive total
     * starts a background save and a zero total clears the cache, except under RP15. Either way
     * the region.terminal label is then rewritten and the button animated.
     */
    fun updateCarrinhoLabel() {
        findViewById<Button>(R.id.bt_shop_cart).text = apostaUnica.size.toString()
        findViewById<Button>(R.id.bt_shop_cart_value).text = apostaUnica.valorTotal.formatDecimal()

        if (!CacheShopCartHelper.processing) {
            if (apostaUnica.valorTotal > 0) {
                // Grava o cache do carrinho em segundo plano, um por vez
                thread(true, true) {
                    // Polls every 3 seconds until the flag flips from false to true; with two
                    // quick updates the second thread waits until the first has written.
                    while (!flagSavingCache.compareAndSet(false, true)) {
                        Thread.sleep(3_000)
                    }
                    // Runs before serialising so the cached copy carries the generated ID.
                    apostaUnica.gerarIDBilheteUnico(idRegiao, idTerminal)

                    CacheShopCartHelper.setCache(
                        this@MainActivity,
                        apostaUnica.toCache().toJSON() ?: ""
                    )

                    // Lets the next waiting writer acquire the flag.
                    flagSavingCache.set(false)
                }
            }else{
                if(!idProgramaRP15) {
                    CacheShopCartHelper.deleteCache(this)
                }
            }
        }

        findViewById<TextView>(R.id.tv_toolbar_terminal_id).text = "$idRegiao" + "." + "$idTerminal"

        animateShopCart()
    }

    /**
     * Exposes the synthetic view so fragments can show or hide the button.
     */
    val fab: FloatingActionButton get() = _fab
    val rootLayout: View get() = drawer_layout

    /**
     * Order matters: idRegiao and idTerminal are set before the cart listener can fire, since
     * updateCarrinhoLabel reads them. The listener is registered before the cache load at 183, so
     * a restored cart refreshes the labels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        idRegiao = (application as RevendaApplication).defaultApi.auth?.idRegiao.toString()
        idTerminal = (application as RevendaApplication).defaultApi.auth?.id.toString()

        apostaUnica.setOnUpdateListener {
            updateCarrinhoLabel()
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        //Setar barra de status:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Clearing translucency and drawing the system bar background is what lets statusBarColor
        // on the next line take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        //fim barra de status

        toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        // The toggle follows drawer open and close events; syncState sets the toolbar icon to
        // match the drawer's current state.
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        setupNavigationView()

        //O programa RP15 não carrega o carrinho do cache:
        if(!idProgramaRP15) {
            CacheShopCartHelper.getCache(this, apostaUnica)
        }

        setupShopCart()

        // The first screen is added without addToBackStack, so back pressed here reaches finish
        // and its exit dialog.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.content, JogosFragment())
            commit()
        }

        (application as RevendaApplication).setMainActivity(this)

        //Carrega a logo da empresa:
        val imageHelper = CustomImageHelper(this)
        val logoImg:Drawable? = imageHelper.getDrawable("ic_toolbar.png")
        // With no custom image, the logo from the layout stays; otherwise the old image and
        // drawing cache are cleared before the new drawable is set.
        if(logoImg!=null) {
            imageViewLogo.setImageResource(android.R.color.transparent);
            imageViewLogo.setImageDrawable(null);
            imageViewLogo.destroyDrawingCache();
            imageViewLogo.setImageDrawable(logoImg);
        }


        //Colocando a máquina no toolbar:
        findViewById<TextView>(R.id.tv_toolbar_terminal_id).text = "${(application as RevendaApplication).defaultApi.auth?.idRegiao}" + "." + "${(application as RevendaApplication).defaultApi.auth?.id}"

        //fim do numero da maquina no toolbar.
        mostraToolbar()

        // Pops every back stack entry at once, returning to the JogosFragment added in onCreate.
        imageViewLogo.setOnClickListener {
            val fm = this.supportFragmentManager
            for (i in 0 until fm.backStackEntryCount){
                fm?.popBackStackImmediate();
            }
        }

        _fab.hide()
    }

    private fun setupShopCart() {
        bt_shop_cart.setOnClickListener {
            startFragment(ShopCartFragment.getStartInstance())
        }
    }

    /**
     * Builds the drawer entries: three fixed ones plus one per stored FuncaoRealm, then sorted by
     * ordem. sortBy is stable, so INICIO and JOGAR, both 0, keep that order. SAIR, at 999, ends up
     * last unless a stored function has a larger ordem; a stored ordem of 5 lands between JOGAR
     * and SAIR.
     */
    private fun loadLeftMenuItems(): List<ItemMenu> {
        val itemMenuList = mutableListOf<ItemMenu>()

        itemMenuList.add(
            ItemMenu(
                NavigationItem.INICIO,
                0,
                resources.getString(R.string.inicio),
                "ic_inicio",
                ""
            )
        )

        itemMenuList.add(
            ItemMenu(
                NavigationItem.JOGAR,
                0,
                "JOGAR",
                "ic_inicio",
                ""
            )
        )
        itemMenuList.add(
            ItemMenu(
                NavigationItem.SAIR,
                999,
                resources.getString(R.string.sair),
                "ic_sair",
                ""
            )
        )

        (Realm.getDefaultInstance()).use {
            for (menuItem in it.where(FuncaoRealm::class.java).findAll()) {
                itemMenuList.add(
                    menuItem.toObject().let { m ->
                        ItemMenu(
                            m.id,
                            m.ordem,
                            m.dsLabel,
                            m.imIconeLateral,
                            m.imIcone
                        )
                    }
                )
            }
            for (produto in it.where(ProdutoNovoRealm::class.java).findAll()) {
            }
        }

        //ordena pela propriedade ordem
        itemMenuList.sortBy { it.ordem }

        return itemMenuList
    }

    /**
     * The header view added here shifts list positions by one, so the click handler maps position
     * to items[position - 1]. getOrNull makes a tap on the header, index -1, do nothing.
     */
    private fun setupNavigationView() {
        navigationAdapter = NavigationAdapter(this).apply { items = loadLeftMenuItems() }
        left_drawer.adapter = navigationAdapter

        // Inflated with no parent and attached below as a list header that holds the close button
        // and the logo.
        layoutInflater.inflate(R.layout.nav_header_main, null).run {
            btCloseNavigation = find(R.id.bt_close_navigation)
            btCloseNavigation.setOnClickListener {
                drawer_layout.closeDrawer(GravityCompat.START)
            }

            var btToolbarLogo: ImageButton = find(R.id.img_toolbar_logo)

            val logoImg = CustomImageHelper(this@MainActivity).getDrawable("ic_toolbar.png")
            btToolbarLogo.setImageDrawable(logoImg)

            left_drawer.addHeaderView(this)
            left_drawer.setHeaderDividersEnabled(false)
            left_drawer.setFooterDividersEnabled(false)
        }

        // A posição 0 é o cabeçalho da lista
        left_drawer.setOnItemClickListener { _, _, position, _ ->
            navigationAdapter.items.getOrNull(position - 1)?.let { onNavigationItemClick(it.id) }
        }
    }

    //máquinas ociosas são deslogadas após 5 mins
    var timerPause: Long = 0
    override fun onPause() {
        super.onPause()
        // Records when the activity left the foreground, for the idle check in onResume.
        timerPause = timestamp()
    }

    override fun onResume() {
        super.onResume()
        // A zero timerPause means no pause was recorded, so no logout. Otherwise a gap of 300000
        // or more between two timestamp() values logs out; resuming 310000 after pausing triggers
        // it, 200000 does not.
        if (timerPause > 0 && timestamp() - timerPause >= 5 * 60_000) {
            toast("Deslogado por inatividade.")
            logout()
        }
        // Reset so an old pause time is never compared again.
        timerPause = 0
    }

    /**
     * Checks run in order. The WhatsApp callback does not return, so its request also reaches the
     * Bluetooth check and the scanner parse. The Bluetooth branch returns on both outcomes. Only
     * other requests reach IntentIntegrator, which yields null for codes that are not its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == CODE_CALLING_WHATSAPP){
            onWhatsappResponse?.invoke()
        }

        if (requestCode == BluetoothPrinter.REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                    "The user decided to deny bluetooth access",
                    Toast.LENGTH_LONG).show()
                return
            } else {
                Log.i("MainActivity", "User allowed bluetooth access!")
                return
            }
        }

        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.let {
            // A cancelled scan has null contents, so the callback is not invoked.
            it.contents?.let { txt ->
                onQrCodeResponse?.invoke(txt, "")
            }
        }
    }

    override fun onBackPressed() {
        // Closing the drawer does not consume the press; super.onBackPressed still runs and pops
        // the stack or reaches finish.
        find<DrawerLayout>(R.id.drawer_layout).run {
            if (isDrawerOpen(GravityCompat.START)) {
                closeDrawer(GravityCompat.START)
            }
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Returns true for the three handled items; anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }

            R.id.action_sair -> {
                logout()
            }

            R.id.action_sobre -> {
                startFragment(AboutFragment.getStartInstance())
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * tipo comes from the menu as "diario" or "por_periodo" and reaches the fragment under
     * "tipo_extrato", with "tipo_listagem" set to "extrato".
     */
    fun chamaExtrato(tipo: String) {
        ExtratoFragment.getStartInstance().also {
            val args = Bundle()
            args.putString("tipo_listagem", "extrato")
            args.putString("tipo_extrato", tipo)
            it.setArguments(args)

            pushFragment(it)
        }
    }

    fun chamaExtratoBonus() {
        ExtratoFragment.getStartInstance().also {
            val args = Bundle()
            args.putString("tipo_listagem", "bonus")
            it.setArguments(args)

            pushFragment(it)
        }
    }

    fun chamaExtratoFita() {
        ExtratoFragment.getStartInstance().also {
            val args = Bundle()
            args.putString("tipo_listagem", "fita")
            it.setArguments(args)

            pushFragment(it)
        }
    }

    /**
     * Stamps the bet date with the current time before opening the game list.
     */
    fun chamaJogo() {
        dataAposta = Date()

        JogoListagensFragment.getStartInstance().also {

            pushFragment(it)
        }
    }

    /**
     * Acts only on an empty cart. It loads the cached cart, and if that holds exactly one ticket,
     * opens the game list with it and removes it from the cart, so the ticket moves into the
     * editor. With zero or several cached tickets nothing opens, and any loaded tickets stay in
     * the cart.
     */
    fun repetirCarrinho() {
        //Tenta dar um get no cache do carrinho:
        if(apostaUnica.size < 1){
            CacheShopCartHelper.getCache(this, apostaUnica)
            //Verificar se existe uma lista lá:
            if(apostaUnica.size == 1){

                JogoListagensFragment.getStartInstance().also {
                    it.bilhete = apostaUnica.bilhetes.get(0)
                    pushFragment(it)
                }

                apostaUnica.removeBilhete(apostaUnica.bilhetes.get(0))
            }
        }
    }

    /**
     * Plays the click sound; the default argument lets code call it without a view, as
     * onNavigationItemClick does.
     */
    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(this)
    }

    /**
     * jogoId comes from ItemMenu.id. INICIO uses startFragment, which clears earlier entries,
     * while most other choices push on top. A stored function whose id matches no branch shows the
     * alert.
     */
    private fun onNavigationItemClick(jogoId: Int) {
        globalOnClick()
        when {
            jogoId == NavigationItem.INICIO -> {
                startFragment(JogosFragment.startInstance)
            }
            jogoId == NavigationItem.JOGAR -> {
                chamaJogo()
            }
            jogoId == NavigationItem.PAGAMENTO_PREMIOS -> {
                pushFragment(PagamentoFragment.getStartInstance())
            }
            jogoId == NavigationItem.RESUMO_DIA -> {
                pushFragment(ResumoFragment.startInstance)
            }
            jogoId == NavigationItem.EXTRATO -> {
                chamaExtrato("diario")
            }
            jogoId == NavigationItem.EXTRATO_POR_PERIODO -> {
                chamaExtrato("por_periodo")
            }
            jogoId == NavigationItem.EXTRATO_FITA_PRECAIXA -> {
                chamaExtratoFita()
            }
            jogoId == NavigationItem.EXTRATO_BONUS -> {
                chamaExtratoBonus()
            }
            jogoId == NavigationItem.RESULTADOS -> {
                pushFragment(ResultadosFragment.getStartInstance())
            }
            jogoId == NavigationItem.PRE_ACERTO -> {
                pushFragment(PreAcertoFragment.startInstance)
            }
            jogoId == NavigationItem.BUSCA_BILHETE -> {
                pushFragment(BuscaBilheteFragment.getStartInstance())
            }
            jogoId == NavigationItem.BUSCA_PRE_BILHETE -> {
                pushFragment(BuscaPreBilheteFragment.getStartInstance())
            }
            jogoId == NavigationItem.REPETIR_CARRINHO -> {
                repetirCarrinho()
            }
            jogoId == NavigationItem.VENDER_CREDITO -> {
                pushFragment(VendaCreditoFragment.getStartInstance())
            }
            jogoId == NavigationItem.SAIR -> {
                logout()
            }
            else -> {
                showAlert("Alerta", "Erro na carga de dados?")
            }
        }
    }

    fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, id ->
                    dialog.dismiss()
                }
                .show()
    }

    override fun finish() {
        // Logging out finishes at once; otherwise super.finish runs only from the dialog's OK
        // button, and cancelling keeps the activity open.
        if (!logging_out) {
            android.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Saindo do app")
                    .setMessage("Tem certeza que deseja fechar a aplicação?")
                    .setPositiveButton(android.R.string.ok) { dialog, id ->
                        dialog.dismiss()
                        super.finish()
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()
        } else super.finish()
    }

    /**
     * Starts the login screen, then closes this one through closeMainActivity, which sets
     * logging_out so finish skips the confirmation dialog.
     */
    fun logout() {
        AuthHelper.logout(this)

        startActivity(Intent(this, LoginActivity::class.java))
        closeMainActivity()
    }

    fun closeMainActivity() {
        logging_out = true

        val fm = this.supportFragmentManager
        // These pops are queued; the immediate pop by name below then removes the named entries at
        // once before finish.
        for (i in 0 until fm.backStackEntryCount){
            fm?.popBackStack()
        }

        fm.popBackStackImmediate(FRAGMENT_STACK_KEY, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        this.finish()
    }

    fun setActionBarTitle(title: Int) {
        supportActionBar?.setTitle(title)
    }

    /**
     * First pops every FRAGMENT_STACK_KEY entry, so after the commit the stack holds just this
     * fragment. With Resultados and Extrato pushed, starting About leaves only About, and back
     * returns to the first screen.
     */
    fun startFragment(fragment: Fragment) {
        _fab.hide()

        supportFragmentManager.apply {
            popBackStackImmediate(FRAGMENT_STACK_KEY, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            beginTransaction().run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                replace(R.id.content, fragment)
                addToBackStack(FRAGMENT_STACK_KEY)
                commit()
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    /**
     * Unlike startFragment, nothing is popped, so each call adds one more back entry.
     */
    fun pushFragment(fragment: Fragment) {
        _fab.hide()

        supportFragmentManager.apply {
            beginTransaction().run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                replace(R.id.content, fragment)
                addToBackStack(FRAGMENT_STACK_KEY)
                commit()
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    fun backFragmentStack() {
        _fab.hide()
        supportFragmentManager.apply {
            // A null name with the inclusive flag schedules removal of every back stack entry; the
            // pop is asynchronous.
            popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // Brings back the hamburger icon in the toolbar.
        toggle.isDrawerIndicatorEnabled = true
    }

    /**
     * Replaces the region.terminal label with terminal id and the next game number. The stored
     * count plus one is padded to four digits: 41 becomes "0042", a missing key becomes "0001",
     * and 12345 stays unpadded as "12346". The count is only read here, never written.
     */
    fun mostraToolbar(){
        val prefs = this.getSharedPreferences("NR_JOGO", Context.MODE_PRIVATE)
        val NR_JOGO_KEY = "NR_JOGO_KEY"

        val prefsNrJogo = prefs.getInt(NR_JOGO_KEY, 0)

        var nrJogoTmp = (prefsNrJogo + 1).toString()
        nrJogoTmp = nrJogoTmp.padStart(4, '0')

        findViewById<TextView>(R.id.tv_toolbar_terminal_id).text = "${(application as RevendaApplication).defaultApi.auth?.id}."+"$nrJogoTmp"
    }

}
