/*
 * Single bet mode of the Pickshow product, with id "e" and its display name.
 */
package com.app.revenda.data.models.enums

enum class ModalidadePickshow(override val produto: Produto = Produto.Pickshow, override val id: String = "e") : ModalidadeJogo  {
    Pickshow;

    override fun toString(): String {
        return when(this){
            Pickshow -> "Pickshow"
        }
    }
}
