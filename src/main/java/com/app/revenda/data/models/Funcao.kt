package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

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
data class Funcao (
    @JsonProperty("NO_OPC_APP")
    val nome: String,

    @JsonProperty("NR_ORD_OPC_APP")
    val ordem: Int,

    @JsonProperty("ID_OPC_APP")
    val id: Int,

    @JsonProperty("DS_OPC_APP")
    val dsLabel: String,

    @JsonProperty("IM_ICO_OPC_APP")
    val imIcone: String,

    @JsonProperty("IM_ICO_MENU_OPC_APP")
    val imIconeLateral: String,

    @JsonProperty("DS_LINK_OPC_APP")
    val dsLink: String,

    @JsonProperty("DS_COR_OPC_APP")
    val dsCor: String) : Serializable {

    /**
     * Replaces the data class's generated toString with nome alone. Any view that renders items
     * through toString, such as a list or spinner, therefore shows only the function title.
     */
    override fun toString(): String {
        return nome
    }
}
