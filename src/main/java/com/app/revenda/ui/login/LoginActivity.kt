/*
 * Runs the login screen. On creation it may connect a Bluetooth printer, creates a LoginPresenter
 * with the application's API and attaches itself as its view, shows the device serial and version,
 * pre-fills the terminal from stored auth, swaps in a custom logo and starts location. The login
 * button either opens the admin screen or hands terminal and password to the presenter. The
 * presenter then drives the screen through the LoginContract.View members (loader, alerts,
 * terminal_id, main screen). The presenter is detached in onDestroy.
 */
package com.app.revenda.ui.login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.LoaderHelper
import com.app.revenda.utils.LocationHelper
import com.app.revenda.utils.SoundHelper

import io.realm.Realm

class LoginActivity : AppCompatActivity(), LoginContract.View {
    private var loader: LoaderHelper? = null

    override var context: Context = this

    /**
     * Each assignment also writes the value into the ed_terminal view, so the presenter updates
     * the screen just by setting this property. The initializer does not run the setter, but any
     * later assignment must happen after setContentView.
     */
    override var terminal_id: String = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.ed_terminal)
                .text = value
        }

    private lateinit var presenter: LoginPresenter

    fun connectBluetoothPrinter() {
        // Bluetooth is enabled first; only in its callback is the printer connected, using the MAC
        // stored in ConfigUtils, and the outcome goes to onBTPrinterResult.
        BluetoothPrinter.enableBluetoothOnDevice(this) {
            BluetoothPrinter.connectDeviceByMAC(ConfigUtils.getBluetoothPrinterMAC(this@LoginActivity)) {
                onBTPrinterResult(it)
            }
        }
    }

    fun onBTPrinterResult(result: Boolean) {
        // Posted to the main looper so the Toast or Snackbar is built on the UI thread, whichever
        // thread delivers the result.
        Handler(Looper.getMainLooper()).post {
            try {
                var str: String
                if (result) {
                    str = "Impressora BT conectada com sucesso"
                    Toast.makeText(this@LoginActivity, str, Toast.LENGTH_LONG).show()
                } else {
                    str = "Problema para conectar a impressora BLUETOOTH"
                    // On failure a Snackbar offers a retry, which runs connectBluetoothPrinter
                    // again. setDuration(30000) replaces LENGTH_LONG, so it stays up for 30
                    // seconds.
                    var mSnackbar = Snackbar.make(findViewById<View>(android.R.id.content), str, Snackbar.LENGTH_LONG)
                        .setAction("TENTAR DENOVO") {
                            connectBluetoothPrinter()
                        }.setDuration(30000)
                    mSnackbar.show()
                }
            } catch (ex: Exception) {
                Log.d("RevendaApplication", ex.message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Connection is tried only when a non-empty MAC is stored and BluetoothPrinter.isUsed is
        // true.
        if (ConfigUtils.getBluetoothPrinterMAC(this).length > 0 && BluetoothPrinter.isUsed) {
            connectBluetoothPrinter()
        }

        // The view must be attached before any login click, because the presenter reads
        // view!!.context.
        presenter = LoginPresenter((application as RevendaApplication).defaultApi)
        presenter.attachView(this)
        presenter.start()

        // The loader is bound to the container that holds the login button.
        loader = LoaderHelper(this, findViewById<Button>(R.id.bt_login).parent as ViewGroup)

        findViewById<Button>(R.id.bt_login).setOnClickListener {
            login(it)
        }

        // Builds text such as "Serial: <id>  - Dev/Loc", with each suffix added only when its
        // developer-device check is true.
        findViewById<TextView>(R.id.tv_device_id).text = "Serial: ${DeviceUtils.getDeviceId(this)} ${if(DeviceUtils.checkIsDeveloperDevice(this)) " - Dev/" else ""}${if(DeviceUtils.checkIsDeveloperLocalDevice(this)) "Loc" else ""}" +
                "\nVer: 1.2.3.3974"

        //If app has credentials so fill the terminal field
        terminal_id = AuthHelper.getAuth(context)?.id ?: ""
        
        val cImageHelper = CustomImageHelper(this)
        val customIcon = cImageHelper.getDrawable("ic_login.png")
        if (customIcon != null) {
            val iconLogin = findViewById<ImageView>(R.id.imageViewLogo)
            iconLogin.setImageDrawable(customIcon)
        }
        LocationHelper.startLocation(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Location starts again only if the first permission in the result was granted.
            LocationHelper.MY_PERMISSION_LOCATION -> {
                if ((grantResults.isNotEmpty()) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    LocationHelper.startLocation(this)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After detaching, a startup request still in flight returns early in its callback instead
        // of touching this view.
        presenter.detachView()
    }

    private fun loadAppConfig(): AppConfig? {
        // use closes the Realm instance after the first AppConfigRealm is read.
        Realm.getDefaultInstance().use {
            val config = it.where(AppConfigRealm::class.java).findFirst()
            return config?.toObject()
        }
    }

    private fun login(btView: View) {
        globalOnClick()
        val terminal = findViewById<TextView>(R.id.ed_terminal).text.toString()
        val password = findViewById<EditText>(R.id.ed_password).text.toString()
        val config = loadAppConfig()
        // The admin screen opens only when a config exists, the terminal field is empty and the
        // password equals the admin password. In every other case the presenter authenticates.
        if (config != null && (terminal.isEmpty() &&
            password == config.adminPassword)) {
            showAdminUi()
        } else {
            presenter.authenticate(terminal, password)
        }
    }

    fun globalOnClick(view: View? = null) {
        SoundHelper.playSound(context)
    }
    
    private fun showAdminUi() {
        startActivity(Intent(this, AdminActivity::class.java))
        finish()
    }

    private fun recoveryPassword(view: View) {
        showAlert("Atenção!", "Entre em contato com o suporte para recuperação de senha.")
    }

    override fun showMainUi() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * The title is ignored. With no message the loader shows "Carregando...", and nothing happens
     * if the loader is still null.
     */
    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            if (loader != null) {
                loader!!.enableOn(findViewById<Button>(R.id.bt_login), message ?: "Carregando...")
            }
        } else {
            if (loader != null) {
                loader!!.disableOn(findViewById<Button>(R.id.bt_login))
            }
        }
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, id ->
                dialog.dismiss()
            }
            .show()
    }
}
