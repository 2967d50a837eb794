/*
 * Serializable cache record holding optional ids, a mutable list of BilheteUnicoCache entries and
 * a version string.
 */
package com.app.revenda.data.models

import java.io.Serializable

class ApostaUnicoCache(
    var idUnico: String? = null,
    var idBilheteUnico: String? = null,
    var idHistorico: String? = "",
    var bilhetes: MutableList<BilheteUnicoCache> = ArrayList(),
    var version: String = "") : Serializable {

    fun toApostaUnico(aposta: ApostaUnico) {
    }
}
