package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Tickets found by a ticket or pre-ticket search.
 */
class BuscaBilhete(
    @JsonProperty("bilhetes")
    val bilhetes: List<Jogo>
) : Serializable
