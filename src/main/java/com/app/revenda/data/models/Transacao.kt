/*
 * Maps one request from JSON with its ID, send date, nullable return date, status string and type
 * string; unlike its neighbours it is not Serializable.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

class Transacao(@JsonProperty("ID_REQUISICAO")var id: String,
                @JsonProperty("DT_ENVIO")var dataEnvio: Date,
                @JsonProperty("DT_RETORNO")var dataRetorno: Date?,
                @JsonProperty("IN_SITUACAO")var situacao: String,
                @JsonProperty("DS_TIPO")var tipo: String) {
}
