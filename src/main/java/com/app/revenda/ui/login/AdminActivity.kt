/*
 * Runs the admin settings screen, which lists the stored server URLs, lets the user pick or type
 * one plus a retry count, and saves them merged into the single stored Realm config. After a
 * successful save the application reloads its config data, reconnects its API service and moves to
 * the login screen. A second button starts an update check whose download progress drives a
 * progress bar. The presenter is attached in onCreate and detached in onDestroy, and it calls back
 * through the View methods at the end.
 */
package com.app.revenda.ui.login

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.data.models.FuncaoRealm
import com.app.revenda.utils.UpdateHelper
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_admin.*
import kotlinx.android.synthetic.main.item_textview_simple.view.*

class AdminActivity : AppCompatActivity(), AdminContract.View {

    private lateinit var presenter: AdminPresenter
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        val app = application as RevendaApplication
        presenter = AdminPresenter(app.defaultApi)
        presenter.attachView(this)
        presenter.start()

        val config = loadConfig()

        lb_versao_admin.text = "Versão: 1.2.3.3974"

        val inflate = layoutInflater
        // Each stored URL becomes a tappable row that copies itself into ed_url; with no stored
        // config no rows are added.
        config?.listUrl?.forEach { url ->
            val newView = inflate.inflate(R.layout.item_textview_simple, ll_urls, false)
            newView.text1.text = url
            newView.setOnClickListener {
                ed_url.setText(url)
            }
            ll_urls.addView(newView)
        }

        bt_salvar_admin.setOnClickListener {
            save(it)
        }

        bt_atualizar_app.setOnClickListener {
          updateApp()
        }
    }

    fun updateApp() {

        // The button stays disabled until onComplete runs, so a second check cannot start while
        // one is running.
        bt_atualizar_app.isEnabled = false
        UpdateHelper().checkForUpdate(this, true,
            progressFunction = ::progressFunction,
            onComplete = {
                bt_atualizar_app.isEnabled = true
            }
        )

    }

    fun progressFunction(readed: Long, total: Long) {
        // The max is reset on every callback, so the bar always scales to the latest reported
        // total.
        pb_admin.max = total.toInt()
        pb_admin.progress = readed.toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    private fun loadConfig(): AppConfig? {
        // The record is converted with toObject inside use, which closes the Realm instance on
        // return, and the result is null when nothing is stored.
        Realm.getDefaultInstance().use { realm ->
            val config = realm.where(AppConfigRealm::class.java).findFirst()
            return config?.toObject()
        }
    }

    private fun save(view: View) {

        try {

            val config = loadConfig()

            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    // The functions are copied again with the record, so the old rows go first.
                    r.delete(FuncaoRealm::class.java)
                    // The typed URL is put before the stored list, e.g. "b" with stored ["a"]
                    // gives ["b", "a"]; every other field is carried over from the stored config,
                    // with a null urlUpdate stored as "".
                    r.copyToRealmOrUpdate(AppConfig(
                            listOf(ed_url.text.toString()) + config?.listUrl!!,
                            Integer.parseInt(ed_retry.text.toString()),
                            config.adminPassword,
                            config.networkTimeOut,
                            config.urlUpdate ?: "",
                            config.netProtocol,
                            config.gpsBlockFlag,
                            config.msgValidadePremio,
                            config.msgRodape,
                            config.funcoes
                    ).toRealmObject())
                }
            }

        } catch (ex: Exception) {
            // With no stored config or a non-numeric retry value nothing is saved, so the error is
            // shown and this screen stays, without reloading, reconnecting or going to login.
            Log.d("Admin", ex.toString())
            showAlert("Erro", "Configuração não salva: verifique os valores.")
            return
        }
        (application as RevendaApplication).loadConfigData()
        (application as RevendaApplication).reconnectApiService()
        // This point is only reached when the transaction finished without an exception.
        showMainUi()

    }

    override fun showMainUi() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            // The title and message arguments are not used; the dialog is indeterminate and cannot
            // be cancelled, and false dismisses only the last dialog shown.
            progressDialog = ProgressDialog.show(this, "", "Autenticando...", true, false)
        } else {
            progressDialog?.dismiss()
        }
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }
}
