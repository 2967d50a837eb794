/*
 * Tests ticket search, pre-ticket search and prize payment under Robolectric, using tickets sold
 * straight through the app's API. The sell helper fixes the backend clock to 10:00 on today's
 * date, builds a milhar bet, sends it and returns the ticket's number, draw day and QR text for
 * later searches. Screens are opened through the side drawer and then filled, tapped or fed a
 * scanned result, and assertions wait on toasts or on views. Tests that move the backend clock
 * forward rely on the @After method to put the system clock back.
 */
package com.app.revenda

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.main.NavigationAdapter
import com.app.revenda.ui.pagamento_premios.CustomScannerActivity
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.parseArmyLongDate
import com.google.zxing.client.android.Intents
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchPaymentTest {
    /**
     * Zone for today's date and for the fixed backend clock.
     */
    private val zone = ZoneId.of("America/Sao_Paulo")
    private val today = LocalDate.now(zone)
    /**
     * The logged-in terminal's id as text, typed into search forms.
     */
    private val terminal = TestApp.terminal["ID"].toString()

    /** A sold ticket as the printed one shows it: number, draw day (dd/MM/yyyy) and QR text. */
    class Sold(val nrJogo: String, val day: String, val qr: String)

    /**
     * Puts the backend back on the system clock after any test that fixed it through at.
     */
    @After
    fun systemClock() { TestApp.backend.clock = Clock.system(zone) }

    /**
     * Fixes the backend clock at 10:00 on the given day in the São Paulo zone.
     */
    private fun at(day: LocalDate) { TestApp.backend.clock = Clock.fixed(day.atTime(LocalTime.of(10, 0)).atZone(zone).toInstant(), zone) }

    /** Sells a milhar on the 1st prize for R$ 1,00 on FEDERAL NOITE today, as ShopCartPresenter.apostar sends it. */
    private fun sell(main: MainActivity, number: String): Sold {
        at(today)
        val produto = Realm.getDefaultInstance().use { r -> r.where(ProdutoNovoRealm::class.java).findAll().map { it.toObject()!! } }.first { it.idProduto == 1 }
        // The bet is built apart from the app's cart, which stays empty.
        val aposta = ApostaUnico(null, null, null)
        val palpite = ApostaUnico.PalpiteUnico(1.0, listOf(PremioNovo(1)), produto, produto.getModalidade("M")!!, palpites = listOf(number))
        // ISO yyyy-MM-dd split on "-" and reversed gives dd/MM/yyyy, the date form addPalpite
        // takes.
        aposta.addPalpite(produto, "M", today.toString().split("-").reversed().joinToString("/"), produto.loterias!!.filter { it.idLoteria == 11 }, palpite)
        aposta.gerarIDBilheteUnico(main.idRegiao, main.idTerminal)
        var res: ApiResult<RespostaUnico>? = null
        (main.application as RevendaApplication).defaultApi.sendEvent(RevendaAPIEvent.apostar, aposta, RespostaUnico::class.java) { res = it }
        idleUntil { res != null }
        // One lottery gives exactly one ticket; single throws otherwise.
        val b = res!!.data!!.bilhetes!!.single()
        // Padded to five digits, as typed into the forms; 42 becomes "00042".
        val nr = b.nrJogo.toString().padStart(5, '0')
        val draw = parseArmyLongDate(b.dtConcurso)!!
        // Same key layout as the printed QR: the second dot-separated field of the ticket id, the
        // five-digit number, the draw as ddMMyyyyHHmm, then "001".
        return Sold(nr, draw.asString("dd/MM/yyyy"), aposta.idBilheteUnico.split(".")[1] + nr + draw.asString("ddMMyyyyHHmm") + "001")
    }

    /** Opens a side-menu entry as a tap on the drawer list does. */
    private fun open(main: MainActivity, id: Int): View {
        val list = main.findViewById<ListView>(R.id.left_drawer)
        val items = ((list.adapter as HeaderViewListAdapter).wrappedAdapter as NavigationAdapter).items
        // Position is the item's index plus one, to step past the list's header.
        list.performItemClick(null, items.indexOfFirst { it.id == id } + 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The opened screen's view comes from the fragment in the content container.
        return main.supportFragmentManager.findFragmentById(R.id.content)!!.view!!
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString().replace('\u00a0', ' ')
    /**
     * Waits until the latest toast has exactly this text.
     */
    private fun toastIs(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Taps the QR button, checks the scanner started and returns [text] as zxing's scanner does. */
    private fun scan(main: MainActivity, screen: View, button: Int, text: String) {
        screen.click(button)
        // The QR button must have started the scanner for a result.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CustomScannerActivity::class.java.name, started.intent.component?.className)
        // Hands back RESULT_OK with the text under zxing's scan result key, as the scanner would.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
    }

    /**
     * Cast fails if the content screen is not the listing.
     */
    private fun listing(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content) as JogoListagensFragment

    @Test
    fun ticketSearchFindsSoldTicketToBetAgain() {
        val main = loginToMain()
        val sold = sell(main, "4521")
        val search = open(main, NavigationItem.BUSCA_BILHETE)
        search.type(R.id.ed_terminal, terminal)
        // Date typed as digits only, ddMMyyyy followed by the hour 1200.
        search.type(R.id.ed_data, sold.day.replace("/", "") + "1200")
        // A game number that was not sold, so the search reports none found.
        search.type(R.id.ed_nr_jogo, "99999")
        search.click(R.id.bt_buscar)
        toastIs("Não achou o bilhete informado!!")

        search.type(R.id.ed_nr_jogo, sold.nrJogo)
        search.click(R.id.bt_buscar)
        toastIs("Bilhete recuperado!")
        val listing = listing(main)
        // The found ticket carries the sold number.
        assertEquals(listOf("4521"), listing.buscaBilhete!!.bilhetes.single().palpites)
        // Bet it again on a chosen lottery: the cart gets the same bet.
        val lots = listing.view!!.findViewById<LinearLayout>(R.id.ll_listagem)
        (0 until lots.childCount).map { lots.getChildAt(it).findViewById<Button>(R.id.btn_item) }.first { it.text == "FEDERAL NOITE" }.performClick()
        listing.view!!.click(R.id.tv_jogar)
        shadowOf(Looper.getMainLooper()).idle()
        // Betting the found ticket again puts the same number in the cart.
        assertEquals(listOf("4521"), main.apostaUnica.bilhetes.single().palpites.single().numeros)
    }

    @Test
    fun ticketSearchByScannedQr() {
        val main = loginToMain()
        val sold = sell(main, "4521")
        val search = open(main, NavigationItem.BUSCA_BILHETE)
        // A QR code too short to hold a ticket key is a read error, and the next scan still searches.
        scan(main, search, R.id.bt_ler_qrcode_busca, "104233")
        toastIs("Erro de leitura...")
        scan(main, search, R.id.bt_ler_qrcode_busca, sold.qr)
        toastIs("Bilhete recuperado!")
        assertEquals(listOf("4521"), listing(main).buscaBilhete!!.bilhetes.single().palpites)
    }

    @Test
    fun preTicketSearch() {
        val main = loginToMain()
        val screen = open(main, NavigationItem.BUSCA_PRE_BILHETE)
        // An unknown code first, then codes the backend knows.
        screen.type(R.id.cod_pre_bilhete, "XX0000")
        screen.click(R.id.bt_buscar_pre)
        toastIs("Não achou o pré-bilhete informado!!")
        screen.type(R.id.cod_pre_bilhete, "PB1001")
        screen.click(R.id.bt_buscar_pre)
        toastIs("Pré-Bilhete recuperado!")
        // PB1001 holds two bets, modalities M and C in that order.
        assertEquals(listOf("M", "C"), listing(main).buscaBilhete!!.bilhetes.map { it.idModalidade })
        // Back to the search screen, which gets a new view: a second search still finds its pre-ticket.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val again = main.supportFragmentManager.findFragmentById(R.id.content)!!.view!!
        again.type(R.id.cod_pre_bilhete, "PB2002")
        again.click(R.id.bt_buscar_pre)
        // Waits until the listing screen has replaced the search and holds a result.
        idleUntil { (main.supportFragmentManager.findFragmentById(R.id.content) as? JogoListagensFragment)?.buscaBilhete != null }
        assertEquals(listOf("S"), listing(main).buscaBilhete!!.bilhetes.map { it.idModalidade })
    }

    @Test
    fun prizeCheckPaysPrintsAndThenSaysPaid() {
        val main = loginToMain()
        val sold = sell(main, "4521")
        // A second identical ticket, kept unpaid for the end of the test.
        val other = sell(main, "4521")
        // Moves the clock to the next day, after the draw.
        at(today.plusDays(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the printer choice settles
        val screen = open(main, NavigationItem.PAGAMENTO_PREMIOS)
        screen.type(R.id.ed_id_terminal, terminal)
        screen.type(R.id.ed_numero_jogo, sold.nrJogo)
        // The draw's day and 23:59 as typed digits.
        screen.type(R.id.ed_dt_aposta, sold.day.replace("/", "") + "2359")
        screen.click(R.id.bt_buscar)
        idleUntil { screen.findViewById<View>(R.id.wrapper_confirm).visibility == View.VISIBLE }
        assertEquals("R$ 4.000,00", screen.text(R.id.tv_valor_premio))
        assertEquals("Terminal: $terminal", screen.text(R.id.tv_info_terminal))
        // The client line shows the terminal padded to six digits.
        assertTrue(screen.text(R.id.tv_info_cliente).contains("terminal: ${terminal.padStart(6, '0')} de numero de jogo ${sold.nrJogo}"))
        assertTrue(screen.findViewById<Button>(R.id.bt_buscar).isEnabled)

        screen.click(R.id.bt_confirmar)
        var dialog: DialogFragment? = null
        // The dialog fragment is looked up by its "activity" tag on each pass until its dialog is
        // showing.
        idleUntil { dialog = main.supportFragmentManager.findFragmentByTag("activity") as DialogFragment?; dialog?.dialog?.isShowing == true }
        val dlg = dialog!!.dialog
        // Prize value read from the dialog's content view.
        assertEquals("R$ 4.000,00", dlg.findViewById<View>(android.R.id.content).text(R.id.tv_valor_premio))
        val printer = (main.application as TestApp).printer
        val before = printer.printed.size
        dlg.findViewById<ImageButton>(R.id.bt_print).performClick()
        // Printing the payment writes exactly one new file.
        idleUntil { printer.printed.size == before + 1 }
        dlg.findViewById<ImageButton>(R.id.bt_close).performClick()
        // Closing the dialog brings the form back.
        idleUntil { screen.findViewById<View>(R.id.wrapper_form).visibility == View.VISIBLE }
        assertTrue(screen.findViewById<Button>(R.id.bt_buscar).isEnabled)

        screen.click(R.id.bt_buscar)
        // Searching the paid ticket again shows the paid message and hides confirm and client
        // info.
        idleUntil { screen.text(R.id.tv_cabecalho) == "Esse bilherte já foi pago!!" }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.bt_confirmar).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tv_info_cliente).visibility)

        // Back to the form, an unpaid ticket asks again for the payment and names its client.
        screen.click(R.id.bt_cancelar)
        // Other fields keep their values; only the game number changes.
        screen.type(R.id.ed_numero_jogo, other.nrJogo)
        screen.click(R.id.bt_buscar)
        idleUntil { screen.text(R.id.tv_info_cliente).contains("de numero de jogo ${other.nrJogo}") }
        assertEquals("Confirma o pagamento do prêmio?", screen.text(R.id.tv_cabecalho))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_info_cliente).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bt_confirmar).visibility)
    }

    @Test
    fun prizeCheckByQrOfTicketWithoutPrizeAndPartlyTypedDate() {
        val main = loginToMain()
        // A number that wins no prize, so the search lands on the not-found form.
        val sold = sell(main, "1111")
        at(today.plusDays(1))
        val screen = open(main, NavigationItem.PAGAMENTO_PREMIOS)
        scan(main, screen, R.id.bt_ler_qrcode, sold.qr)
        idleUntil { screen.findViewById<View>(R.id.wrapper_form_nao_encontrado).visibility == View.VISIBLE }
        assertEquals("Bilhete não premiado", screen.text(R.id.msg_informacao))

        screen.click(R.id.bt_cancelar_nao_encontrado)
        screen.type(R.id.ed_id_terminal, terminal)
        screen.type(R.id.ed_numero_jogo, sold.nrJogo)
        // Four digits are too few for the date, which makes the key too short.
        screen.type(R.id.ed_dt_aposta, "1205")
        screen.click(R.id.bt_buscar)
        // The key is too short: the read error shows and the form stays usable to correct the date.
        toastIs("Erro de leitura...")
        // The button's text and enabled state are back after the error.
        assertEquals("Buscar", screen.text(R.id.bt_buscar))
        assertTrue(screen.findViewById<Button>(R.id.bt_buscar).isEnabled)
    }
}
