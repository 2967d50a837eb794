/*
 * Plain, Realm-free copy of a cached record, produced by CacheDataRealm.toObject.
 */
package com.app.revenda.data.database

import java.util.Date

class CacheData (
    var id: String,
    var type: Int,
    var data: String,
    var referenceDate: Date,
    var idLoteria: Int,
    var crc: String
)
