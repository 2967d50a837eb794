/*
 * Holds configuration values as a Realm record and copies them into a Config through toObject,
 * turning the date into text.
 */
package com.app.revenda.data.models

import com.app.revenda.utils.extensions.asString
import io.realm.RealmObject
import java.util.Date

/**
 * Every parameter has a default, so Realm gets the no-argument constructor it needs, and the class
 * is open so Realm can subclass it.
 */
open class ConfigRealm(
    var dtSistema: Date = Date(),
    var timeZone: String = "",
    var maxDiasAgendamento: Int = 0,
    var qtdItensCarrinho: Int = 0,
    var qtdPalpites: Int = 0,
    var vlLimiteJogo: Double = 999.99,
    var flagWebView: String? = null,
    var idPrograma: String? = null,
    var imprimeBilhete: String? = null,
    var enviaBilheteWhats: String? = null
) : RealmObject() {

    /**
     * Null idPrograma becomes "RP08", while the other nullable fields pass through unchanged.
     */
    fun toObject() = Config(
        dtSistema.asString("dd/MM/yyyy HH:mm:ss"),
        timeZone,
        maxDiasAgendamento,
        qtdItensCarrinho,
        qtdPalpites,
        vlLimiteJogo,
        flagWebView,
        idPrograma ?: "RP08",
        imprimeBilhete,
        enviaBilheteWhats)
}
