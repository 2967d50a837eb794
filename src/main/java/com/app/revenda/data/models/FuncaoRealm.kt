package com.app.revenda.data.models

import io.realm.RealmObject

/**
 * Modelo de função do aplicativo
 * @property nome Título da função
 * @property ordem Ordem de exibição do menu
 * @property id ID da função
 * @property dsLabel Descrição da função
 * @property imIcone Ícone principal do menu
 * @property imIconeLateral Ícone lateral do menu
 * @property dsLink Link da função
 * @property dsCor Cor do menu
 */
open class FuncaoRealm(
    var nome: String = "",
    var ordem: Int = 0,
    var id: Int = 0,
    var dsLabel: String = "",
    var imIcone: String = "",
    var imIconeLateral: String = "",
    var dsLink: String = "",
    var dsCor: String = "") : RealmObject() {

    override fun toString(): String {
        return nome
    }

    /**
     * Arguments are positional and most share type String. Their order must track Funcao's
     * constructor, because a swap would still compile.
     */
    fun toObject() = Funcao(nome, ordem, id, dsLabel, imIcone, imIconeLateral, dsLink, dsCor)
}
