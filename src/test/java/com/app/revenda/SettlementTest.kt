/*
 * Drives MainActivity through the pre-acerto and credit-sale screens as a user would: it logs in,
 * waits for the printer to connect, picks a drawer entry, types into fields and taps buttons. It
 * then checks field texts, errors, dialogs, toasts and how many pages the application's printer
 * service recorded. Every test calls open first, because it sets main and the other helpers read
 * it. Backend replies arrive later, so each step that waits on one is followed by idleUntil.
 */
package com.app.revenda

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettlementTest {
    /**
     * Set only by open, and used by every helper below.
     */
    private lateinit var main: MainActivity
    /**
     * Read through main's application on each use, so it counts only the pages printed within the
     * current test's application.
     */
    private val printed get() = (main.application as TestApp).printer.printed

    /** Logs in and taps the drawer's menu entry [id]. */
    private fun open(id: Int) {
        main = loginToMain()
        // Advancing the main looper runs every task posted for the next two seconds, so the
        // delayed printer choice happens before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the app picks its printer after 1 s
        // Waiting for the connection means later print taps reach the printer, which keeps the
        // printed counts exact.
        idleUntil { (main.application as RevendaApplication).defaultPrinter.isConnected() }
        tap(id)
    }

    private fun tap(id: Int) {
        val list = main.findViewById<ListView>(R.id.left_drawer)
        // Skips adapter entries that are not ItemMenu, since their id reads as null; first throws
        // if no entry carries id.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ItemMenu)?.id == id }
        // Passes no view and row id 0, so the drawer's listener acts on the position alone.
        list.performItemClick(null, pos, 0)
        // Returns once any fragment in the content container has a view; it does not check that
        // the fragment is new.
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.content)?.view != null }
    }

    private fun edit(id: Int) = main.findViewById<EditText>(id)
    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    /** Types [s] key by key, as the soft keyboard does. */
    private fun type(id: Int, s: String) = s.forEach { edit(id).append(it.toString()) }

    /**
     * Null while no fragment carries the tag; the cast throws if a fragment that is not a
     * DialogFragment holds it.
     */
    private fun dialog() = main.supportFragmentManager.findFragmentByTag("activity") as DialogFragment?

    private fun waitSaldo() = idleUntil { main.findViewById<TextView>(R.id.tv_saldo_atual).text.matches(Regex("Saldo Atual:R\\$ \\d+[.,]\\d\\d")) }

    /**
     * Typed digits count as cents, so "1050" shows as "R$ 10,50". Sending without a password stops
     * at the password error, and a full send prints once and clears the promotor field.
     */
    @Test
    fun preAcertoInCashSendsPrintsAndReprintsMarkedCopy() {
        open(NavigationItem.PRE_ACERTO)
        waitSaldo()
        type(R.id.ed_valor_credito, "5000")
        type(R.id.ed_valor_despesa, "1050")
        assertEquals("R$ 10,50", edit(R.id.ed_valor_despesa).text.toString())
        edit(R.id.ed_id_promotor).setText("501")
        click(R.id.bt_enviar)
        assertEquals("Preencha uma senha!", edit(R.id.ed_senha).error)
        edit(R.id.ed_senha).setText("4321")
        click(R.id.bt_enviar)
        idleUntil { printed.size == 1 && dialog() != null }
        assertEquals("", edit(R.id.ed_id_promotor).text.toString())
        // Taken before the reprint, so the "2a Via" check passes only if reprinting marks this
        // same Impressao object.
        val receipt = dialog()!!.arguments!!.getSerializable("extrato") as Impressao
        dialog()!!.view!!.findViewById<ImageButton>(R.id.bt_print).performClick()
        assertEquals("2a Via", receipt.lines!![3].text)
        // One page is the first print and the other is the marked copy.
        assertEquals(2, printed.size)
    }

    @Test
    fun preAcertoBoletoPrintsFrontAndBack() {
        open(NavigationItem.PRE_ACERTO)
        waitSaldo()
        click(R.id.bt_boleto)
        // With the value left empty the boleto is refused, and the screen stays to take a value.
        click(R.id.bt_gerar_boleto)
        // The refusal comes back asynchronously as an AlertDialog, so the test waits for it to
        // show before reading its message.
        idleUntil { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        assertEquals("Não foi possível gerar Pré-Acerto!",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // Dismissed so that the next getLatestDialog check is not misled by this dialog.
        ShadowDialog.getLatestDialog().dismiss()
        type(R.id.ed_valor_credito, "3000")
        click(R.id.bt_gerar_boleto)
        // The boleto with "3000" (R$ 30,00) yields two printed pages.
        idleUntil { printed.size == 2 }
        assertEquals("Boleto gerado com sucesso!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun creditSaleConfirmedShowsCodeAndPrints() {
        open(NavigationItem.VENDER_CREDITO)
        type(R.id.ed_valor_credito, "100000")
        // Thousands are grouped with a dot: 100000 cents becomes "R$ 1.000,00".
        assertEquals("R$ 1.000,00", edit(R.id.ed_valor_credito).text.toString())
        type(R.id.ed_celular, "5511987654321")
        assertEquals("+55 (11) 98765-4321", edit(R.id.ed_celular).text.toString())
        click(R.id.bt_vender)
        // The summary formatter puts a non-breaking space after "R$", unlike the input field.
        assertEquals("R$\u00A01.000,00", main.findViewById<TextView>(R.id.tv_valor_total).text.toString())
        click(R.id.bt_confirmar) // the value reaches the stand-in, which has its own limit
        idleUntil { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        assertEquals("Valor de crédito inválido (máximo R$ 500,00)",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        click(R.id.bt_cancelar)
        // Cleared first, because typing appends to the earlier "R$ 1.000,00".
        edit(R.id.ed_valor_credito).setText("")
        type(R.id.ed_valor_credito, "3775")
        click(R.id.bt_vender)
        // The info line shows the terminal ID and the phone as raw digits, not in the formatted
        // mask.
        assertEquals("AGENTE:${TestApp.terminal["ID"]}\nCELULAR CLIENTE: 5511987654321",
            main.findViewById<TextView>(R.id.tv_info).text.toString())
        click(R.id.bt_confirmar)
        idleUntil { dialog()?.view != null }
        val view = dialog()!!.view!!
        // The sale code shows as three groups of four digits.
        assertTrue(view.findViewById<TextView>(R.id.tv_codigo).text.matches(Regex("\\d{4}-\\d{4}-\\d{4}")))
        assertEquals("TOTAL: R$\u00A037,75", view.findViewById<TextView>(R.id.tv_total).text.toString())
        view.findViewById<ImageButton>(R.id.bt_print).performClick()
        assertEquals(1, printed.size)
    }

    @Test
    fun preAcertoAndCreditSaleStillAnswerAfterBack() {
        open(NavigationItem.VENDER_CREDITO)
        tap(NavigationItem.PRE_ACERTO)
        waitSaldo()
        tap(NavigationItem.VENDER_CREDITO)
        // Back to each screen, which gets a new view: the balance and the sold ticket still reach it.
        main.onBackPressed()
        // Runs the pending back-stack transaction before waitSaldo looks for the restored view.
        shadowOf(Looper.getMainLooper()).idle()
        waitSaldo()
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        type(R.id.ed_valor_credito, "1000")
        type(R.id.ed_celular, "5511987654321")
        click(R.id.bt_vender)
        click(R.id.bt_confirmar)
        // Passes only if the confirmed sale still opens its dialog on the rebuilt screen.
        idleUntil { dialog()?.view != null }
    }

    @Test
    fun creditSaleRejectsInvalidValueAndPhone() {
        open(NavigationItem.VENDER_CREDITO)
        type(R.id.ed_celular, "11987654321")
        click(R.id.bt_vender)
        // The value is checked before the phone, so the phone error appears only on the second
        // tap.
        assertEquals("Valor inválido!", edit(R.id.ed_valor_credito).error)
        type(R.id.ed_valor_credito, "2000")
        click(R.id.bt_vender)
        // An 11-digit number without the country code is refused.
        assertEquals("CELULAR inválido! +DDI (DDD) 9999-99999", edit(R.id.ed_celular).error)
        // After a refusal the confirmation section stays hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.wrapper_confirm).visibility)
    }

    @Test
    fun creditValueIsFormattedAgainAfterItsDigitsAreErased() {
        open(NavigationItem.VENDER_CREDITO)
        type(R.id.ed_valor_credito, "500")
        edit(R.id.ed_valor_credito).text.delete(3, edit(R.id.ed_valor_credito).length()) // the digits selected and erased, "R$ " left
        type(R.id.ed_valor_credito, "250")
        // With only the prefix left, formatting restarts from no digits: "250" becomes 2,50 and
        // not 5002,50.
        assertEquals("R$ 2,50", edit(R.id.ed_valor_credito).text.toString())
    }
}
