/*
 * Robolectric tests that drive MainActivity as a user would. They choose a lottery, modality and
 * prize, enter palpites on the keypad or the grid, then check the cart counters and the stored
 * ApostaUnico. They also cover editing, deleting, repeating into other lotteries, reopening the
 * activity and refusals at the limits. Every test calls loginToMain. The helpers search only the
 * fragment in R.id.content, matching shown TextViews by exact text and climbing to a clickable or
 * identified ancestor, so tests refer to labels rather than view ids where they can.
 */
package com.app.revenda

import android.app.Dialog
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoGridFragment
import com.app.revenda.ui.jogos.jogoteclado.JogoTecladoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.utils.extensions.asString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BetTest {
    /**
     * The fragment now in R.id.content, or null when there is none. The screen helpers read from
     * it, so views of fragments underneath are never matched. The cart counters sit outside it and
     * are read from the activity.
     */
    private val MainActivity.top: Fragment? get() = supportFragmentManager.findFragmentById(R.id.content)

    /**
     * Collects every TextView under a view, depth first in child order; buttons count because they
     * are TextViews. Other leaf views contribute nothing.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Taps the shown view with [text] on the current screen (the content fragment), or the row that holds it. */
    private fun MainActivity.tap(text: String) {
        // A lambda rather than a value, so each call searches the tree as it is after idling. It
        // matches exact text and only shown views, skipping hidden copies such as bets inside a
        // collapsed ticket.
        val find = { top?.view?.texts()?.firstOrNull { it.text.toString() == text && it.isShown } }
        idleUntil { find() != null }
        // Climbs from the matched TextView through its parents to the first view with a click
        // listener, which may be the TextView itself, and clicks it. If nothing matched, the null
        // seed gives an empty sequence, and first() throws NoSuchElementException and fails the
        // test. It also throws when no ancestor is clickable.
        generateSequence<View>(find()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idleUntil { true }
    }

    /**
     * Clicks a view by id inside the top fragment; the !! fails the test if no fragment or view is
     * there.
     */
    private fun MainActivity.tapId(id: Int) { top!!.view!!.findViewById<View>(id).performClick(); idleUntil { true } }
    /**
     * Each character maps to the id named btn_<char>, so "12" clicks btn_1 then btn_2. A character
     * with no such id makes getIdentifier return 0, and the click then fails.
     */
    private fun MainActivity.keys(digits: String) = digits.forEach { tapId(resources.getIdentifier("btn_$it", "id", packageName)) }
    private fun MainActivity.text(id: Int) = top!!.view!!.findViewById<TextView>(id).text.toString()
    /**
     * Ticket count and total from the activity's cart buttons, such as "1" to "4.00".
     */
    private fun MainActivity.cart() = findViewById<TextView>(R.id.bt_shop_cart).text.toString() to findViewById<TextView>(R.id.bt_shop_cart_value).text.toString()
    /** The buttons of the choosing screen's current level. */
    private fun MainActivity.listed() = top!!.view!!.findViewById<LinearLayout>(R.id.ll_listagem).texts().map { it.text.toString() }
    /**
     * Message text of the most recent dialog. It fails if no dialog has been shown in this test.
     */
    private fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** From the home screen: JOGAR, lottery, modality, prize, JOGAR: the keypad. */
    private fun MainActivity.toKeypad(lottery: String = "FEDERAL NOITE", modality: String = "MILHAR", prize: String = "1º Premio") {
        // Each tap waits for its label to appear, so the order must follow the screens: lottery,
        // then modality, then prize.
        tap("JOGAR"); tap(lottery); tap(modality); tap(prize); tap("JOGAR")
        idleUntil { top is JogoTecladoFragment }
    }

    /** Keypad: numbers, PAGAR, value, then the floating button that finishes the bet. */
    private fun MainActivity.keypadBet(numbers: List<String>, value: String) {
        // keypadBetGoesToCart shows the value typed after bt_pagar_aposta reaching the cart total.
        // An empty list skips straight to the value, as limitsAreRefusedAndTheKeypadStays does.
        numbers.forEach { keys(it) }
        tapId(R.id.bt_pagar_aposta)
        keys(value)
        fab.performClick(); idleUntil { true }
    }

    /**
     * Keypad path. Typing 1234 makes one palpite; bt_random adds a second (Qtd 2) and bt_backspace
     * removes it (Qtd 1). Then 5678 at value 2 gives 2 numbers × 2.00 = 4.00 in one ticket,
     * holding both numbers in typing order, and the screen returns to the choosing list.
     */
    @Test
    fun keypadBetGoesToCart() {
        val main = loginToMain()
        main.tap("JOGAR")
        // The date field starts at today, in dd/MM/yyyy.
        assertEquals(Date().asString("dd/MM/yyyy"), main.text(R.id.ed_loteria_data))
        assertEquals(listOf("FEDERAL NOITE", "LOTO NOITE", "LOTINHA"), main.listed()) // MATINAL closed at 00:01
        main.tap("FEDERAL NOITE")
        assertEquals(listOf("MILHAR", "CENTENA"), main.listed())
        // VOLTAR goes back one level and offers the same lottery list again.
        main.tap("VOLTAR")
        assertEquals(listOf("FEDERAL NOITE", "LOTO NOITE", "LOTINHA"), main.listed())
        main.tap("FEDERAL NOITE"); main.tap("MILHAR")
        assertEquals(listOf("1º Premio", "1ºao5º Premio"), main.listed())
        main.tap("1º Premio"); main.tap("JOGAR")
        idleUntil { main.top is JogoTecladoFragment }
        // The keypad header shows the chosen modality and prize.
        assertEquals("MILHAR - 1º", main.text(R.id.tv_premios))
        main.keys("1234")
        main.tapId(R.id.bt_random)
        assertEquals("Qtd : 2", main.text(R.id.tv_qtd_palpites))
        main.tapId(R.id.bt_backspace)
        assertEquals("Qtd : 1", main.text(R.id.tv_qtd_palpites))
        main.keypadBet(listOf("5678"), "2")
        assertEquals("Palpite adicionado!", ShadowToast.getTextOfLatestToast())
        assertEquals("1" to "4.00", main.cart())
        val palpite = main.apostaUnica.bilhetes.single().palpites.single()
        assertEquals(listOf("1234", "5678"), palpite.numeros)
        assertTrue(main.top is JogoListagensFragment)
    }

    /**
     * Grid path for LOTINHA. Choosing 6 sets the quantity, and adding with only 5 numbers is
     * refused with a 6-dezenas message. bt_backspace empties the whole selection, unlike the
     * keypad where it removes one palpite, and bt_random fills all 6. Value 5 makes 5.00, not
     * multiplied by the numbers. The stored palpite holds its numbers joined by "-" and the prize
     * list [6].
     */
    @Test
    fun gridBetGoesToCartWithItsPrize() {
        val main = loginToMain()
        main.tap("JOGAR"); main.tap("LOTINHA") // its single modality is picked by itself
        idleUntil { main.top is JogoGridFragment }
        main.tap("6")
        assertEquals("Qtde: 0/6", main.text(R.id.tv_qtd_palpites))
        listOf("03", "07", "12", "15", "20").forEach { main.tap(it) }
        main.tapId(R.id.bt_pagar_aposta); main.tapId(R.id.bt_add_palpite) // fewer numbers than the quantity
        assertEquals("Numero de dezenas e quantidade selecionada nao confere. Faça um jogo com 6 dezenas", dialogMessage())
        main.tapId(R.id.bt_pagar_aposta)
        listOf("25", "24").forEach { main.tap(it) }
        assertEquals("Qtde: 6/6", main.text(R.id.tv_qtd_palpites))
        main.tapId(R.id.bt_backspace)
        assertEquals("Qtde: 0/6", main.text(R.id.tv_qtd_palpites))
        main.tapId(R.id.bt_random)
        assertEquals("Qtde: 6/6", main.text(R.id.tv_qtd_palpites))
        main.tapId(R.id.bt_pagar_aposta)
        main.keys("5")
        main.tapId(R.id.bt_add_palpite)
        assertEquals("Palpite adicionado!", ShadowToast.getTextOfLatestToast())
        assertEquals("1" to "5.00", main.cart())
        val palpite = main.apostaUnica.bilhetes.single().palpites.single()
        assertEquals(listOf(6), palpite.premiosEnvio.map { it.premio })
        assertEquals(6, palpite.numeros.single().split("-").size)
        // editing it: the grid with its quantity, numbers and value; saving replaces it
        main.findViewById<View>(R.id.bt_shop_cart).performClick(); idleUntil { main.top is ShopCartFragment }
        main.tap("LOTINHA"); main.tap(palpite.numeros.single())
        idleUntil { main.top is JogoGridFragment }
        assertEquals("Qtde: 6/6" to "5.0", main.text(R.id.tv_qtd_palpites) to main.text(R.id.ed_palpite))
        main.tapId(R.id.bt_pagar_aposta); repeat(3) { main.tapId(R.id.bt_backspace) }; main.keys("8")
        main.tapId(R.id.bt_add_palpite)
        assertEquals("1" to "8.00", main.cart())
        assertEquals(palpite.numeros to listOf(6), main.apostaUnica.bilhetes.single().palpites.single().let { it.numeros to it.premiosEnvio.map { p -> p.premio } })
    }

    /**
     * Climbs from the first shown TextView with this text to the ancestor whose id is rowId, such
     * as a bet row or a ticket row, to reach that row's own buttons. It throws if either is
     * missing.
     */
    private fun MainActivity.rowOf(text: String, rowId: Int): View =
        generateSequence<View>(top!!.view!!.texts().first { it.text.toString() == text && it.isShown }) { it.parent as? View }.first { it.id == rowId }
    private fun MainActivity.cartRows() = top!!.view!!.findViewById<ViewGroup>(R.id.rv_bets)
    /**
     * Header and footer ticket count and total, in that order; the tests expect both pairs to
     * agree.
     */
    private fun MainActivity.heads() = listOf(R.id.tv_head_qtd, R.id.tv_head_valor_total, R.id.tv_footer_qtd, R.id.tv_footer_valor_total).map { text(it) }

    /**
     * Cart arithmetic. FEDERAL NOITE MILHAR 1234 and 5678 at 3 is 6.00, LOTO NOITE QUINA at 2 is
     * 2.00, and FEDERAL NOITE CENTENA 521 at 1 is 1.00. The total is 9.00 over 2 tickets, since
     * both FEDERAL NOITE bets share one ticket. Editing the first bet to Dividir 8 gives 8 + 2 + 1
     * = 11.00. Deleting 521 leaves 10.00, deleting the FEDERAL NOITE ticket leaves 1 ticket at
     * 2.00, and deleting LOTO NOITE leaves 0.
     */
    @Test
    fun cartEditsDeletesAndClears() {
        val main = loginToMain()
        main.toKeypad(); main.keypadBet(listOf("1234", "5678"), "3")
        main.tap("VOLTAR"); main.tap("LOTO NOITE"); main.tap("QUINA")
        listOf("01", "02", "03", "04", "05").forEach { main.tap(it) }
        main.tapId(R.id.bt_pagar_aposta); main.keys("2"); main.tapId(R.id.bt_add_palpite)
        main.tap("FEDERAL NOITE"); main.tap("CENTENA"); main.tap("1ºao5º Premio"); main.tap("JOGAR")
        main.keypadBet(listOf("521"), "1")
        assertEquals("2" to "9.00", main.cart())
        main.findViewById<View>(R.id.bt_shop_cart).performClick()
        idleUntil { main.top is ShopCartFragment }
        assertEquals(listOf("2", "9.00", "2", "9.00"), main.heads())
        // the first ticket shows its bets expanded, the other one is collapsed until its header is tapped
        main.tap("FEDERAL NOITE")
        // editing a bet: the keypad with its numbers, value and operation; saving replaces it
        main.tap("1234 - 5678")
        idleUntil { main.top is JogoTecladoFragment }
        assertEquals("Qtd : 2", main.text(R.id.tv_qtd_palpites))
        assertEquals("3.0", main.text(R.id.ed_palpite))
        main.tap("DIVIDIR"); repeat(3) { main.tapId(R.id.bt_backspace) }
        main.keys("600"); main.fab.performClick(); idleUntil { true } // refused: the bet stays as it was
        // The refused value leaves the cart at 2 tickets and 9.00, so a failed edit does not touch
        // the stored bet.
        assertEquals("Valor máximo permitido para essa modalidade é 500.0." to ("2" to "9.00"), dialogMessage() to main.cart())
        repeat(3) { main.tapId(R.id.bt_backspace) }
        main.keys("8"); main.fab.performClick(); idleUntil { true }
        assertEquals("2" to "11.00", main.cart())
        main.findViewById<View>(R.id.bt_shop_cart).performClick(); idleUntil { main.top is ShopCartFragment }
        main.tap("FEDERAL NOITE"); main.tap("1234 - 5678")
        idleUntil { main.top is JogoTecladoFragment }
        // Reopening the edited bet shows the saved value and restores Dividir as the operation.
        assertEquals("8.0" to CreditoOperacao.Dividir, main.text(R.id.ed_palpite) to (main.top as JogoTecladoFragment).operador)
        main.onBackPressed(); idleUntil { main.top is ShopCartFragment }
        // deleting a bet, then a ticket
        main.tap("FEDERAL NOITE"); main.rowOf("521", R.id.ll_itemBilhete).findViewById<View>(R.id.bt_palpite_deletar).performClick()
        assertEquals(listOf("2", "10.00", "2", "10.00"), main.heads())
        main.tap("FEDERAL NOITE") // collapses it
        // deleting the first ticket, then the one that followed it
        main.rowOf("FEDERAL NOITE", R.id.content_main).findViewById<View>(R.id.bt_delete_bilhete).performClick()
        assertEquals(listOf("1", "2.00", "1", "2.00"), main.heads())
        main.rowOf("LOTO NOITE", R.id.content_main).findViewById<View>(R.id.bt_delete_bilhete).performClick()
        assertEquals(listOf("0", "0.00", "0", "0.00"), main.heads())
    }

    /** The dates of the cart's ticket rows, top to bottom. */
    private fun MainActivity.rowDates() = cartRows().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        .filter { it.isShown }.sortedBy { it.y }.map { it.findViewById<TextView>(R.id.tv_lottery_date).text.toString() }

    /**
     * Three tickets are added directly with "1$it/01/2030", which gives 11/01/2030, 12/01/2030 and
     * 13/01/2030. After each delete, the shown rows must list the remaining dates in order without
     * repeats, and ApostaUnico must agree.
     */
    @Test
    fun cartListFollowsDeletedTickets() {
        val main = loginToMain()
        main.toKeypad()
        val palpite = com.app.revenda.data.models.ApostaUnico.PalpiteUnico(1.0, main.premioSelected, main.modalidadeSelected.produto!!, main.modalidadeSelected, 1, listOf("1111"), CreditoOperacao.Multiplicar)
        (1..3).forEach { main.apostaUnica.addPalpite(palpite.produto, "M", "1$it/01/2030", listOf(main.loteriaSelected), palpite) }
        main.findViewById<View>(R.id.bt_shop_cart).performClick(); idleUntil { main.top is ShopCartFragment }
        // Runs the main looper's tasks due within the next two seconds of its clock, so delayed
        // work posted after a delete has run before the rows are read.
        val settle = { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) }
        // deleting the first ticket: the rows that fit the screen show the other two in order, each once
        main.rowOf("11/01/2030", R.id.content_main).findViewById<View>(R.id.bt_delete_bilhete).performClick(); settle()
        // take() allows for fewer rows fitting the screen than tickets remain, while still
        // requiring the right order.
        assertEquals(listOf("12/01/2030", "13/01/2030").take(main.rowDates().size), main.rowDates())
        assertEquals("12/01/2030", main.rowDates().first())
        main.rowOf("12/01/2030", R.id.content_main).findViewById<View>(R.id.bt_delete_bilhete).performClick(); settle()
        assertEquals(listOf("13/01/2030"), main.rowDates())
        assertEquals(listOf("13/01/2030"), main.apostaUnica.bilhetes.map { it.dataApostaAgendamento })
    }

    /** The date field's picker, a day picked, OK. */
    private fun MainActivity.pickDate(daysAhead: Int) {
        // Opens the picker by tapping the date field and finds it in the activity's
        // fragmentManager under the tag "JogoPadraoFragment". It then selects the day daysAhead
        // from now and fires the date listener as OK would.
        tapId(R.id.ed_loteria_data)
        val picker = fragmentManager.findFragmentByTag("JogoPadraoFragment") as com.wdullaer.materialdatetimepicker.date.DatePickerDialog
        val day = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, daysAhead) }
        picker.onDayOfMonthSelected(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
        picker.notifyOnDateListener(); idleUntil { true }
    }

    /**
     * The first activity's bet of 2.00 is written under SHOP_CART before a second MainActivity is
     * built, and the second one shows it. Repeating the whole ticket into FEDERAL NOITE and
     * MATINAL tomorrow adds 2 tickets: 3 at 6.00. Repeating one bet into MATINAL two days ahead
     * adds 1 more: 4 at 8.00. LIMPAR then asks for confirmation, and accepting empties the cart
     * and leaves the cart screen.
     */
    @Test
    fun cartSurvivesReopeningAndRepeatsIntoOtherLotteries() {
        val first = loginToMain()
        first.toKeypad(); first.keypadBet(listOf("1234"), "2")
        val prefs = first.getSharedPreferences("SHOP_CART_KEY", 0)
        // Waits until the cart is stored, so the second activity has something to read back.
        idleUntil { prefs.getString("SHOP_CART", "")!!.isNotEmpty() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("1" to "2.00", main.cart())
        main.findViewById<View>(R.id.bt_shop_cart).performClick(); idleUntil { main.top is ShopCartFragment }
        main.rowOf("FEDERAL NOITE", R.id.content_main).findViewById<View>(R.id.bt_repetir_bilhete).performClick(); idleUntil { main.top is JogoListagensFragment }
        assertEquals(emptyList<String>(), main.listed()) // not the same lottery on the same day; MATINAL closed
        main.pickDate(1)
        assertEquals(listOf("FEDERAL NOITE", "MATINAL"), main.listed())
        main.tap("FEDERAL NOITE"); main.tap("MATINAL"); main.tap("JOGAR")
        idleUntil { main.top is ShopCartFragment }
        assertEquals(listOf("3", "6.00", "3", "6.00"), main.heads())
        // a single bet into another lottery: a ticket of its own there
        main.rowOf("1234", R.id.ll_itemBilhete).findViewById<View>(R.id.bt_palpite_repetir).performClick(); idleUntil { main.top is JogoListagensFragment }
        main.pickDate(2); main.tap("MATINAL"); main.tap("JOGAR")
        idleUntil { main.top is ShopCartFragment }
        assertEquals(listOf("4", "8.00", "4", "8.00"), main.heads())
        main.tap("LIMPAR")
        assertEquals("Tem certeza que deseja limpar o carrinho?", dialogMessage())
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick(); idleUntil { true }
        assertEquals("0" to "0.00", main.cart())
        assertTrue(main.top !is ShopCartFragment)
    }

    @Test
    fun repeatCartRestoresTheLastTicketUnderRP15() {
        // RP15 applies only during login. The finally restores RP08 even if login throws, so later
        // tests do not run under RP15.
        TestApp.backend.setSetting("CONFIG", "ID_PROGRAMA", "RP15")
        val main = try { loginToMain() } finally { TestApp.backend.setSetting("CONFIG", "ID_PROGRAMA", "RP08") }
        main.tap("JOGAR"); main.tap("LOTINHA")
        idleUntil { main.top is JogoGridFragment }
        main.tap("6"); main.tapId(R.id.bt_random); main.tapId(R.id.bt_pagar_aposta); main.keys("5"); main.tapId(R.id.bt_add_palpite)
        val prefs = main.getSharedPreferences("SHOP_CART_KEY", 0)
        idleUntil { prefs.getString("SHOP_CART", "")!!.isNotEmpty() }
        // a long terminal id keeps the 3.6 widths that the ticket's QR code is read back by
        assertTrue(main.apostaUnica.gerarIDBilheteUnico("R012", "1042331").startsWith("R01.104233."))
        // Saved before clearing, so the repeated cart can be compared with the original count,
        // total and numbers.
        val before = main.cart() to main.apostaUnica.bilhetes.single().palpites.single().numeros
        main.apostaUnica.clearApostas(); idleUntil { true } // as a finished sale leaves it
        assertEquals("0" to "0.00", main.cart()) // under RP15 the emptied cart keeps its cache
        main.onBackPressed(); idleUntil { main.top is com.app.revenda.ui.jogos.JogosFragment }
        main.tap("REPETIR CARRINHO")
        idleUntil { main.top is JogoListagensFragment }
        assertEquals(emptyList<String>(), main.listed()) // not LOTINHA again today, and no other lottery offers its modality
        assertEquals(0, main.apostaUnica.size)
        main.pickDate(1); main.tap("LOTINHA"); main.tap("JOGAR")
        idleUntil { main.top is ShopCartFragment }
        // Repeating restores the same count, total and numbers into one LOTINHA ticket on the
        // picked day.
        assertEquals(before, main.cart() to main.apostaUnica.bilhetes.single().palpites.single().numeros)
        assertEquals("LOTINHA", main.apostaUnica.bilhetes.single().dsLoteria)
    }

    /**
     * Refusal order on the keypad. No palpites is refused after the SEGUIDAS question is declined.
     * 150 exceeds the per-palpite limit of 100.0, and 600 exceeds the modality maximum of 500.0.
     * Nothing is added after any of these refusals. Then 10 tickets dated 10/01/2030 to 19/01/2030
     * ("1$it" with it from 0 to 9) fill the cart, and one more bet is refused. The size stays 10
     * and the keypad stays on screen.
     */
    @Test
    fun limitsAreRefusedAndTheKeypadStays() {
        val main = loginToMain()
        main.toKeypad()
        main.keypadBet(emptyList(), "5")
        assertEquals("\"SIM\" para confirmar, \"NÃO\" para prosseguir", dialogMessage()) // SEGUIDAS? offered for an even count of milhares
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick(); idleUntil { true }
        assertEquals("Aposta sem palpites! Favor inserir palpites!", dialogMessage())
        repeat(2) { main.tapId(R.id.bt_backspace) }
        main.keypadBet(listOf("1234"), "150")
        assertEquals("Valor por palpite excede o permitido 100.0", dialogMessage())
        repeat(3) { main.tapId(R.id.bt_backspace) }
        main.keys("600"); main.fab.performClick(); idleUntil { true }
        assertEquals("Valor máximo permitido para essa modalidade é 500.0.", dialogMessage())
        assertEquals(0, main.apostaUnica.size)
        // a cart of QT_IT_CAR (10) tickets takes no more
        val bet = main.apostaUnica
        val palpite = com.app.revenda.data.models.ApostaUnico.PalpiteUnico(1.0, main.premioSelected, main.modalidadeSelected.produto!!, main.modalidadeSelected, 1, listOf("1111"), CreditoOperacao.Multiplicar)
        (0 until 10).forEach { bet.addPalpite(palpite.produto, "M", "1$it/01/2030", listOf(main.loteriaSelected), palpite) }
        repeat(3) { main.tapId(R.id.bt_backspace) }
        main.keys("1"); main.fab.performClick(); idleUntil { true }
        assertEquals("Máximo de bilhetes atingido 10.", dialogMessage())
        assertEquals(10, bet.size)
        assertTrue(main.top is JogoTecladoFragment)
    }
}
