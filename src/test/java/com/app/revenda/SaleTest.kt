/*
 * Drives whole sales through the app's UI under Robolectric, from a filled cart to the ticket
 * dialog, and checks the shown ticket, its printing, its WhatsApp sharing, the GPS block, a
 * refused sale, a forced update and the sale's time zone. Each sale test calls finalizar, which
 * logs in with backend settings in force only during login, fills the cart with two fixed bets and
 * taps FINALIZAR; sell then accepts the terms and returns the ticket dialog's view. Dialogs count
 * as shown while their fragment has a view, and waits go through idleUntil on the main looper.
 * Backend settings and the default time zone are restored in finally blocks so later tests start
 * from the same state.
 */
package com.app.revenda

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.models.PremioNovo
import com.app.revenda.ui.jogos.TermosDeUsoDialogFragment
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.shopping_cart.BilheteShopCartDialogFragment
import com.app.revenda.ui.shopping_cart.ShopCartFragment
import com.app.revenda.ui.shopping_cart.WhatsappDialogFragment
import com.app.revenda.ui.splash.SplashActivity
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateNow
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/** On a device, an app targeting SDK 28 gets text toasts with a view (the app tints it); Robolectric's have none. */
@Implements(Toast::class)
class ToastWithView : ShadowToast() {
    /**
     * Created only on the first getView that finds no view set, then reused for that toast.
     */
    private val textView by lazy { TextView(RuntimeEnvironment.getApplication()) }
    @Implementation
    override fun getView(): View? = super.getView() ?: textView
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ToastWithView::class])
class SaleTest {

    /**
     * Non-breaking spaces become plain ones, so expected strings such as "R$ 7,00" can be written
     * with an ordinary space.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString().replace('\u00a0', ' ')
    /**
     * Offset in whole days of 86,400,000 ms from now, formatted dd/MM/yyyy; day(1) is tomorrow's
     * date and day(-1) yesterday's.
     */
    private fun day(offset: Int) = Date(System.currentTimeMillis() + offset * 86_400_000L).asString("dd/MM/yyyy")

    /** Adds bets as the keypad and grid do (PalpiteUnico + ApostaUnico.addPalpite): a milhar on FEDERAL NOITE, a sena on LOTO NOITE. */
    private fun fillCart(main: MainActivity, dia: String) {
        // Products are read and mapped with toObject inside use, so the Realm instance is closed
        // once the list is built.
        val produtos = Realm.getDefaultInstance().use { r -> r.where(ProdutoNovoRealm::class.java).findAll().map { it.toObject()!! } }
        fun add(idProd: Int, idMod: String, idLot: Int, valor: Double, nums: List<String>) {
            val p = produtos.first { it.idProduto == idProd }
            // The modality gets its product set back to p before it goes into the guess.
            val m = p.getModalidade(idMod)!!.also { it.produto = p }
            val palpite = ApostaUnico.PalpiteUnico(valor, listOf(PremioNovo(1)), p, m, 1, nums, CreditoOperacao.Dividir)
            // Only the first lottery with the given id is bet on, so each call adds one bet on one
            // lottery.
            main.apostaUnica.addPalpite(p, idMod, dia, listOf(p.loterias!!.first { it.idLoteria == idLot }), palpite)
        }
        // Values 2.0 and 5.0 give the R$ 7,00 total and credit the tests expect.
        add(1, "M", 11, 2.0, listOf("1234", "5678"))
        add(2, "S", 21, 5.0, listOf("03.07.12.15.20.25"))
    }

