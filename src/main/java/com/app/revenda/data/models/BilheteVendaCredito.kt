/*
 * Serializable credit sale ticket mapped from the JSON keys ter, dt, codigo_acesso and vl; the
 * customer phone is set locally and kept out of JSON.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class BilheteVendaCredito(
    @JsonProperty("ter")
    val agente: String,

    @JsonProperty("dt")
    val dataEmissao: String,

    @JsonProperty("codigo_acesso")
    val codigo: String?,

    @JsonProperty("vl")
    val valorTotal: Float?,
): Serializable {

    @JsonIgnore
    var celularCliente = ""

}
