/*
 * Serializable holder whose constructor fields all have defaults, so it can be built empty; the
 * resolved modalidade and produto objects are kept out of Jackson JSON.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable

class PalpiteUnicoCache(
    var idModalidade: String = "",
    var nrRepeticao : Int = 0,
    var premios: List<PremioNovo> = arrayListOf(),
    var numeros: List<String> = listOf(),
    var idProduto: Int = 0,
    var operacao: CreditoOperacao = CreditoOperacao.Dividir,
    var valorPalpite: Double = 0.0
) : Serializable{
    @JsonIgnore
    var modalidade : Modalidade? = null

    @JsonIgnore
    var produto : Produto? = null
}