    /**
     * Only fragments with a created view count, so a result of null also covers a dialog that has
     * been dismissed.
     */
    private inline fun <reified T : DialogFragment> dialog(main: MainActivity): T? =
        main.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }

    /** Logged in, a while later (the printer is found), the cart filled, opened by its toolbar button, FINALIZAR tapped. */
    private fun finalizar(dia: String = day(1), settings: Map<Pair<String, String>, String> = emptyMap()): MainActivity {
        // The current value of each (section, key) is saved before it is overwritten, so it can be
        // put back after login.
        val old = settings.keys.associateWith { (s, k) -> (TestApp.backend.catalogueData[s] as Map<*, *>)[k] }
        settings.forEach { (k, v) -> TestApp.backend.setSetting(k.first, k.second, v) }
        // Settings are restored in finally, even when login fails, so they apply only to the
        // startup data loaded during login.
        val main = try { loginToMain() } finally { old.forEach { (k, v) -> TestApp.backend.setSetting(k.first, k.second, v) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        fillCart(main, dia)
        main.findViewById<Button>(R.id.bt_shop_cart).performClick()
        // FINALIZAR lives in the cart fragment's view, so the tap waits until that view exists.
        idleUntil { main.supportFragmentManager.fragments.any { it is ShopCartFragment && it.view != null } }
        main.findViewById<Button>(R.id.bt_finalizar_aposta).performClick()
        // Runs the queued tasks so the terms dialog, or an alert in its place, is shown by the
        // time finalizar returns.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun accept(main: MainActivity) {
        idleUntil { dialog<TermosDeUsoDialogFragment>(main) != null }
        dialog<TermosDeUsoDialogFragment>(main)!!.view!!.findViewById<Button>(R.id.bt_aceito).performClick()
    }

    /** FINALIZAR and ACEITO: the sale is sent; the ticket dialog's view. */
    private fun sell(main: MainActivity): View {
        accept(main)
        idleUntil { dialog<BilheteShopCartDialogFragment>(main) != null }
        return dialog<BilheteShopCartDialogFragment>(main)!!.view!!
    }

    /**
     * Cast to the support AlertDialog; fails if the latest dialog is of another kind.
     */
    private fun alertMessage() = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun saleIsSentAndTicketShown() {
        val main = finalizar()
        val termos = dialog<TermosDeUsoDialogFragment>(main)!!.view!!
        // Credit is the cart total, 2,00 + 5,00 = 7,00.
        assertEquals("Crédito(s): R$ 7,00", termos.text(R.id.tv_credito))
        assertEquals("", termos.text(R.id.ed_cpf)) // no CPF until one is typed
        // Refusing closes the terms; the bottom FINALIZAR button must then open them again for the
        // sale.
        termos.findViewById<Button>(R.id.bt_nao_aceito).performClick()
        idleUntil { dialog<TermosDeUsoDialogFragment>(main) == null }
        main.findViewById<Button>(R.id.bt_finalizar_aposta_bottom).performClick()

        val v = sell(main)
        val bilhetes = v.findViewById<LinearLayout>(R.id.wrap_bilhetes)
        // One row per ticket, in the order the bets were added.
        assertEquals(listOf("FEDERAL NOITE", "LOTO NOITE"), (0..1).map { bilhetes.getChildAt(it).text(R.id.tv_bilhete_loteria_ds) })
        assertEquals("1234 - 5678", bilhetes.getChildAt(0).text(R.id.tv_bilhete_palpites_ds))
        assertEquals("R$ 7,00", v.text(R.id.tv_total))
        assertTrue(v.text(R.id.tv_bilhete_unico_id).startsWith("R01.104233."))
        assertTrue(v.text(R.id.tv_bilhete_unico_data).startsWith(day(0)))
        val nrJogo = v.text(R.id.tv_bilhete_unico_nr_jogo).toInt()
        // A sent sale empties the cart.
        assertEquals(0, main.apostaUnica.size)

        v.findViewById<View>(R.id.bt_close).performClick()
        idleUntil { dialog<BilheteShopCartDialogFragment>(main) == null }
        // two tickets: the next game number follows the second one
        assertEquals("104233." + "${nrJogo + 2}".padStart(4, '0'), main.findViewById<TextView>(R.id.tv_toolbar_terminal_id).text.toString())
    }

    @Test
    fun shortValueAfterALabelThatFillsTheLineIsWrapped() {
        val ticket = TicketBuilder().text("Revendedor Nº 104233, pagamento ao Terminal:", dropLine = false).text("5,00").build()
        assertTrue(ticket.height > 3 * 30) // the label's two lines, then the value's
    }

    @Test
    fun ticketIsPrinted() {
        val main = finalizar()
        val v = sell(main)
        val printer = (main.application as TestApp).printer
        val before = printer.printed.size
        v.findViewById<View>(R.id.bt_print).performClick()
        // Waits for a new printed file and for the close button to be enabled again.
        idleUntil { printer.printed.size > before && v.findViewById<View>(R.id.bt_close).isEnabled }

        val png = BitmapFactory.decodeFile(printer.printed.last().path)
        // Pixels are read as ARGB ints, the form RGBLuminanceSource takes.
        val px = IntArray(png.width * png.height).also { png.getPixels(it, 0, png.width, 0, 0, png.width, png.height) }
        // Every QR code in the image is decoded, one per ticket.
        val qr = QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(png.width, png.height, px)))).map { it.text }
        val nrJogo = v.text(R.id.tv_bilhete_unico_nr_jogo).toInt()
        val draw = day(1).replace("/", "") + "2359"
        // Each code is "104233", the game number in five digits, the draw day as ddMMyyyy, "2359"
        // and "001"; with nrJogo 42 the two start "10423300042" and "10423300043".
        assertEquals(setOf("104233${"%05d".format(nrJogo)}${draw}001", "104233${"%05d".format(nrJogo + 1)}${draw}001"), qr.toSet())

        // A second print is refused with a toast and writes no file.
        v.findViewById<View>(R.id.bt_print).performClick()
        assertEquals("Bilhete já foi impresso!", ShadowToast.getTextOfLatestToast())
        assertEquals(before + 1, printer.printed.size)
        v.findViewById<View>(R.id.bt_close).performClick()
        idleUntil { dialog<BilheteShopCartDialogFragment>(main) == null }
    }

    @Test
    fun ticketIsSharedByWhatsapp() {
        val main = finalizar()
        // as on a device, the public Download folder lies in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        // Registering an activity that handles https VIEW intents lets the app resolve the
        // WhatsApp link.
        shadowOf(main.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(main.packageManager).addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        sell(main).findViewById<View>(R.id.bt_whatsapp).performClick()
        idleUntil { dialog<WhatsappDialogFragment>(main) != null }
        val w = dialog<WhatsappDialogFragment>(main)!!.view!!
        w.findViewById<EditText>(R.id.ed_celular).setText("5511987654321")

        w.findViewById<Button>(R.id.bt_enviar).performClick()
        // Started activities are drained until the VIEW one; first throws if the sequence reaches
        // null without it.
        val link = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(link.dataString!!.startsWith("https://api.whatsapp.com/send?phone=5511987654321&text="))

        w.findViewById<Button>(R.id.bt_enviar_contato).performClick()
        val share = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("application/pdf", share.type)
        // The PDF goes out through the app's FileProvider authority, not as a raw file path.
        assertEquals("com.app.revenda.fileprovider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        val pdf = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bilhete.pdf")
        // The file must begin with the PDF header bytes.
        assertEquals("%PDF", pdf.readBytes().copyOf(4).toString(Charsets.US_ASCII))
    }

    @Test
    fun gpsBlockAndConfigTurnedOffButtons() {
        // GPS block on and printing and WhatsApp sending off, in force only for the startup data.
        val main = finalizar(settings = mapOf(("APP" to "GPS_BLOCK_FLAG") to "Y", ("CONFIG" to "IMPRIME_BILHETE") to "N", ("CONFIG" to "ENVIA_BILHETE_WHATS") to "N"))
        assertEquals("Habilite o GPS para fazer jogos.", alertMessage())
        // While GPS is blocked, the terms dialog is not opened.
        assertEquals(null, dialog<TermosDeUsoDialogFragment>(main))
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The alert's positive button asks for fine location.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // With the permission granted, FINALIZAR is tapped again and the sale goes through.
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.findViewById<Button>(R.id.bt_finalizar_aposta).performClick()
        val v = sell(main)
        // Both ticket buttons follow the configuration turned off at login.
        assertFalse(v.findViewById<View>(R.id.bt_print).isEnabled)
        assertFalse(v.findViewById<View>(R.id.bt_whatsapp).isEnabled)
    }

    @Test
    fun refusedSaleShowsServerMessage() {
        // A bet dated yesterday, which the server refuses.
        val main = finalizar(dia = day(-1))
        accept(main)
        idleUntil { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        assertEquals("Data de aposta inválida: ${day(-1)}", alertMessage())
        // A refused sale leaves both bets in the cart.
        assertEquals(2, main.apostaUnica.size)
    }

    @Test
    fun outdatedAppIsSentToForcedUpdate() {
        val main = finalizar()
        // Set after login, so only the sale request meets the higher minimum version; reset to
        // empty in finally.
        TestApp.backend.setSetting("UPDATE", "VERSAO_MINIMA", "9.0")
        try { accept(main); follow(main, SplashActivity::class.java) } finally { TestApp.backend.setSetting("UPDATE", "VERSAO_MINIMA", "") }
        assertTrue(alertMessage().startsWith("Houve uma atualização critica"))
        // The main activity is finished on the way to the update.
        assertTrue(main.isFinishing)
    }

    /** ShopCartPresenter.apostar dates the sale with dateNow: in the configured zone, also when the device's zone has changed since the startup data set it. */
    @Test
    fun saleDateIsInTheConfiguredZone() {
        splashToLogin() // the startup data set the configured zone
        val device = TimeZone.getDefault()
        // The device zone changes after startup, so only the configured zone can give the expected
        // hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // Formatter in the zone from the startup data, to the hour.
            val configured = SimpleDateFormat("dd/MM/yyyy HH").apply { timeZone = TimeZone.getTimeZone(StartupDataHelper.getTimeZone()) }
            val before = configured.format(Date())
            // "dd/MM/yyyy HH" is 13 characters: 10 for the date, one space, two for the hour.
            val date = dateNow().take(13)
            // Either reading is accepted in case the hour turns between the two calls.
            assertTrue(date == before || date == configured.format(Date()))
        } finally {
            TimeZone.setDefault(device)
        }
    }
}
