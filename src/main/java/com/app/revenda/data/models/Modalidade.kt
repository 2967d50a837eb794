/*
 * Modality of a product as the server sends it: Jackson maps each upper-snake JSON key to one
 * constructor value, and the class is Serializable. Two values are never read from or written to
 * JSON: produto, which links back to the owning product, and tipoCalculoVlPalpite. Both start null
 * and must be set after parsing. The combined-bet list is derived on each read from the
 * comma-separated combinacoes text, and isCombinada tests that derived list.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * qtMinCaracteresPalpite and qtMaxCaracteresPalpite are the only constructor values that stay
 * mutable after parsing. The four lists and qtPremiosTelaPrincipal are nullable, so callers must
 * handle a missing JSON value.
 */
data class Modalidade(
        @JsonProperty("NR_ORD")
        val nrOrdemNoProduto: Int,

        @JsonProperty("NO_MODAL")
        val nomeModalidade: String,

        @JsonProperty("ID_MODAL")
        val idModalidade: String,

        @JsonProperty("DS_MODAL")
        val dsModalidade: String,

        @JsonProperty("DS_SIGLA")
        val dsSigla: String,

        @JsonProperty("QT_MIN_CARAC")
        var qtMinCaracteresPalpite: Int,

        @JsonProperty("QT_MAX_CARAC")
        var qtMaxCaracteresPalpite: Int,

        @JsonProperty("QT_DIG_PALP")
        val palpiteQtDigitos: Int,

        @JsonProperty("IN_ORD_PALP")
        val ordenarPalpites: Boolean,

        @JsonProperty("IN_USA_COT_PREM")
        val usaCotacaoPremios: Boolean,

        @JsonProperty("NR_RANGE_MIN")
        val rangeMin: Long,

        @JsonProperty("NR_RANGE_MAX")
        val rangeMax: Long,

        @JsonProperty("IN_EXIB_VL_APOSTA")
        val exibirCampoValorAposta: Boolean,

        @JsonProperty("IN_EXIB_FAT_MULT_DIV")
        val exibirCampoFatorMultiplicacaoDivisao: Boolean,

        @JsonProperty("IN_REP_DEZ")
        val podeRepetirDezena: Boolean,

        @JsonProperty("TP_CALC_COMB")
        val calculoCombinada: Int, // 0: quantidade de números, 1: inversões, 2: combinações

        @JsonProperty("CD_VALORES")
        val cdValores: List<Double>?,

        @JsonProperty("QT_MAX_PALP_SEL")
        val prognosticoMaxPalpitesSelecionaveis: List<Int>?,

        @JsonProperty("VL_COT")
        val vlCotacao: List<Int>?,

        @JsonProperty("VL_LIM_APOSTA")
        val vlLimiteAposta: Double,

        @JsonProperty("QT_PREM_TELA")
        val qtPremiosTelaPrincipal: Int?,

        @JsonProperty("CD_PREM")
        val cdPremios: List<Int>?,

        @JsonProperty("DS_COMB")
        val combinacoes: String?, // Combinações separadas por vírgula

        @JsonProperty("ID_MODAL_VALENDO")
        val lstIdModalidadeValendo: List<String>?
) : Serializable {

    /**
     * Set by whoever lists the modalities of a product; it points back, so it is never serialized.
     */
    @JsonIgnore
    var produto: Produto? = null

    /**
     * Kinds of calculation of the value per palpite (see CalculationHelper); null counts every kind.
     */
    @JsonIgnore
    var tipoCalculoVlPalpite: List<String>? = null

    // Recomputed on every read: split on commas, trim each part, then drop blanks. For example "
    // 12, ,34 " gives [12, 34]. It is null when combinacoes is null. @get: puts JsonIgnore on the
    // getter, so Jackson neither writes the derived list nor expects it in input.
    @get:JsonIgnore
    val lstCombinacoes: List<String>?
        get() = combinacoes?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }

    // True only when at least one non-blank entry remains. A null, empty or comma-only value such
    // as ",," counts as not combined.
    @JsonIgnore
    fun isCombinada(): Boolean = !lstCombinacoes.isNullOrEmpty()

    /**
     * Shown on tickets and cart rows: the description only.
     */
    override fun toString(): String = dsModalidade
}
