package com.app.revenda.data.database

/**
 * Kind of a cached row; value is what CacheDataRealm.type stores.
 */
enum class CacheType(val value: Int) {
    EXTRATO(1),
    RESULTADOS(2)
}
