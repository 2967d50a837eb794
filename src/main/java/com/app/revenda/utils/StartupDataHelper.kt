/*
 * Fetches startup data from the server and caches it in Realm and shared preferences.
 * requestStartupInfo sends the saved CRC and the device id. On a response without error it stores
 * terminal auth, replaces the cached config, product and app-config rows, saves the new CRC,
 * stamps the load time, checks the logo and sets the default time zone. The config readers then
 * query the first ConfigRealm row. clearTerminalInvalido removes the same cached rows, resets the
 * CRC to 0 and clears auth.
 */
package com.app.revenda.utils

import android.content.Context
import android.util.Log
import com.app.revenda.data.database.ProdutoNovoRealm
import com.app.revenda.data.models.AppConfigRealm
import com.app.revenda.data.models.Config
import com.app.revenda.data.models.ConfigRealm
import com.app.revenda.data.models.FuncaoRealm
import com.app.revenda.data.models.StartupInfoNovo
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import io.realm.Realm
import java.util.TimeZone

class StartupDataHelper {

    companion object {
        const val STARTUP_KEY = "STARTUP_KEY_PREF"
        const val DT_LOADED = "DT_LOADED"

        /**
         * Requires a saved ConfigRealm row; if none exists, the !! throws instead of returning
         * null.
         */
        fun loadConfig(): Config? {
            Realm.getDefaultInstance().use { realm ->
                val config: ConfigRealm? =
                    realm.where(ConfigRealm::class.java).findFirst()
                return config!!.toObject()
            }
        }

        /**
         * Needs a saved config row, like loadConfig. Returns false when the stored idPrograma is
         * null or differs from the argument.
         */
        fun checkConfigProgram(idPrograma: String): Boolean {
            Realm.getDefaultInstance().use { realm ->
                val config: ConfigRealm? =
                    realm.where(ConfigRealm::class.java).findFirst()
                val savedConfig = config!!.toObject()
                return savedConfig?.idPrograma == idPrograma
            }
        }

        fun getConfigidPrograma(): String? {
            Realm.getDefaultInstance().use { realm ->
                val config: ConfigRealm? =
                    realm.where(ConfigRealm::class.java).findFirst()
                val savedConfig = config!!.toObject()

                // A row whose idPrograma is null yields "RP08". A missing row still throws at the
                // !! above.
                return savedConfig?.idPrograma ?: "RP08"
            }
        }

        fun requestStartupInfo(context: Context, apiInterface: ApiInterface, onResult: ((result: Boolean) -> Unit)) {

            val androidIdFormatted = DeviceUtils.getDeviceId(context)
            // The crc is 0 before the first save and after clearStartupInfoNovo.
            val data = mapOf<String, Any>(
                "crc" to StartupDataCRCHelper.getCRC(context),
                "did" to androidIdFormatted
            )

            apiInterface.sendEvent(
                event = RevendaAPIEvent.getStartupInfo,
                data = data,
                responseType = StartupInfoNovo::class.java
            ) { response ->
                try {
                    if (response.error == null) {
                        // When data is null, nothing is saved or authorized, but the timestamp and
                        // time zone are still set and onResult receives true.
                        response.data?.let { startupInfo ->
                            AuthHelper.setAuth(context = context, auth = startupInfo.terminalData)
                            saveStartupInfoNovo(context, startupInfo)
                        }

                        setLastUpdateStartupTimestamp(context)

                        CustomImageHelper(context).checkForLogo(false) {
                            Log.d("aki", it.toString())
                        }
                        // This comes after saveStartupInfoNovo so getTimeZone reads the config
                        // that was just stored.
                        TimeZone.setDefault(TimeZone.getTimeZone(getTimeZone()))
                        onResult(true)
                    } else {
                        onResult(false)
                        Log.d("StartupDataHelper", response.error.toString())
                    }
                } catch(ex : Exception) {
                    Log.d("StartupDataHelper", ex.toString())
                    onResult(false)
                }



            }
        }

        fun setLastUpdateStartupTimestamp(context: Context) {
            val sharedPref = context.getSharedPreferences(
                STARTUP_KEY,
                Context.MODE_PRIVATE
            )

            with(sharedPref.edit()) {
                putLong(DT_LOADED, System.currentTimeMillis())
                apply()
            }

        }

        /**
         * Returns 0 when no startup load has ever succeeded.
         */
        fun getLastUpdateStartupTimestamp(context: Context): Long {
            val sharedPref = context.getSharedPreferences(STARTUP_KEY, Context.MODE_PRIVATE)
            return  sharedPref.getLong(DT_LOADED, 0)
        }

        fun clearTerminalInvalido(context: Context) {
            // Cached rows and the CRC are reset before auth is removed. The zero CRC makes the
            // next request send 0.
            clearStartupInfoNovo(context)
            AuthHelper.clearAuth(context)
            Log.d("StartupDataHelper", "Limpando todos os dados ... modulo nao foi autorizado")
        }

        fun getTimeZone(): String {
            Realm.getDefaultInstance().use { realm ->
                val config: String? = realm.where(ConfigRealm::class.java).findFirst()?.toObject()?.timeZone
                // Both a missing config row and a null or empty timeZone give "America/Sao_Paulo".
                // For example, timeZone "" returns that default, while "America/Manaus" is
                // returned as stored.
                return if (config.isNullOrEmpty()){
                    "America/Sao_Paulo"
                }else{
                    config
                }
            }
        }

        private fun clearStartupInfoNovo(context: Context) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { transactionRealm ->
                    transactionRealm.delete(ConfigRealm::class.java)
                    transactionRealm.delete(ProdutoNovoRealm::class.java)
                    transactionRealm.delete(FuncaoRealm::class.java)
                    transactionRealm.delete(AppConfigRealm::class.java)
                    // This writes shared preferences through apply, not Realm, so a rollback of
                    // the transaction would not undo it.
                    StartupDataCRCHelper.setCRC(context, 0)
                }
            }
        }

        /**
         * The config table is always cleared and refilled. Products and app configs are replaced
         * only when their lists are non-null; otherwise the older rows stay. FuncaoRealm rows are
         * cleared together with app configs. The CRC falls back to 0 when info or its crc is null.
         */
        private fun saveStartupInfoNovo(context: Context, info: StartupInfoNovo?) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { transactionRealm ->
                    transactionRealm.delete(ConfigRealm::class.java)
                    transactionRealm.copyToRealm(info?.config?.toRealmObject())

                    info?.produtos?.let { list ->
                        transactionRealm.delete(ProdutoNovoRealm::class.java)
                        list.forEach { produto ->
                            transactionRealm.copyToRealm(produto.toRealmObject())
                        }
                    }

                    info?.appConfigs?.let {
                        transactionRealm.delete(AppConfigRealm::class.java)
                        transactionRealm.delete(FuncaoRealm::class.java)
                        transactionRealm.copyToRealm(it.toRealmObject())
                    }

                    StartupDataCRCHelper.setCRC(context, info?.crc ?: 0)
                }
            }
        }
    }
}
