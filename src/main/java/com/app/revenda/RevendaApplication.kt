/*
 * Sets up the app at startup: it opens the Realm database and deletes its files if opening fails,
 * sets the default time zone, builds one shared API client and picks a printer. loadConfigData
 * copies the stored config into the URL list, protocol, timeout and retry fields. makeApiService
 * then uses those fields to choose TcpService or ApiService and wire up its connection callbacks.
 * After repeated failures, the connect-error callback moves indexUrl through the URL list, and
 * reconnectApiService reconnects to the address at that index.
 */
package com.app.revenda

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiService
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.data.remote.TcpService
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.printer.JicaiPrinter
import com.app.revenda.printer.Printer
import com.app.revenda.printer.SunmiPrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.StartupDataCRCHelper
import com.app.revenda.utils.StartupDataHelper
import io.realm.Realm
import java.io.File
import java.util.TimeZone

open class RevendaApplication : Application() {
    private var urlList:List<String> = emptyList()
    var indexUrl: Int =  0
    /**
     * Counts connection errors since the last success or address change; onConnect and
     * loadConfigData reset it.
     */
    private var counterError = 0
    private var retryQtd = 3
    private var timeOut = 40_000
    lateinit var defaultApi: ApiInterface
        private set
    var apiType = "TCP"
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // Runs before makeApiService reads AppConfigRealm, so a database that cannot be opened is
        // removed first.
        checkRealmMigration()
        TimeZone.setDefault(TimeZone.getTimeZone(StartupDataHelper.getTimeZone()))
        defaultApi = makeApiService()
        // Assigned here because the delayed checks below read defaultPrinter.
        defaultPrinter = SunmiPrinter(this)

