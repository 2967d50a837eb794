/*
 * Reads the update URL from the first AppConfigRealm in the default Realm, falling back to a fixed
 * address when none is stored, and saves or loads a Bluetooth printer MAC in private
 * SharedPreferences.
 */
package com.app.revenda.utils

import android.content.Context
import com.app.revenda.data.models.AppConfigRealm
import io.realm.Realm

class ConfigUtils {
    companion object {

        private const val CONFIG_TOKEN_KEY = "CONFIG_TOKEN_KEY"
        private const val LAST_BLUETOOTH_MAC = "CONFIG_TOKEN_KEY"

        fun loadUrlUpdate(indexUrl: Int = 0) : String {
            // `use` closes the Realm instance when the block ends, so only the block's returned
            // value is read afterwards.
            val appConfig = Realm.getDefaultInstance().use {
                it
                        .where(AppConfigRealm::class.java)
                        .findFirst()
                        ?.toObject()
            }
            return (appConfig?.urlUpdate ?: "http://203.0.113.10:8090/")
        }

        fun saveBluetoothPrinterMAC(context: Context, mac: String) {
            val sharedPref = context.getSharedPreferences(
                    CONFIG_TOKEN_KEY,
                    Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                // The preferences file and the key are both named by CONFIG_TOKEN_KEY; apply
                // writes in the background.
                putString(CONFIG_TOKEN_KEY, mac)
                apply()
            }
        }

        fun getBluetoothPrinterMAC(context: Context) : String {
            val sharedPref = context.getSharedPreferences(
                    CONFIG_TOKEN_KEY,
                    Context.MODE_PRIVATE)
             // Gives an empty string when no MAC has been saved.
             return sharedPref.getString(CONFIG_TOKEN_KEY,"")!!
        }
    }

}
