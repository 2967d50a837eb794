/*
 * Exercises the statement, results and day-summary screens of MainActivity. Each test logs in,
 * opens a screen from the drawer and may record sales straight through the app's API with sell. It
 * picks dates by calling the DatePickerDialog listener, taps buttons and reads the Impressao lines
 * from the ticket dialog that opens. Sales figures are checked as differences from a reading taken
 * before the sale, so data the backend already held does not matter. Cache tests rewrite stored
 * CacheDataRealm rows between two requests, so an answer served from the cache can be told from a
 * fresh one.
 */
package com.app.revenda

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.app.revenda.data.database.CacheDataRealm
import com.app.revenda.data.database.CacheType
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.data.models.RespostaUnico
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.ui.extrato.BilheteExtratoDialogFragment
import com.app.revenda.ui.extrato.ExtratoFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.resultados.ResultadosDialogFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateFrom
import com.app.revenda.utils.extensions.differenceInDays
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Issue 8: statements, results and the day summary, viewed and printed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatementTest {
    /**
     * Set in login before each test; every helper reads it.
     */
    private lateinit var main: MainActivity
    /**
     * Read through main on each use, so it is always this test's printer service.
     */
    private val printer get() = (main.application as TestApp).printer

    @Before
    fun login() {
        main = loginToMain()
        // Waiting two seconds of looper time lets the delayed printer setup finish before any test
        // prints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // a while later: the printer is found
    }

    /** Opens a screen through MainActivity's side menu, as a user taps its entry. */
    private inline fun <reified F : Fragment> open(id: Int): F {
        val list = main.findViewById<ListView>(R.id.left_drawer)
        // Starts at position 1, so an entry at position 0 is never matched; first throws if no
        // entry has id.
        val pos = (1 until list.adapter.count).first { (list.adapter.getItem(it) as? ItemMenu)?.id == id }
        // Remembered so that the wait below accepts only a fragment that replaces this one.
        val before = main.supportFragmentManager.findFragmentById(R.id.content)
        list.performItemClick(null, pos, 0)
        var f: F? = null
        // A fragment of another type casts to null, so the loop keeps idling until the wanted
        // screen has its view.
        idleUntil { f = main.supportFragmentManager.findFragmentById(R.id.content)?.takeIf { it !== before } as? F; f?.view != null }
        return f!!
    }

    /** Sells one aposta of Tradicional milhar tickets on FEDERAL NOITE today, one ticket per value, as ShopCartPresenter.apostar sends it. */
    private fun sell(vararg valores: Double): RespostaUnico {
        // use closes the Realm instance once the products are copied out with toObject; first
        // throws if product 1 is absent.
        val prod = Realm.getDefaultInstance().use { r -> r.where(ProdutoNovoRealm::class.java).findAll().map { it.toObject()!! } }.first { it.idProduto == 1 }
        val aposta = ApostaUnico(null, null, null)
        // Each value gets its own palpite, numbered from its index: values 2.0 and 5.0 give "1200"
        // and "1201".
        valores.forEachIndexed { i, v ->
            val palpite = ApostaUnico.PalpiteUnico(v, listOf(PremioNovo(1)), prod, prod.getModalidade("M")!!, palpites = listOf("12%02d".format(i)))
            // Sets the bet on today's date and on lottery 11 only, with no grouping by lottery.
            aposta.addPalpite(prod, "M", Date().asString("dd/MM/yyyy"), prod.loterias!!.filter { it.idLoteria == 11 }, palpite, agruparPorLoteria = false)
        }
        // The ticket ID is built from the terminal's region and ID in the catalogue.
        aposta.gerarIDBilheteUnico(TestApp.terminal["ID_REGIAO"].toString(), TestApp.terminal["ID"].toString())
        var res: ApiResult<RespostaUnico>? = null
        (main.application as RevendaApplication).defaultApi.sendEvent(RevendaAPIEvent.apostar, aposta, RespostaUnico::class.java) { res = it }
        // The reply comes through the callback, so the test idles until it has been set.
        idleUntil { res != null }
        // A null error means the backend accepted the sale; the data below is then read without a
        // null check.
        assertEquals(null, res!!.error)
        return res!!.data!!
    }

    /**
     * Moves back by calendar days, so the year rolls over as needed; day(0) is the current moment.
     */
    private fun day(back: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }

    /** Taps a date field and picks [date] in the DatePickerDialog it opens: the choice arrives through the picker's listener. */
    private fun choose(field: EditText, date: Calendar) {
        field.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The date picker lives in the framework fragment manager, not the support one; last takes
        // the newest.
        val picker = main.fragmentManager.fragments.filterIsInstance<DatePickerDialog>().last()
        // Calendar.MONTH counts from 0, which matches what the listener expects, so the fields are
        // passed unchanged.
        picker.onDateSetListener.onDateSet(picker, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        // Dismissed so that a later choose call finds only its own picker as the last one.
        picker.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps [button] and waits for the ticket dialog it opens; returns the lines it shows after checking it shows them as an image. */
    private fun <D : DialogFragment> tapForTicket(button: android.view.View, cls: Class<D>): Pair<D, List<String>> {
        // A snapshot of the fragments, so a dialog still open from an earlier tap is not taken for
        // the new one.
        val before = main.supportFragmentManager.fragments.toSet()
        button.performClick()
        var d: D? = null
        idleUntil { d = main.supportFragmentManager.fragments.filterIsInstance(cls).firstOrNull { it !in before }; d?.view != null }
        // The ticket must show as a rendered bitmap more than 200 pixels tall, not as an empty
        // image.
        assertTrue((d!!.view!!.findViewById<ImageView>(R.id.iv_bilhete).drawable as BitmapDrawable).bitmap.height > 200)
        // The results dialog stores its Impressao under "resposta"; the statement dialogs store it
        // under "extrato".
        val impressao = d!!.arguments!!.getSerializable(if (cls == ResultadosDialogFragment::class.java) "resposta" else "extrato") as Impressao
        return d!! to impressao.lines!!.mapNotNull { it.text }
    }

    /** Taps the dialog's print button; returns the page the printer stand-in printed. */
    private fun print(dialog: DialogFragment): android.graphics.Bitmap {
        val before = printer.printed.size
        dialog.view!!.findViewById<android.view.View>(R.id.bt_print).performClick()
        // Waits for the page count to grow, not for an exact total, so pages from earlier prints
        // do not matter.
        idleUntil { printer.printed.size > before }
        // Decodes the newest page file for size checks.
        return BitmapFactory.decodeFile(printer.printed.last().path)
    }

    /** Marks the cached copy of [type] so a ticket served from the cache is told apart from one the backend sent. */
    private fun markCache(type: Int) = Realm.getDefaultInstance().use { r ->
        r.executeTransaction { r.where(CacheDataRealm::class.java).equalTo("type", type).findAll().forEach { it.data = it.data.replace("\"Saldo atual:\"", "\"Saldo (cache):\"").replace("\"RESULTADOS\"", "\"RESULTADOS (cache)\"") } }
    }

    /**
     * Throws if the newest dialog is not a support AlertDialog or has no message view.
     */
    private fun alertMessage() = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Count and cents of a statement's row of [date]: "dd/MM/yyyy  qtd  R$ valor". */
    private fun row(lines: List<String>, date: Calendar) = lines.firstNotNullOf { Regex("^${date.time.asString("dd/MM/yyyy")}\\s+(\\d+)\\s+R\\$(.*)").find(it) }
        .groupValues.let { it[1].toInt() to it[2].filter(Char::isDigit).toLong() }

    @Test
    fun daySummaryShowsTodaysSalesAndPrints() {
        fun summary() = open<ResumoFragment>(NavigationItem.RESUMO_DIA).also { f ->
            idleUntil { f.view!!.findViewById<TextView>(R.id.tv_valor_total).text.isNotEmpty() }
        }
        // Returns the ticket count and the total as cents taken from its digits: "R$ 12,34" gives
        // 1234.
        fun figures(f: ResumoFragment) = Regex("QUANTIDADE: (\\d+)").find(f.view!!.findViewById<TextView>(R.id.tv_info).text)!!.groupValues[1].toInt() to
            f.view!!.findViewById<TextView>(R.id.tv_valor_total).text.filter(Char::isDigit).toString().toLong()
        val (n0, c0) = figures(summary())
        // Two tickets, for R$ 2,00 and R$ 5,00, add 2 to the count and 700 cents to the total.
        sell(2.0, 5.0)
        val f = summary()
        assertTrue(f.view!!.findViewById<TextView>(R.id.tv_info).text.contains("MÁQUINA: ${TestApp.terminal["ID"]}"))
        assertEquals(n0 + 2 to c0 + 700, figures(f))

        val before = printer.printed.size
        f.view!!.findViewById<Button>(R.id.bt_imprimir).performClick()
        idleUntil { printer.printed.size > before }
        // The printed page must be 381 pixels wide.
        assertEquals(381, BitmapFactory.decodeFile(printer.printed.last().path).width)
    }

    @Test
    fun dailyStatementFollowsTheDaysSalesAndPrints() {
        val f = open<ExtratoFragment>(NavigationItem.EXTRATO)
        val start = f.view!!.findViewById<EditText>(R.id.ed_data_inicial)
        val buscar = f.view!!.findViewById<Button>(R.id.bt_buscar)
        choose(start, day(1))
        choose(start, day(0)) // a later choice is taken: the hidden end date follows the start
        // The field shows the chosen date in long form, so only the last choice is kept.
        assertEquals(day(0).time.asString("EEE, d MMM yyyy"), start.text.toString())
        val (d0, l0) = tapForTicket(buscar, BilheteExtratoDialogFragment::class.java)
        assertTrue(l0.contains("EXTRATO"))
        // Dismissed so that the second search's dialog is the only new one.
        d0.dismiss()
        // The baseline count and cents for today's row.
        val (n0, c0) = row(l0, day(0))
        sell(2.0, 5.0)

        val (d, lines) = tapForTicket(buscar, BilheteExtratoDialogFragment::class.java)
        assertEquals(n0 + 2 to c0 + 700, row(lines, day(0)))
        val shown = (d.view!!.findViewById<ImageView>(R.id.iv_bilhete).drawable as BitmapDrawable).bitmap
        // The printed page keeps the width of the bitmap shown on screen.
        assertEquals(shown.width, print(d).width)
    }

    @Test
    fun unchangedStatementDayIsServedFromTheCache() {
        val f = open<ExtratoFragment>(NavigationItem.EXTRATO)
        choose(f.view!!.findViewById(R.id.ed_data_inicial), day(0))
        val buscar = f.view!!.findViewById<Button>(R.id.bt_buscar)
        val (d0, first) = tapForTicket(buscar, BilheteExtratoDialogFragment::class.java)
        d0.dismiss()
        // Changes only the stored copy, so a second answer that shows the new label must come from
        // the cache.
        markCache(CacheType.EXTRATO.value)
        val (_, second) = tapForTicket(buscar, BilheteExtratoDialogFragment::class.java)
        assertEquals(first.map { it.replace("Saldo atual:", "Saldo (cache):") }, second)
        // Confirms that the label actually appears in the first answer, so the check above is not
        // trivially true.
        assertNotEquals(first, second)
    }

    @Test
    fun periodStatementRefusesAStartAfterTheEndAndListsEachDay() {
        val f = open<ExtratoFragment>(NavigationItem.EXTRATO_POR_PERIODO)
        assertEquals("EXTRATO POR PERIODO", f.view!!.findViewById<TextView>(R.id.tv_title).text)
        val start = f.view!!.findViewById<EditText>(R.id.ed_data_inicial)
        choose(start, day(3))
        choose(f.view!!.findViewById(R.id.ed_data_final), day(1))
        // Today falls after the one-day-back end date, so the alert appears and the start date
        // stays at three days back.
        choose(start, day(0))
        assertEquals("Data inicial deve ser menor que a data final!", alertMessage())
        assertEquals(day(3).time.asString("EEE, d MMM yyyy"), start.text.toString())

        val (_, lines) = tapForTicket(f.view!!.findViewById(R.id.bt_buscar), BilheteExtratoDialogFragment::class.java)
        // The header shows the period as start and end in dd/MM/yyyy.
        assertTrue(lines.contains("${day(3).time.asString("dd/MM/yyyy")} a ${day(1).time.asString("dd/MM/yyyy")}"))
        // One row each for 3, 2 and 1 days back; today lies outside the period.
        assertEquals(3, (1..3).count { b -> lines.any { it.startsWith(day(b).time.asString("dd/MM/yyyy")) } })
    }

    @Test
    fun bonusAndFitaStatementsShowTodaysSales() {
        // Sells one ticket for R$ 3,00 and keeps its game number to find its line in the fita.
        val sold = sell(3.0).bilhetes!!.single().nrJogo
        val bonus = open<ExtratoFragment>(NavigationItem.EXTRATO_BONUS)
        val (_, b) = tapForTicket(bonus.view!!.findViewById(R.id.bt_buscar), BilheteExtratoDialogFragment::class.java)
        assertTrue(b.containsAll(listOf("EXTRATO DE BÔNUS", "Vendas do dia:")))

        val fita = open<ExtratoFragment>(NavigationItem.EXTRATO_FITA_PRECAIXA)
        // Only this statement shows the promotor ID and password fields.
        assertEquals(android.view.View.VISIBLE, fita.view!!.findViewById<LinearLayout>(R.id.ll_promotor_dados).visibility)
        // Uses the first promotor in the backend catalogue, so the credentials match what the
        // backend checks.
        val promotor = (TestApp.backend.catalogueData["PROMOTORES"] as List<*>).first() as Map<*, *>
        fita.view!!.findViewById<EditText>(R.id.ed_id_promotor).setText(promotor["ID"].toString())
        fita.view!!.findViewById<EditText>(R.id.ed_senha_promotor).setText(promotor["SENHA"].toString())
        val (d, lines) = tapForTicket(fita.view!!.findViewById(R.id.bt_buscar), BilheteExtratoDialogFragment::class.java)
        assertTrue(lines.contains("FITA DE PRÉ-CAIXA"))
        // The line starts with the game number zero-padded to five digits, so game 42 gives
        // "00042", and ends with the sale's value.
        assertTrue(lines.any { it.startsWith("%05d".format(sold)) && it.endsWith("3,00") })
        // print waits until the page has reached the printer.
        print(d)
    }

    @Test
    fun resultsOfAChosenDayAndLotteryShowAndPrint() {
        val f = open<ResultadosFragment>(NavigationItem.RESULTADOS)
        choose(f.view!!.findViewById(R.id.ed_loteria_data), day(1))
        // associateBy keeps the last button for any label that repeats.
        val buttons = f.loteriaButtons.associateBy { it.text.toString() }
        assertEquals("Todas", f.loteriaButtons.first().text)
        assertTrue(buttons.keys.containsAll(listOf("MATINAL", "FEDERAL NOITE"))) // yesterday every draw has passed
        val (d, lines) = tapForTicket(buttons.getValue("MATINAL"), ResultadosDialogFragment::class.java)
        // The ticket lists the title, the chosen date, the lottery and its first prize line.
        assertTrue(lines.containsAll(listOf("RESULTADOS", day(1).time.asString("dd/MM/yyyy"), "MATINAL", " 1º  1234")))
        // The results page must be 381 pixels wide.
        assertEquals(381, print(d).width)

        choose(f.view!!.findViewById(R.id.ed_loteria_data), day(0))
        assertTrue(f.loteriaButtons.none { it.text == "FEDERAL NOITE" }) // today its betting time (23:59) has not passed
    }

    @Test
    fun resultsArrivingAfterLeavingTheScreenShowNoTicket() {
        val f = open<ResultadosFragment>(NavigationItem.RESULTADOS)
        // The first button is "Todas", so this requests every lottery of the day.
        f.loteriaButtons.first().performClick()
        // Taps the logo to go home before the backend replies.
        main.findViewById<android.view.View>(R.id.imageViewLogo).performClick() // home, before the reply
        // A RESULTADOS cache row shows that the reply has arrived and been stored.
        idleUntil { Realm.getDefaultInstance().use { r -> r.where(CacheDataRealm::class.java).equalTo("type", CacheType.RESULTADOS.value).findAll().isNotEmpty() } }
        // By then the screen has been left, so no results dialog may have been added.
        assertTrue(main.supportFragmentManager.fragments.none { it is ResultadosDialogFragment })
    }

    @Test
    fun unchangedResultsAreServedFromTheCache() {
        val f = open<ResultadosFragment>(NavigationItem.RESULTADOS)
        val (d0, first) = tapForTicket(f.loteriaButtons.first(), ResultadosDialogFragment::class.java)
        d0.dismiss()
        markCache(CacheType.RESULTADOS.value)
        val (_, second) = tapForTicket(f.loteriaButtons.first(), ResultadosDialogFragment::class.java)
        // Only the "RESULTADOS" title line differs, so the whole ticket came from the cached copy.
        assertEquals(first.map { if (it == "RESULTADOS") "RESULTADOS (cache)" else it }, second)
    }

    /** The results screen sends its chosen day as days back from today (ResultadosPresenter); early in January that day can lie in the year before. */
    @Test
    fun resultsDaysBackCountAcrossTheTurnOfTheYear() {
        // Months count from 0 here: from December 28 to the 3rd of the next January is 3 days in
        // December plus 3 in January, which makes 6.
        assertEquals(6, dateFrom(2027, 0, 3).differenceInDays(dateFrom(2026, 11, 28)))
    }
}
