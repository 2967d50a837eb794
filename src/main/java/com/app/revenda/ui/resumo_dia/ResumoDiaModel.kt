/*
 * Holds the day's sales summary as Jackson maps it from the JSON fields named in its annotations.
 */
package com.app.revenda.ui.resumo_dia

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

class ResumoDiaModel(
    @JsonProperty("dataEmissao") var dataEmissao: Date,
    @JsonProperty("terminal") var terminal: String,
    @JsonProperty("quantidade") var quantidade: Int,
    @JsonProperty("valorTotal") var valorTotal: Float)
