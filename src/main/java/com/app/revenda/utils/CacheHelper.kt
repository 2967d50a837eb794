/*
 * Stores, looks up and purges day-keyed cache rows in the default Realm, each tagged with a cache
 * type and lottery id and holding an object serialized to JSON. saveCacheData and getCacheData
 * both cut the reference date down to its day by formatting and reparsing it, so a lookup matches
 * a save made at any hour of that day. Each method opens its own Realm instance and closes it when
 * done.
 */
package com.app.revenda.utils

import android.util.Log
import com.app.revenda.data.database.CacheData
import com.app.revenda.data.database.CacheDataRealm
import com.app.revenda.data.database.CacheType
import com.app.revenda.utils.extensions.addDays
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import io.realm.Realm
import java.util.Date

/**
 * Cache usando realm.
 */
class CacheHelper {

    companion object {

        /**
         * Limpa o cache antigo
         */
        fun clearOldCache() {
            // Rows whose referenceDate is earlier than the date addDays(-11) gives from now are
            // deleted in a single transaction.
            Realm.getDefaultInstance().use {
                it.executeTransaction { realm ->
                    realm.where(CacheDataRealm::class.java).lessThan("referenceDate", Date().addDays(-11)).findAll()
                            .deleteAllFromRealm()
                }
            }
        }

        fun saveCacheData(type: CacheType, data: Any, referenceDate: Date, crc: String, idLoteria: Int) {

            try {
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        val cacheDataRealm = CacheDataRealm(
                                "${type.value}$idLoteria${referenceDate.asString("ddMMyyyy")}",
                                type.value,
                                data.toJSON() ?: "",
                                dateParse(referenceDate.asString("dd/MM/yyyy"), "dd/MM/yyyy"),
                                idLoteria,
                                crc
                        )
                        // An object already stored with the same primary key is overwritten rather
                        // than duplicated.
                        realm.copyToRealmOrUpdate(cacheDataRealm)
                    }
                }

            } catch (ex: Exception) {
                // Failures are only logged; the caller gets no signal that nothing was saved.
                Log.d("CacheHelper",ex.message!!)
            }

        }

        fun getCacheData(type: CacheType, referenceDate: Date, idLoteria: Int): CacheData? {
            // Returns null when no row matches; the row is converted before use closes the Realm.
            Realm.getDefaultInstance().use { realm ->
                return realm.where(CacheDataRealm::class.java)
                        .equalTo("type", type.value)
                        .equalTo("referenceDate", dateParse(referenceDate.asString("dd/MM/yyyy"), "dd/MM/yyyy"))
                        .equalTo("idLoteria", idLoteria)
                        .findFirst()
                        ?.toObject()
            }

        }

    }
}
