/*
 * Maps a results payload with a region, a date, a required message and a list of
 * ResultadoModalidade entries.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class Resultado(
  @JsonProperty("REGIAO")  val idRegiao:  String?,
  @JsonProperty("DATA")  val data: String?,
  @JsonProperty("MSG")   val msg: String,
  @JsonProperty("MODALIDADES")  val modalidades: List<ResultadoModalidade>?
):Serializable
{
}
