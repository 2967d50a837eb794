/*
 * Holds one ticket from a bet response, read from JSON through single-letter Jackson keys and kept
 * Serializable so the whole object can be passed around.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable
import java.util.ArrayList

/**
 * Key T nests tickets of this same type, so each ticket can carry a list of further tickets.
 */
class RespostaBilheteUnico (
    @JsonProperty("D")
    var dtConcurso: Long,
    @JsonProperty("L")
    var inLoteria: Int,
    @JsonProperty("R")
    var cdRaspadinha: Int,
    @JsonProperty("M")
    var idMovimento: Long,
    @JsonProperty("S")
    var cdSeguranca: String?,
    @JsonProperty("C")
    var idConcurso: Int,
    @JsonProperty("O")
    var resultado: String?,
    @JsonProperty("J")
    var nrJogo: Int,
    @JsonProperty("T")
    var teimosinhas: List<RespostaBilheteUnico>?=ArrayList(),
    @JsonProperty("MB")
    var milharBrinde: String?,
    @JsonProperty("MSG_CAB")
    var msgCabecalho:String?
): Serializable
{

}