        // Fall back from Sunmi to Jicai to Bluetooth printer when none is connected
        Handler(Looper.getMainLooper()).postDelayed({
            // The checks are chained: Sunmi after 1 s, Jicai 3 s later, Bluetooth 5 s after that,
            // and the toast 7 s later, about 16 s in total.
            if(!defaultPrinter.isConnected()){
                defaultPrinter = JicaiPrinter(this)
                Handler(Looper.getMainLooper()).postDelayed({
                    if(!defaultPrinter.isConnected()){
                        defaultPrinter = BluetoothPrinter()
                        Handler(Looper.getMainLooper()).postDelayed({
                            if(defaultPrinter.isConnected() == false){
                                Handler(Looper.getMainLooper()).postDelayed({
                                    Toast.makeText(this, "Nenhuma impressora encontrada", Toast.LENGTH_LONG).show()
                                }, 7000)
                            }
                        }, 5000)
                    }
                }, 3000)
            }
        }, 1000)

    }

    /**
     * Any exception while opening the default instance leads to deleting the database files, not
     * only a schema mismatch.
     */
    private fun checkRealmMigration(){
        try {
            val realm = Realm.getDefaultInstance()
            realm.close()
        } catch (ex: Exception) {
            deleteRealm()
        }
    }

    private fun deleteRealm() {
        try {
            StartupDataCRCHelper.setCRC(this, 0)
            val packageInfo: PackageInfo =
                packageManager.getPackageInfo(packageName, 0)
            val dataDir = packageInfo.applicationInfo.dataDir
            // Realm keeps three files under this name. Each delete logs only when it succeeds, so
            // a missing file is skipped silently.
            val realmFile = File("$dataDir/files/default.realm")
            if (realmFile.delete()) Log.d("Application", "default.realm deletado")
            val lockFile = File("$dataDir/files/default.realm.lock")
            if (lockFile.delete()) Log.d("Application", "default.realm.lock deletado")
            val managementFile = File("$dataDir/files/default.realm.management")
            if (managementFile.delete()) Log.d("Application", "default.realm.management deletado")

            } catch(ex: Exception) {
                Log.d("Application", "Problema na deleção do realm " + ex?.message)
            }
    }

    override fun onTerminate() {
        defaultApi.close()
        defaultPrinter.onDestroy()
        super.onTerminate()
    }

    /**
     * Resets the index and error count so a reload starts again at the first stored address, which
     * is also the value returned. A stored config with a null URL list throws here.
     */
    fun loadConfigData (): String{
        var endPointStr = ""
        val storedConfig = Realm.getDefaultInstance().use { realm ->
            realm.where(AppConfigRealm::class.java).findFirst()?.toObject()
        }
        indexUrl = 0
        counterError = 0
        if(storedConfig !== null) {
            urlList = storedConfig.listUrl ?: throw NullPointerException()
            apiType = storedConfig.netProtocol
            timeOut = storedConfig.networkTimeOut
            retryQtd = storedConfig.qtRetry
            endPointStr = storedConfig.listUrl!![indexUrl]
        }else{
            // Without a stored config, urlList keeps whatever an earlier load set.
            endPointStr = if(urlList.isEmpty()){
                "http://203.0.113.10:3009"
            }else{
                urlList.first()
            }
        }
        return endPointStr
    }

    /**
     * Uses the current indexUrl, which onConnectError may have moved on since the client was
     * built.
     */
    fun reconnectApiService(){
        with(defaultApi){
            close()
            // With no stored list, the address it was made with (the built-in one) is kept
            connect(urlList.getOrNull(indexUrl) ?: apiAddress)
            return
        }
    }
    private fun makeApiService(): ApiInterface {
        val TAG = "ApiInterface"
        var endPointStr = loadConfigData()
        // This override only changes the first address; rotation after errors still takes
        // addresses from urlList.
        if(DeviceUtils.checkIsDeveloperLocalDevice(this)) endPointStr = "http://203.0.113.10:3009"
        val api: ApiInterface = if(apiType == "TCP")
            TcpService(this, endPointStr)
        else
            ApiService(this, endPointStr)
        api.timeOut = timeOut

        // Resetting counterError here means only consecutive failures lead to an address change.
        api.onConnect = { socketId ->
            Toast.makeText(api.context, getString(R.string.conectado_com_sucesso)+" #$indexUrl", Toast.LENGTH_LONG).show()
            counterError = 0
            if(apiType != "TCP") {
                val userData = AuthHelper.getAuth(this)
                if (userData?.token != null) {
                    api.sendEvent(RevendaAPIEvent.atualizarToken, null) {}
                }
            }
        }
        api.onDisconnect = {
            Log.d(TAG, "Disconected from server $endPointStr")
            Handler(Looper.getMainLooper()).post(Runnable {
                Toast.makeText(api.context, getString(R.string.conexao_fechada)+" #$indexUrl", Toast.LENGTH_LONG).show()
            })
        }
        api.onConnectError = {
            if(urlList.isNotEmpty()) {
                // Example with retryQtd 3: errors one to four raise the counter to 4. On the fifth
                // error, 4 > 3, so the address changes, the counter resets to 0, and the increment
                // below makes it 1.
                if(counterError > retryQtd) {
                    indexUrl++
                    if (indexUrl > urlList.count() - 1) {
                        indexUrl = 0
                    }
                    // The next connection goes to this address.
                    endPointStr = urlList[indexUrl]
                    api.apiAddress = endPointStr
                    counterError = 0
                }
                counterError++
            }
            Log.d(TAG, "Error when trying to conect on server $endPointStr $counterError")
            Toast.makeText(api.context, R.string.erro_conexao, Toast.LENGTH_LONG).show()
        }
        api.onOtherDeviceConection = {
            try {
                Toast.makeText(
                    api.context,
                    R.string.logging_from_another_device,
                    Toast.LENGTH_LONG
                ).show()
                // If setMainActivity was never called, reading the lateinit property throws, and
                // the catch below logs it.
                mainActivity.logout()
            } catch (ex: Exception){
                Log.d("RevendaApplication", "${ex.message}")
            }
        }
        return api
    }

    fun setMainActivity(context: Context){
        // A context that is not a MainActivity makes this cast throw.
        mainActivity = context as MainActivity
    }

    fun getDefaultApi(context: Context): ApiInterface {
        // The client is shared, so callback toasts use whichever context requested it last.
        defaultApi.context = context
        return defaultApi
    }
    /**
     * Set only through setMainActivity; onOtherDeviceConection reads it to log the user out.
     */
    lateinit var mainActivity: MainActivity
    lateinit var  defaultPrinter: Printer

}
