/*
 * Holds one prize entry mapped to the short JSON keys PR, VU and VT; a premio above 10 is read as
 * a span from its first to last digit by the label and size helpers.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class PremioNovo(
    @JsonProperty("PR")
    var premio: Int = 0,

    @JsonProperty("VU")
    var valor : Double = 0.0,

    @JsonProperty("VT")
    var valorTotal : Double = 0.0
) : Serializable {
    // Values above 10 encode a range by first and last digit, e.g. 15 -> "1-5º"
    @get:JsonIgnore
    val premioLabel: String
        get() = if(premio > 10)
            "${premio.toString().first()}-${premio.toString().last()}º"
        else {
            "${premio}º"
        }

    @JsonIgnore
    fun premioSize() =
        if(premio > 10)
            /**
             * Span length from digit chars, e.g. 15 gives 1+(5-1) = 5.
             */
            1+(premio.toString().last() - premio.toString().first())
        else{
            1
        }

    @JsonIgnore
    override fun toString(): String {
        return premio.toString()
    }


}
