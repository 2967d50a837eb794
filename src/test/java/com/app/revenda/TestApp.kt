package com.app.revenda

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.app.revenda.data.models.AppConfigRealm
import io.realm.Realm
import io.realm.RealmList
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import standin.printer.JicaiPrinterService

/**
 * The host's part, done before RevendaApplication builds its API, as on a configured device: the
 * device has an ANDROID_ID, the stored AppConfig points the app at the backend stand-in on
 * loopback, the Sunmi printer service is absent and the Jicai printer service is the stand-in.
 */
class TestApp : RevendaApplication() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5a3c9e71d2b4f608")
        org.robolectric.shadows.ShadowLog.stream = System.out
        Realm.init(this)
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.deleteAll()
                it.copyToRealm(AppConfigRealm(listUrl = RealmList<String>().apply { add(backend.tcpAddress) }, urlUpdate = backend.httpBase))
            }
        }
        val app = shadowOf(this)
        app.declareActionUnbindable("") // the Sunmi service SunmiPrinter binds (its action is left empty)
        val jicai = Intent("com.iposprinter.iposprinterservice.IPosPrintService").setPackage("com.iposprinter.iposprinterservice")
        printer = JicaiPrinterService()
        app.setComponentNameAndServiceForBindServiceForIntent(jicai, ComponentName(jicai.`package`!!, jicai.action!!), printer)
        super.onCreate()
    }

    lateinit var printer: JicaiPrinterService

    companion object {
        val backend: BackendStandIn by lazy { BackendStandIn().start() }
        /** The stand-in's terminal (ID, ID_REGIAO, SENHA, ...) from its catalogue. */
        val terminal get() = backend.catalogueData["TERMINAL"] as Map<*, *>
    }
}
