/*
 * Bet modes of the super25 product, each with a one-letter id and display name; only Dupla and
 * Terno report all-prizes as true.
 */
package com.app.revenda.data.models.enums

enum class Modalidadesuper25(override val produto: Produto = Produto.super25, override val id: String) :
    ModalidadeJogo {
    Simples(id = "A"),
    Dupla(id = "B"),
    Terno(id = "V");


    override fun toString(): String {
        return when (this) {
            Simples -> "Simples"
            Dupla -> "Dupla"
            Terno -> "Terno"
        }
    }

    fun isAllPremios(): Boolean {
        return when (this) {
            Simples -> false
            Dupla -> true
            Terno -> true
        }
    }
}
