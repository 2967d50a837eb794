/*
 * Realm-stored lottery definition that converts to the Loteria model via toObject; toString shows
 * only its name.
 */
package com.app.revenda.data.database

import com.app.revenda.data.models.Loteria
import io.realm.RealmList
import io.realm.RealmObject

open class LoteriaNovoRealm(
    var idLoteria: Int = 0,
    var dsLoteria: String = "",
    var horaLimite: String = "",
    var nrDiasSorteio: String = "",
    var feriados: RealmList<String> = RealmList(),
    var qtPremios: Int = 0) : RealmObject() {
    override fun toString(): String {
        return dsLoteria
    }

    fun toObject(): Loteria {
        // toList copies feriados into a plain List, so the result does not share the RealmList.
        return Loteria(dsLoteria, idLoteria, horaLimite, nrDiasSorteio, feriados.toList(), qtPremios)
    }
}
