/*
 * Contract of a game modality: its product and its identifier.
 */
package com.app.revenda.data.models.enums

interface ModalidadeJogo {
    val produto: Produto
    val id: String
}
