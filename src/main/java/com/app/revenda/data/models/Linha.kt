/*
 * One ticket line read from JSON. Every field is nullable, and Impressao.buildTicket chooses the
 * line kind and fills in defaults for missing fields.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Linha(

    @JsonProperty("line")
    var line: Boolean?,

    @JsonProperty("img")
    var img: String?,

    @JsonProperty("text")
    var text: String?,

    @JsonProperty("fontType")
    var fontType: String?,

    @JsonProperty("fontSize")
    var fontSize: Float?,

    @JsonProperty("align")
    var align: String?,

    @JsonProperty("breakLine")
    var breakLine: Boolean?,

    @JsonProperty("isLabel")
    var isLabel: Boolean?,

    @JsonProperty("breakLineCharacter")
    var breakLineCharacter: String?

) : Serializable
