/*
 * Reads the first stored AppConfigRealm row from the default Realm and returns toObject's result,
 * or null when there is no row; use closes the Realm afterward.
 */
package com.app.revenda.utils

import com.app.revenda.data.models.AppConfig
import com.app.revenda.data.models.AppConfigRealm
import io.realm.Realm

class AppConfigHelper {
    companion object {
        fun loadConfig(): AppConfig? {
            Realm.getDefaultInstance().use {
                return it.where(AppConfigRealm::class.java).findFirst()?.toObject()
            }
        }
    }
}
