/*
 * Robolectric tests that drive the app as a user would, from splash and login into the About
 * screen, the printers, app updates, logo downloads and the WebView mode, and check the results
 * against TestApp.backend and the shadowed platform. Most tests start from loginToMain or
 * splashToLogin. They wait with idleUntil while the app's network and timers answer on other
 * threads, and they use advance to move the paused main looper's clock through printer discovery.
 * Settings the tests change on the backend, and the static BluetoothPrinter fields, are put back
 * after each test.
 */
package com.app.revenda

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.app.revenda.data.models.ItemMenu
import com.app.revenda.data.models.NavigationItem
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.printer.JicaiPrinter
import com.app.revenda.ui.about.AboutFragment
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.resultados.ResultadosDialogFragment
import com.app.revenda.ui.resultados.ResultadosFragment
import com.app.revenda.ui.resumo_dia.ResumoFragment
import com.app.revenda.ui.splash.SplashActivity
import com.app.revenda.ui.webview.WebViewActivity
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.ZipFileHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Native graphics mode draws and decodes real bitmaps, so logo widths and printed page pixels can
 * be measured.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceTest {
    /**
     * The cast reaches TestApp's defaultPrinter and its printer, which keeps the pages it was
     * given in printed.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TestApp

    /**
     * Puts back the Bluetooth connection fields and the UPDATE and CONFIG settings that tests
     * change. They live outside the application that Robolectric builds for each test, so a
     * leftover VERSAO of 1.2.4 or WEB_VIEW of 1 would carry into later tests.
     */
    @After
    fun resetStandInAndBluetooth() {
        BluetoothPrinter.isBtConnected = false
        BluetoothPrinter.outputStream = null
        TestApp.backend.setSetting("UPDATE", "VERSAO", "")
        TestApp.backend.setSetting("UPDATE", "ARQUIVO", null)
        TestApp.backend.setSetting("CONFIG", "WEB_VIEW", "0")
    }

    /**
     * idleFor moves the main looper's clock forward and runs whatever falls due, so delayed work
     * such as the printer search finishes without real waiting. idleUntil, by contrast, sleeps in
     * real time while other threads answer.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * About is an options-menu action, not a side-menu entry. The wait ends only once the fragment
     * has a view, because callers look up its widgets right away.
     */
    private fun openAbout(main: MainActivity): AboutFragment {
        shadowOf(main).clickMenuItem(R.id.action_sobre)
        idleUntil { main.supportFragmentManager.fragments.any { it is AboutFragment && it.view != null } }
        return main.supportFragmentManager.fragments.first { it is AboutFragment } as AboutFragment
    }

    /** Opens a screen through MainActivity's side menu, as a user taps its entry. */
    private inline fun <reified F : Fragment> MainActivity.open(id: Int): F {
        val list = findViewById<ListView>(R.id.left_drawer)
        val before = supportFragmentManager.findFragmentById(R.id.content)
        // Position 0 of the drawer is its header, so the search for the entry starts at 1. The
        // position found is the one the click uses.
        list.performItemClick(null, (1 until list.adapter.count).first { (list.adapter.getItem(it) as? ItemMenu)?.id == id }, 0)
        var f: F? = null
        // The fragment shown before the tap is kept, so a screen already on display is not taken
        // for the new one. The wait ends only when a different fragment of type F holds the
        // content area and its view exists.
        idleUntil { f = supportFragmentManager.findFragmentById(R.id.content)?.takeIf { it !== before } as? F; f?.view != null }
        return f!!
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun awaitInstallIntent(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns, so other started intents, such as
        // permission requests, are consumed and dropped while the loop waits for the ACTION_VIEW
        // install.
        idleUntil { intent = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }; intent != null }
        return intent!!
    }

    /**
     * Enables the shadowed adapter and makes one device named InnerPrinter the only bonded device,
     * ready for the About screen's Bluetooth list.
     */
    private fun pairedPrinter(): BluetoothDevice {
        val bt = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bt).setEnabled(true)
        val device: BluetoothDevice = bt.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("InnerPrinter")
        shadowOf(bt).setBondedDevices(setOf(device))
        return device
    }

    @Test
    fun aboutShowsVersionKeepsAndPlaysSoundAndHiddenTapsOpenAdmin() {
        // the host's part: the media info of the raw sounds, each known by its offset in the APK
        val played = mutableListOf<DataSource>()
        DataSource.setFileDescriptorTransform { _, offset -> "raw@$offset" }
        // The media provider records every data source the app prepares and answers with a 200 ms
        // clip and no preparation delay, so a played sound shows up as its "raw@offset" key.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(200, 0) }
        val main = loginToMain()
        val view = openAbout(main).view!!
        val version = view.findViewById<TextView>(R.id.tv_versao)
        assertTrue(version.text.contains("1.2.3.3974"))

        val sounds = view.findViewById<Spinner>(R.id.sp_soms)
        // The list holds one entry per raw resource plus one extra entry: with 4 raw files, the
        // count is 5.
        assertEquals(1 + R.raw::class.java.fields.size, sounds.adapter.count)
        // The expected source is built the same way the transform names it, from cha_ching's own
        // start offset inside the APK.
        val chaChing = DataSource.toDataSource("raw@" + main.resources.openRawResourceFd(R.raw.cha_ching).startOffset)
        played.clear()
        sounds.setSelection((0 until sounds.adapter.count).first { sounds.adapter.getItem(it) == "cha_ching" })
        // Because played was cleared just before, this holds only if choosing cha_ching plays that
        // one sound and nothing else.
        idleUntil { played == listOf(chaChing) }

        val logo = view.findViewById<ImageView>(R.id.imageViewLogo)
        // These six taps, in this order on the logo and the version text, are what the test
        // expects to open AdminActivity, which follow then waits for.
        listOf(logo, version, version, logo, logo, version).forEach { it.performClick() }
        follow(main, AdminActivity::class.java)

        played.clear()
        main.open<Fragment>(NavigationItem.INICIO) // a tap in the side menu plays the kept sound
        // No extra wait is needed here: the sound has been recorded by the time open sees the new
        // fragment's view.
        assertEquals(listOf(chaChing), played)
    }

    @Test
    fun aboutBluetoothListsPairedPrinterSavesItAndPrintsEscPosStrips() {
        val device = pairedPrinter()
        // Binding to the Jicai print service is refused, so after 4 s of looper time the app has
        // fallen back to a BluetoothPrinter.
        shadowOf(app).declareActionUnbindable("com.iposprinter.iposprinterservice.IPosPrintService")
        val main = loginToMain()
        advance(4_000)
        assertTrue(app.defaultPrinter is BluetoothPrinter)
        val view = openAbout(main).view!!
        val button = view.findViewById<Button>(R.id.bt_bluetooth)
        button.performClick()
        val spinner = view.findViewById<Spinner>(R.id.sp_itens_bluetooth)
        // Entry 0 of the spinner is not a device; the paired printer is the first real entry.
        assertEquals("InnerPrinter", spinner.adapter.getItem(1))
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Once a device is chosen, the same button becomes the save action.
        assertEquals("SALVAR BT", button.text)
        button.performClick()
        // The save has gone through once the device's MAC can be read back from the app's config.
        idleUntil { ConfigUtils.getBluetoothPrinterMAC(main) == device.address }

        val resumo = main.open<ResumoFragment>(NavigationItem.RESUMO_DIA).view!!
        idleUntil { resumo.findViewById<TextView>(R.id.tv_valor_total).text.isNotEmpty() }
        val sent = ByteArrayOutputStream() // the printer's end of the socket
        // outputStreamSink is the far end of what the app writes to the Bluetooth socket. The
        // daemon thread copies it into sent under a lock, because the test thread reads sent at
        // the same time, and it stops when read returns -1.
        val sink = shadowOf(BluetoothPrinter.mbtSocket).outputStreamSink
        thread(isDaemon = true) { val b = ByteArray(4096); while (true) { val n = sink.read(b); if (n < 0) break; synchronized(sent) { sent.write(b, 0, n) } } }
        resumo.findViewById<Button>(R.id.bt_imprimir).performClick()
        // The job counts as finished when the last byte received is a line feed (0x0A).
        idleUntil { synchronized(sent) { sent.size() > 0 && sent.toByteArray().last() == 0x0A.toByte() } }
        val bytes = synchronized(sent) { sent.toByteArray() }
        // strips of at most 50 rows, each "ESC a 1" then a "GS v 0" raster
        assertEquals(listOf<Byte>(0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30), bytes.take(6))
        // A "GS v 0" command is laid out as 1D 76 30 m xL xH yL yH, so bytes 9 and 10 are the
        // strip's row count, low byte first. A 50-row strip gives yL 50 and yH 0, and 50 + 0 × 256
        // = 50.
        assertEquals(50, bytes[9] + bytes[10] * 256)
    }

    @Test
    fun aboutUpdateDownloadsWithProgressAndStartsInstall() {
        val main = loginToMain()
        TestApp.backend.setSetting("UPDATE", "VERSAO", "1.2.4")
        val view = openAbout(main).view!!
        view.findViewById<Button>(R.id.bt_atualizar_app).performClick()
        // Waits for the update offer, which appears because the server now reports 1.2.4.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val install = awaitInstallIntent()
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent's data path is the downloaded APK, and a non-zero length shows the
        // download wrote bytes to it.
        assertTrue(File(install.data!!.path!!).length() > 0)
        val progress = view.findViewById<ProgressBar>(R.id.pb_download)
        // Requiring progress > 0 rules out an untouched bar whose max is 0, where progress == max
        // would hold anyway.
        assertTrue(progress.progress > 0 && progress.progress == progress.max)
    }

    @Test
    fun withoutUpdateSplashAndAdminSayLatestAndCarryOn() {
        val login = splashToLogin()
        // With VERSAO reset to empty, the splash reports the installed version as the latest.
        assertTrue(ShadowToast.showedToast("Versão mais recente 1.2.3.3974"))
        ShadowToast.reset()
        // An empty terminal together with the admin password from the catalogue's APP map opens
        // AdminActivity instead of the main screen.
        login.findViewById<TextView>(R.id.ed_terminal).text = ""
        login.findViewById<EditText>(R.id.ed_password).setText(TestApp.backend.catalogueData.let { (it["APP"] as Map<*, *>)["DS_PWD_ADM"].toString() })
        login.findViewById<Button>(R.id.bt_login).performClick()
        val update = follow(login, AdminActivity::class.java).findViewById<Button>(R.id.bt_atualizar_app)
        update.performClick()
        // The button stays disabled while the version check runs and is enabled again once the
        // check is answered.
        assertTrue(!update.isEnabled)
        idleUntil { update.isEnabled }
        assertTrue(ShadowToast.showedToast("Versão mais recente 1.2.3.3974"))
    }

    @Test
    fun forcedUpdateAsksAndClosesOrUpdates() {
        splashToLogin() // the app in use gets told its version is too old (ShopCartFragment)
        val forced = Intent(app, SplashActivity::class.java).putExtra("FORCE_UPDATE", true)
        // On this first pass the server's version is unchanged, and refusing the forced update
        // closes the splash.
        val refused = Robolectric.buildActivity(SplashActivity::class.java, forced).setup().get()
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(refused.isFinishing)

        TestApp.backend.setSetting("UPDATE", "VERSAO", "1.2.4")
        // With a newer version on the server, accepting the update starts the download, which the
        // splash's own progress bar shows.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, forced).setup().get()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitInstallIntent()
        assertTrue(splash.findViewById<ProgressBar>(R.id.pb_download_splash).progress > 0)
    }

    @Test
    fun regionLogoZipReplacesBuiltInLogosAndAboutFetchesItAgain() {
        splashToLogin()
        val images = app.getDir("images", Context.MODE_PRIVATE)
        // The region's logo zip is fetched after the login screen appears; the wait lasts until
        // all four named images are unpacked.
        idleUntil { listOf("ic_splash", "ic_login", "ic_toolbar", "ic_impressao").all { File(images, "$it.png").exists() } }
        fun width(v: ImageView) = (v.drawable as BitmapDrawable).bitmap.width
        // A fresh splash reads the unpacked files. The logo widths of 320, 240 and 160 on splash,
        // login and main differ from the built-in logos.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(320, width(splash.findViewById(R.id.imageViewLogo)))
        val login = follow(splash, LoginActivity::class.java)
        assertEquals(240, width(login.findViewById(R.id.imageViewLogo)))
        login.findViewById<EditText>(R.id.ed_password).setText(TestApp.terminal["SENHA"].toString())
        login.findViewById<Button>(R.id.bt_login).performClick()
        val main = follow(login, MainActivity::class.java)
        assertEquals(160, width(main.findViewById(R.id.imageViewLogo)))
        // One second of looper time is enough for the Jicai printer to be found.
        advance(1_000) // the Jicai printer is found
        val results = main.open<ResultadosFragment>(NavigationItem.RESULTADOS).view!!.findViewById<LinearLayout>(R.id.ll_listagem)
        (results.getChildAt(0) as ViewGroup).getChildAt(0).performClick() // "Todas"
        var ticket: ResultadosDialogFragment? = null
        // The ticket dialog is added under the tag "activity", and the wait lasts until its view
        // exists.
        idleUntil { ticket = main.supportFragmentManager.findFragmentByTag("activity") as? ResultadosDialogFragment; ticket?.view != null }
        ticket!!.view!!.findViewById<View>(R.id.bt_print).performClick()
        idleUntil { app.printer.printed.isNotEmpty() }
        // The check counts pixels in column 190 of the first 200 rows that are grey, meaning red
        // equals blue with red between 0x80 and 0xB0. A 96-row grey logo gives about 96 such
        // pixels, enough to pass 90; a 10-row logo could not.
        val page = app.printer.printed.last().inputStream().use { BitmapFactory.decodeStream(it) }
        // ic_impressao (384 x 96, grey) heads the ticket, where the built-in logo would be 19 x 10
        assertTrue((0 until 200).count { y -> page.getPixel(190, y).let { Color.red(it) == Color.blue(it) && Color.red(it) in 0x80..0xB0 } } >= 90)

        // With every image deleted, the About screen's image update must download them again.
        images.listFiles()!!.forEach { it.delete() }
        openAbout(main).view!!.findViewById<Button>(R.id.bt_atualizar_imagens).performClick()
        idleUntil { ShadowToast.showedToast("Imagens atualizadas") }
        assertTrue(File(images, "ic_impressao.png").exists())
    }

    /** The WebView screen's page polls waiting in the main looper's queue. */
    private fun pagePolls(): Int {
        // Walks MessageQueue's private linked list by reflection: mMessages is the head and each
        // Message's next field points to the following message. Only messages whose callback class
        // name starts with WebViewActivity's name are counted, as the names of its nested classes
        // do.
        val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        val head = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(Looper.getMainLooper().queue) as Message?
        return generateSequence(head) { next.get(it) as Message? }.count { it.callback?.javaClass?.name?.startsWith(WebViewActivity::class.java.name) == true }
    }

    @Test
    fun splashPassesOverAPairedDeviceWhoseNameIsNotKnownYet() {
        val bt = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bt).setEnabled(true)
        // The bonded device is given no name, so its name reads as null.
        shadowOf(bt).setBondedDevices(setOf(bt.getRemoteDevice("00:11:22:33:44:66")))
        advance(1_000)
        assertTrue(app.defaultPrinter.isConnected()) // so the splash lists the paired devices
        // The test passes if the splash still reaches the login screen while listing a device that
        // has no name.
        splashToLogin()
    }

    @Test
    fun webViewModePrintsThePagesImageOnJicai() {
        // WEB_VIEW set to "1" makes the splash open WebViewActivity instead of the login screen.
        TestApp.backend.setSetting("CONFIG", "WEB_VIEW", "1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val web = follow(splash, WebViewActivity::class.java)
        advance(1_000)
        assertTrue(app.defaultPrinter is JicaiPrinter && app.defaultPrinter.isConnected())
        val page = shadowOf(web.findViewById<WebView>(R.id.webView))
        // The shadowed WebView loads no page, so the test reports the page as finished by hand.
        page.webViewClient.onPageFinished(web.findViewById(R.id.webView), page.lastLoadedUrl)
        idleUntil { page.lastEvaluatedJavascriptCallback != null }
        assertTrue(page.lastEvaluatedJavascript.contains("callFromAndroid"))
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The value comes back as a quoted JSON string, the form evaluateJavascript returns
        // strings in. It wraps a 200 × 80 black PNG in a base64 data URL.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"")
        idleUntil { app.printer.printed.isNotEmpty() }
        // A printed width of 200 shows the page's image was printed at its own width.
        assertEquals(200, app.printer.printed.last().inputStream().use { BitmapFactory.decodeStream(it) }.width)

        page.webViewClient.onPageFinished(web.findViewById(R.id.webView), page.lastLoadedUrl) // the page finishes again
        // After the page finishes a second time, only one poll is pending, not two.
        assertEquals(1, pagePolls())
        InstrumentationRegistry.getInstrumentation().runOnMainSync { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(web) }
        // Destroying the activity removes its pending poll from the queue.
        assertEquals(0, pagePolls())
    }

    @Test
    fun jicaiServiceLostIsNoLongerConnected() {
        splashToLogin()
        advance(1_000)
        assertTrue(app.defaultPrinter is JicaiPrinter && app.defaultPrinter.isConnected())
        val jicai = ComponentName("com.iposprinter.iposprinterservice", "com.iposprinter.iposprinterservice.IPosPrintService")
        // Every bound connection is told that the Jicai component disconnected.
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(jicai) } // the service's process dies
        assertFalse(app.defaultPrinter.isConnected())
    }

    @Test
    fun withoutPrinterServicesFallsBackToBluetoothAndSaysNoPrinter() {
        shadowOf(app).declareActionUnbindable("com.iposprinter.iposprinterservice.IPosPrintService")
        splashToLogin()
        // Sixteen seconds of looper time let the whole printer search run without any service
        // answering.
        advance(16_000)
        assertTrue(app.defaultPrinter is BluetoothPrinter)
        assertTrue(ShadowToast.showedToast("Nenhuma impressora encontrada"))
    }

    @Test
    fun aboutUpdateWhoseDownloadFailsStartsNoInstall() {
        val main = loginToMain()
        TestApp.backend.setSetting("UPDATE", "VERSAO", "1.2.4")
        val button = openAbout(main).view!!.findViewById<Button>(R.id.bt_atualizar_app)
        button.performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // ARQUIVO is changed only after the offer is on screen, so the download asks for a
        // different file than the one offered.
        TestApp.backend.setSetting("UPDATE", "ARQUIVO", "outra.apk") // the offered file is gone when the download asks for it
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { button.isEnabled }
        // Drains every started intent; none of them may be an install.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    /** CustomImageHelper unpacks the region's logo zip with ZipFileHelper; its files may sit in a folder that has no entry of its own. */
    @Test
    fun logoZipWithFilesInAFolderUnpacks() {
        splashToLogin()
        val dir = app.getDir("images", Context.MODE_PRIVATE)
        idleUntil { File(dir, "ic_splash.png").exists() } // the region's own logo zip is in
        // The zip has a single entry, "logos/ic_splash.png", with no separate "logos/" directory
        // entry.
        ZipOutputStream(File(dir, "logo.zip").outputStream()).use { z -> z.putNextEntry(ZipEntry("logos/ic_splash.png")); z.write(byteArrayOf(1, 2, 3)); z.closeEntry() }
        assertTrue(ZipFileHelper().unpackZip(dir.path, "logo.zip"))
        // Three bytes under logos show that the folder was created from the file's path and the
        // entry's data was written in full.
        assertEquals(3L, File(dir, "logos/ic_splash.png").length())
    }
}
