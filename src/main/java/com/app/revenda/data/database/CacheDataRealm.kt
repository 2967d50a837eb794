/*
 * Realm-stored cached record, one row per unique id, converted to a plain CacheData via toObject.
 */
package com.app.revenda.data.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Default values give Realm the no-argument constructor it needs.
 */
open class CacheDataRealm(
    @PrimaryKey
    var id: String = "",
    var type: Int = 1,
    var data: String = "",
    var referenceDate: Date = Date(),
    var idLoteria: Int = 0,
    var crc: String ="") : RealmObject(){
    fun toObject() = CacheData(id, type, data, referenceDate, idLoteria, crc)
}
