/*
 * Robolectric tests of the login screen, the admin configuration screen, the main screen's menus
 * and session handling, and the TCP reply framing. Each test reaches its screen through
 * splashToLogin or loginToMain and talks to TestApp.backend. It checks what the app stores in
 * Realm, which activities start, and which dialogs and toasts appear. Tests that change the
 * backend's shared data, such as the terminal's DEVICES list or the clock, put it back in a
 * finally block.
 */
package com.app.revenda

import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.ui.about.AboutFragment
import com.app.revenda.ui.busca_bilhete.BuscaBilheteFragment
import com.app.revenda.ui.busca_pre_bilhete.BuscaPreBilheteFragment
import com.app.revenda.ui.extrato.ExtratoFragment
import com.app.revenda.ui.jogos.JogosFragment
import com.app.revenda.ui.jogos.jogo_listagens.JogoListagensFragment
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.pagamento_premios.PagamentoFragment
import com.app.revenda.ui.pre_acerto.PreAcertoFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.venda_credito.VendaCreditoFragment
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DataPack
import com.app.revenda.utils.mapTo
import com.app.revenda.utils.StartupDataHelper
import com.fasterxml.jackson.databind.ObjectMapper
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.jackson.dataformat.MessagePackFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A null terminal leaves the field's current text as it is.
     */
    private fun LoginActivity.tapLogin(terminal: String?, password: String) {
        terminal?.let { findViewById<TextView>(R.id.ed_terminal).text = it }
        findViewById<EditText>(R.id.ed_password).setText(password)
        findViewById<Button>(R.id.bt_login).performClick()
    }

    /** The login screen's admin password opens AdminActivity. */
    private fun openAdmin() = splashToLogin().let {
        // An empty terminal with the admin password from the catalogue's APP map is what opens the
        // admin screen rather than a normal login.
        it.tapLogin("", TestApp.backend.catalogueData.let { c -> (c["APP"] as Map<*, *>)["DS_PWD_ADM"].toString() })
        follow(it, AdminActivity::class.java)
    }

    private fun alertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun content(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content)
    /**
     * Returns the first stored AppConfigRealm, or null once the config has been wiped.
     */
    private fun storedConfig() = Realm.getDefaultInstance().use { it.where(AppConfigRealm::class.java).findFirst()?.toObject() }

    @Test
    fun terminalPasswordOpensMainScreen() {
        loginToMain()
    }

    @Test
    fun wrongPasswordShowsAlertAndStays() {
        val login = splashToLogin()
        login.tapLogin(null, "0000")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Senha incorreta!", alertMessage())
        assertTrue(generateSequence { shadowOf(login).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
        assertFalse(login.isFinishing)
    }

    @Test
    fun adminSavesAddressAndRetriesAndReconnects() {
        val admin = openAdmin()
        val urls = admin.findViewById<LinearLayout>(R.id.ll_urls)
        // Before any change, the admin screen lists only the backend's own address.
        assertEquals(listOf(TestApp.backend.tcpAddress), (0 until urls.childCount).map { (urls.getChildAt(it) as TextView).text.toString() })

        // A second address on loopback: a relay to the stand-in that notes the event of the first request it carries.
        val relay = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        var event: Any? = null
        thread(isDaemon = true) {
            val app = relay.accept(); val server = Socket("127.0.0.1", TestApp.backend.tcpPort)
            // Replies flow back from the server to the app untouched on their own thread; only the
            // first request going the other way is read apart.
            thread(isDaemon = true) { server.getInputStream().copyTo(app.getOutputStream()) }
            val inp = DataInputStream(app.getInputStream())
            val head = ByteArray(5).also { inp.readFully(it) }
            // The header is 5 bytes, and bytes 3 and 4 carry the body length big-endian, masked to
            // unsigned: 0x01 0x00 gives 256.
            val body = ByteArray(ByteBuffer.wrap(head, 3, 2).short.toInt() and 0xFFFF).also { inp.readFully(it) }
            // The header, body and 4 trailing bytes are passed to the server unchanged before
            // being decoded.
            server.getOutputStream().write(head + body + ByteArray(4).also { inp.readFully(it) })
            // A value of 1 in header byte 2 marks a gzip-compressed body; the body is a
            // MessagePack map whose "f" entry names the event.
            val raw = if (head[2].toInt() == 1) GZIPInputStream(body.inputStream()).readBytes() else body
            event = ObjectMapper(MessagePackFactory()).readValue(raw, Map::class.java)["f"]
            inp.copyTo(server.getOutputStream())
        }
        val address = "http://127.0.0.1:${relay.localPort}"
        admin.findViewById<EditText>(R.id.ed_url).setText(address)
        admin.findViewById<EditText>(R.id.ed_retry).setText("5")
        admin.findViewById<Button>(R.id.bt_salvar_admin).performClick()
        val login2 = follow(admin, LoginActivity::class.java)
        // The new address is stored ahead of the old one, and the retry count is stored as typed.
        assertEquals(listOf(address, TestApp.backend.tcpAddress), storedConfig()!!.listUrl)
        assertEquals(5, storedConfig()!!.qtRetry)
        idleUntil { event != null }
        // The first request over the new address is "token", which shows the save reconnected
        // through the relay.
        assertEquals("token", event)
        // the menu functions are kept once
        login2.tapLogin(null, TestApp.terminal["SENHA"].toString())
        val drawer = follow(login2, MainActivity::class.java).findViewById<ListView>(R.id.left_drawer)
        // The drawer count is 1 header + 3 fixed entries (INICIO, JOGAR, SAIR) + one per function.
        // A function listed twice after the reconnect would raise the count.
        assertEquals(1 + 3 + storedConfig()!!.funcoes!!.size, drawer.adapter.count)
    }

    @Test
    fun adminRetryCountPassedMovesToTheNextAddress() {
        val admin = openAdmin()
        // Port 1 on loopback is the unreachable address, with a retry count of 1.
        admin.findViewById<EditText>(R.id.ed_url).setText("http://127.0.0.1:1")
        admin.findViewById<EditText>(R.id.ed_retry).setText("1")
        admin.findViewById<Button>(R.id.bt_salvar_admin).performClick()
        val login2 = follow(admin, LoginActivity::class.java)
        // The reconnect that follows the save fails on that address and shows the connection
        // error.
        idleUntil { ShadowToast.showedToast(login2.getString(R.string.erro_conexao)) } // the save's reconnect
        login2.tapLogin(null, TestApp.terminal["SENHA"].toString())
        val main = follow(login2, MainActivity::class.java)
        // Each summary reconnects; the error that passes the retry count moves on, and the next one reaches the stand-in.
        val drawer = main.findViewById<ListView>(R.id.left_drawer)
        val results = (1..3).map {
            ShadowToast.reset()
            drawer.performItemClick(null, (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? ItemMenu)?.id == NavigationItem.RESUMO_DIA }, 0)
            val done = { (content(main) as? ResumoFragment)?.view?.findViewById<TextView>(R.id.tv_valor_total)?.text?.isNotEmpty() == true }
            // Each pass waits either for the summary's total to appear or for its error toast,
            // then reports which happened.
            idleUntil { done() || ShadowToast.showedToast("Erro ao buscar RESUMO DO DIA!") }
            done()
        }
        // The first two summaries fail on the unreachable address, and the third reaches the
        // backend.
        assertEquals(listOf(false, false, true), results)
    }

    @Test
    fun adminNonNumericRetryKeepsConfigAndShowsErrorOnTheAdminScreen() {
        val admin = openAdmin()
        val before = storedConfig()
        admin.findViewById<EditText>(R.id.ed_url).setText("http://127.0.0.1:1")
        // "abc" is no number, so the save is refused.
        admin.findViewById<EditText>(R.id.ed_retry).setText("abc")
        admin.findViewById<Button>(R.id.bt_salvar_admin).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Configuração não salva: verifique os valores.", alertMessage())
        // The stored config is unchanged and no LoginActivity starts, so the admin screen stays
        // open with the alert.
        assertEquals(before, storedConfig())
        assertFalse(admin.isFinishing)
        assertTrue(generateSequence { shadowOf(admin).nextStartedActivity }.none { it.component?.className == LoginActivity::class.java.name })
    }

    @Test
    fun appEndedBeforeAnyConnectClosesQuietly() {
        // Passes if ending the application, before any request has opened a connection, throws
        // nothing.
        RuntimeEnvironment.getApplication().onTerminate() // no request has connected yet
    }

    @Test
    fun twoRequestsAtOnceEachGetTheirReply() {
        val main = loginToMain()
        val api = (main.application as RevendaApplication).getDefaultApi(main)
        val results = mutableListOf<ApiResult<Float>>()
        api.sendEvent(RevendaAPIEvent.getSaldoAtual, null, Float::class.java) { results += it }
        // The 100 ms pause sends the second request while the first may still be waiting, so the
        // two replies must each reach their own callback.
        Thread.sleep(100)
        api.sendEvent(RevendaAPIEvent.getSaldoAtual, null, Float::class.java) { results += it }
        idleUntil { results.size == 2 }
        assertEquals(listOf(true, true), results.map { it.error == null && it.data != null })
    }

    @Test
    fun systemDateIsStoredWithItsHour() {
        val clock = TestApp.backend.clock
        try {
            // 12:30 reads the same in 12- and 24-hour form, but 14:30 would read 02:30 with "hh".
            // Only the "HH" pattern matches both stored values.
            listOf(LocalTime.of(12, 30), LocalTime.of(14, 30)).forEach { time ->
                val at = LocalDate.now(clock).atTime(time)
                // The backend's clock is fixed at that local time in its own zone, so the system
                // date it sends is exactly at.
                TestApp.backend.clock = Clock.fixed(at.atZone(clock.zone).toInstant(), clock.zone)
                splashToLogin()
                assertEquals(at.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), StartupDataHelper.loadConfig()!!.dtSistema)
            }
        } finally {
            // The clock is shared by later tests and is restored even when an assertion fails.
            TestApp.backend.clock = clock
        }
    }

    @Test
    fun mainScreenListsMenusAndOpensEachScreen() {
        val main = loginToMain()
        assertTrue(main.findViewById<TextView>(R.id.tv_toolbar_terminal_id).text.contains(TestApp.terminal["ID"].toString()))
        // The function ids are ordered by NR_ORD_OPC_APP, the order both the drawer and the grid
        // are expected to follow.
        val funcoes = ((TestApp.backend.catalogueData["APP"] as Map<*, *>)["OPC_APP"] as List<*>).map { it as Map<*, *> }
            .sortedBy { it["NR_ORD_OPC_APP"] as Int }.map { it["ID_OPC_APP"] as Int }
        val drawer = main.findViewById<ListView>(R.id.left_drawer)
        val drawerIds = (1 until drawer.adapter.count).map { (drawer.adapter.getItem(it) as ItemMenu).id }
        assertEquals(listOf(NavigationItem.INICIO, NavigationItem.JOGAR) + funcoes + NavigationItem.SAIR, drawerIds)
        // Tapping the header opens nothing new, so the home screen stays.
        drawer.performItemClick(null, 0, 0) // the drawer's header is no menu entry
        assertTrue(content(main) is JogosFragment)
        val grid = main.findViewById<GridView>(R.id.grid_jogos)
        assertEquals(listOf(NavigationItem.JOGAR) + funcoes, (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as ItemMenu).id })

        val screens = mapOf(NavigationItem.INICIO to JogosFragment::class, NavigationItem.JOGAR to JogoListagensFragment::class,
            NavigationItem.PAGAMENTO_PREMIOS to PagamentoFragment::class, NavigationItem.RESULTADOS to ResultadosFragment::class,
            NavigationItem.BUSCA_BILHETE to BuscaBilheteFragment::class, NavigationItem.BUSCA_PRE_BILHETE to BuscaPreBilheteFragment::class,
            NavigationItem.VENDER_CREDITO to VendaCreditoFragment::class, NavigationItem.RESUMO_DIA to ResumoFragment::class,
            NavigationItem.EXTRATO to ExtratoFragment::class, NavigationItem.EXTRATO_POR_PERIODO to ExtratoFragment::class,
            NavigationItem.EXTRATO_FITA_PRECAIXA to ExtratoFragment::class, NavigationItem.EXTRATO_BONUS to ExtratoFragment::class,
            NavigationItem.PRE_ACERTO to PreAcertoFragment::class)
        val logo = main.findViewById<android.view.View>(R.id.imageViewLogo)
        // Drawer position i + 1 skips the header. Ids with no entry in screens, such as SAIR, are
        // skipped, and each screen is left through the logo, which returns home.
        drawerIds.forEachIndexed { i, id ->
            val screen = screens[id] ?: return@forEachIndexed
            drawer.performItemClick(null, i + 1, 0)
            idleUntil { screen.isInstance(content(main)) }
            logo.performClick()
            idleUntil { content(main) is JogosFragment }
        }
        (0 until grid.adapter.count).forEach { i ->
            val screen = screens[(grid.adapter.getItem(i) as ItemMenu).id] ?: return@forEach
            // getView builds a fresh view for the cell, and its button's click opens the cell's
            // screen.
            grid.adapter.getView(i, null, grid).findViewById<Button>(R.id.btn_item).performClick()
            idleUntil { screen.isInstance(content(main)) }
            logo.performClick()
            idleUntil { content(main) is JogosFragment }
        }
        shadowOf(main).clickMenuItem(R.id.action_sobre)
        idleUntil { content(main) is AboutFragment }
    }

    @Test
    fun sairFromMenuAndDrawerReturnsToLogin() {
        val main = loginToMain()
        shadowOf(main).clickMenuItem(R.id.action_sair)
        val login = follow(main, LoginActivity::class.java)
        assertTrue(main.isFinishing)
        login.tapLogin(null, TestApp.terminal["SENHA"].toString())
        val again = follow(login, MainActivity::class.java)
        val drawer = again.findViewById<ListView>(R.id.left_drawer)
        // The drawer's last entry is SAIR.
        drawer.performItemClick(null, drawer.adapter.count - 1, 0)
        follow(again, LoginActivity::class.java)
        assertTrue(again.isFinishing)
    }

    @Test
    fun backOnHomeAsksBeforeClosing() {
        val main = loginToMain()
        // Back with an empty fragment stack ends in Activity.finish(); Robolectric's Activity.onBackPressed
        // skips the app's finish(), so the test makes that platform call itself.
        main.finish()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Tem certeza que deseja fechar a aplicação?", alertMessage())
        assertFalse(main.isFinishing)
        // Confirming the dialog is what lets the activity finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { main.isFinishing }
    }

    @Test
    fun terminalInvalidoWipesAndLogsOutThenFirstTapReloadsTerminalAndLogsIn() {
        val main = loginToMain()
        val devices = TestApp.terminal["DEVICES"] as MutableList<Any?>
        // An extra device on the terminal makes the backend answer the next request with an
        // invalid-terminal reply; the list is cleared in finally so later tests see the terminal
        // as before.
        devices.add("outro-aparelho")
        val login = try {
            val drawer = main.findViewById<ListView>(R.id.left_drawer)
            drawer.performItemClick(null, (1 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as ItemMenu).id == NavigationItem.RESUMO_DIA }, 0)
            follow(main, LoginActivity::class.java)
        } finally {
            devices.clear()
        }
        // After the wipe, the stored auth has an empty id and no config remains.
        assertEquals("", AuthHelper.getAuth(login)!!.id)
        assertNull(storedConfig())
        login.tapLogin(null, TestApp.terminal["SENHA"].toString())
        follow(login, MainActivity::class.java)
        // The first login afterwards loads the terminal again, and its ID is written into the
        // terminal field.
        assertEquals(TestApp.terminal["ID"].toString(), login.findViewById<TextView>(R.id.ed_terminal).text.toString())
    }

    @Test
    fun leavingLoginWhileTheTerminalDataLoadsEndsQuietly() {
        val login = splashToLogin()
        AuthHelper.clearAuth(login) // no terminal data nor password stored yet, as after a wipe
        login.tapLogin(null, TestApp.terminal["SENHA"].toString())
        // The login screen is destroyed while the terminal data is still being fetched.
        InstrumentationRegistry.getInstrumentation().runOnMainSync { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(login) }
        idleUntil { AuthHelper.getAuth(login)!!.id.isNotEmpty() } // the reply came and was stored
        // The reply is still stored, but no main screen is started for the destroyed login.
        assertTrue(generateSequence { shadowOf(login).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun idleOverFiveMinutesLogsOut() {
        val main = loginToMain()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(main) }
        // timerPause is moved back by 5 × 60,000 = 300,000 ms, so on resume the pause counts as
        // five minutes long.
        main.timerPause -= 5 * 60_000 // the pause began five minutes ago
        instrumentation.runOnMainSync { instrumentation.callActivityOnResume(main) }
        follow(main, LoginActivity::class.java)
        assertEquals("Deslogado por inatividade.", ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
    }

    /** Each reply of the login's requests is read by DataPack (SimpleTcpClient, chunk by chunk) and mapped by mapTo (TcpService). */
    @Test
    fun replyFrameWaitsForItsCrcAndMismatchedDataMapsToNull() {
        splashToLogin()
        val frame = DataPack(data = "resposta".toByteArray()).toByteArray()
        // The frame minus its last 4 bytes is not yet complete, so assign reports false until
        // those bytes arrive.
        assertFalse(DataPack().assign(ByteBuffer.wrap(frame.copyOf(frame.size - 4)))) // its CRC comes with the next read
        assertTrue(DataPack().assign(ByteBuffer.wrap(frame)))
        // A map that cannot be mapped to Int comes back as null rather than throwing.
        assertNull(mapOf("x" to 1).mapTo(Int::class.java))
    }
}
