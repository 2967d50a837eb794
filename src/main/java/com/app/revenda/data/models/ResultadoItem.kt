/*
 * Maps one result entry from JSON: a required description plus an optional prize list, sum and
 * result string.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class ResultadoItem(
    @JsonProperty("DES")
    val descricao:String,
    @JsonProperty("PREMIOS")
    val premios:List<String>?,
    @JsonProperty("SOMA")
    val soma:String?,
    @JsonProperty("RES")
    val resultado:String?
):Serializable
{
}
