/*
 * Splash screen that runs an app update check, shows its download progress, and then opens either
 * a web view screen or the login screen. onCreate asks for storage permission, removes a package
 * installed under an older name and stops if it finds one, then runs the update check, either
 * behind a mandatory-update dialog or right away. openApp requests startup data, and once that
 * returns, a background thread polls flagDownloadFinished until the update callback has reported
 * false. Separately, when the application's default printer reports connected, Bluetooth is
 * enabled, each listed device named innerprinter is connected, and its MAC address is saved on
 * success.
 */
package com.app.revenda.ui.splash

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.models.ConfigRealm
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.webview.WebViewActivity
import com.app.revenda.utils.AndroidUtils
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.NetworkHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.UpdateHelper
import io.realm.Realm
import org.jetbrains.anko.toast

class SplashActivity : AppCompatActivity() {

    val MY_PERMISSION_WRITE_EXTERNAL = 777
    private lateinit var api: ApiInterface
    @Volatile var flagDownloadFinished = false
    var btChosenDevice: BluetoothDevice? = null

    /**
     * Does nothing when permission is already granted or when a rationale should be shown; the
     * cast requires context to be an Activity.
     */
    fun checkPermission(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only ask directly when no rationale needs to be shown
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(context,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSION_WRITE_EXTERNAL)
            }
        }
    }

    /**
     * Returns true after closing the task and starting removal of the old package, so onCreate
     * stops before any update check or navigation.
     */
    fun checkOldPackageName(): Boolean {
        val oldPackageName = "com.brloto.v12.revenda"
        if (AndroidUtils.isAppInstalled(this, oldPackageName)) {
            finishAffinity()
            AndroidUtils.uninstallApp(this, oldPackageName)
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val layout = findViewById<LinearLayout>(R.id.ll_updater)
        layout.visibility = View.GONE

        api = (application as RevendaApplication).getDefaultApi(this)
        checkPermission(this)

        if (checkOldPackageName()) {
            return
        }

        // With FORCE_UPDATE, "Não" closes every activity in the task, while "Sim" shows the
        // updater and opens the app only once the check reports false.
        if (intent.getBooleanExtra("FORCE_UPDATE", false)) {
            AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Atualização")
                    .setMessage("Houve uma atualização critica para o app e você não pode continuar a usa-la sem atualizar.\nCaso nao possa atualizar agora o app será fechado.")
                    .setPositiveButton("Sim") { _, _ ->
                        layout.visibility = View.VISIBLE
                        UpdateHelper().checkForUpdate(this, false, ::progressFunction) {
                            if (it == false) {
                                flagDownloadFinished = true
                                this.openApp()
                            }
                        }
                    }
                    .setNegativeButton("Não") { _, _ -> finishAffinity() }
                    .show()
        } else {
            layout.visibility = View.VISIBLE
            // The second argument is false when the connection is reported as wifi and true
            // otherwise; either way, a false result marks the download finished.
            if (NetworkHelper().hasInternet(this) == "wifi") {
                UpdateHelper().checkForUpdate(this, false, ::progressFunction) {
                    if (it == false) flagDownloadFinished = true
                }
            } else {
                UpdateHelper().checkForUpdate(this, true, ::progressFunction) {
                    if (it == false) flagDownloadFinished = true
                }
            }

            val bitmapLogo = CustomImageHelper(this).getDrawable("ic_splash.png")
            if (bitmapLogo != null) {
                findViewById<ImageView>(R.id.imageViewLogo).setImageDrawable(bitmapLogo)
            }
            // Called without waiting for the update check; the thread started in openApp blocks
            // until flagDownloadFinished is set.
            this.openApp()
        }

        if ((application as RevendaApplication).defaultPrinter.isConnected()) {
            // onListBluetooth receives the device list once Bluetooth is enabled; a false return
            // only shows a toast.
            if (!BluetoothPrinter.enableBluetoothOnDevice(this, ::onListBluetooth)) {
                toast("Problema para liberar bluetooth")
            }
        }
    }

    fun onListBluetooth(bluetoothList: List<BluetoothDevice>) {
        // Names are lowercased, so "InnerPrinter" also matches; if several devices match, each is
        // connected and btChosenDevice ends up as the last one.
        for (dv in bluetoothList) {
            val name = dv.name?.toLowerCase()
            if (name == "innerprinter") {
                BluetoothPrinter.connectDevice(dv, ::onBluetoothConnected)
                btChosenDevice = dv
            }
        }
    }

    fun onBluetoothConnected(result: Boolean) {
        // The connect callback may arrive off the main thread, so saving the MAC and showing
        // toasts run on the UI thread.
        runOnUiThread {
            if (result) {
                ConfigUtils.saveBluetoothPrinterMAC(this, btChosenDevice?.address!!)
                toast("Conectado a impressora")
            } else {
                toast("Problema para conectar na impressora")
            }
        }

    }

    fun progressFunction(readed: Long, total: Long) {
        // Long byte counts are narrowed to Int; for example, 1,048,576 read of 2,097,152 total
        // fills half the bar.
        findViewById<ProgressBar>(R.id.pb_download_splash).max = total.toInt()
        findViewById<ProgressBar>(R.id.pb_download_splash).progress = readed.toInt()
    }

    fun openApp() {
        StartupDataHelper.requestStartupInfo(this, this.api, {
            val backgroundThread = object : Thread() {
                override fun run() {
                    // Polls every 100 ms until the update callback sets the flag; the startup data
                    // request has already returned by this point.
                    while (!flagDownloadFinished) sleep(100)
                    // Uses the first ConfigRealm row and closes the Realm afterwards; a missing
                    // row or any value other than "1" gives false, which opens LoginActivity.
                    val flagWebView = Realm.getDefaultInstance().use { realm ->
                        realm.where(ConfigRealm::class.java).findFirst()?.toObject()?.flagWebView
                    } == "1"
                    this@SplashActivity.startActivity(Intent(this@SplashActivity, if (flagWebView) WebViewActivity::class.java else LoginActivity::class.java))
                    this@SplashActivity.finish()
                }
            }
            backgroundThread.start()
        })
    }
}
