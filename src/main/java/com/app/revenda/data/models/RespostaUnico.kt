/*
 * Wraps one bet response with its transaction id, security code, ticket id and bet date, and keeps
 * the tickets themselves as RespostaBilheteUnico entries.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable
import java.util.ArrayList

/**
 * The bilhetes default applies only when Kotlin code omits that argument.
 */
class RespostaUnico(
    @JsonProperty("I")//transacao
    var  idTransacao:Int?,
    @JsonProperty("S")//segurança
    var cdSegurancaUnico:String?,
    @JsonProperty("U")//unico
    var idBilheteUnico: String?,
    @JsonProperty("A")//data aposta
    var dtAposta:Long,
    @JsonProperty("B")//bilhetes
    var bilhetes:List<RespostaBilheteUnico>? = ArrayList()
):Serializable
{

}
