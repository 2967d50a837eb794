/*
 * Serializable cached single ticket: bet date, lottery and product ids, description, guesses and
 * lottery ids, each defaulting to empty or zero.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable

class BilheteUnicoCache(
    var dataApostaAgendamento: String = "",
    var idLoteria: Int = 0,
    var idProduto: Int = 0,
    var dsLoteria: String = "",
    var palpites: MutableList<PalpiteUnicoCache> = arrayListOf(),
    var idLoterias: List<Int> = arrayListOf()
): Serializable {
    @JsonIgnore
    var loteria: Loteria? = null
}
