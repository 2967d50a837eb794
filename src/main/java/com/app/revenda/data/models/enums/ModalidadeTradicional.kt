/*
 * Defines the bet modes of the Tradicional product, each with a one-letter id, and gives per-mode
 * entry rules: the largest number accepted, how many numbers make up one guess, an input mask and
 * a zero-padded format. The three dezena-based modes share the 99 limit and two-digit format and
 * differ only in how many numbers they take.
 */
package com.app.revenda.data.models.enums

enum class ModalidadeTradicional(override val produto: Produto = Produto.Tradicional, override val id: String) :
    ModalidadeJogo {
    Milhar(id = "M"),
    MilharCombinada(id = "N"),
    Centena(id = "C"),
    CentenaCombinada(id = "F"),
    Dezena(id = "Z"),
    DuplaDezenas(id = "D"),
    TernoDezenas(id = "T");


    override fun toString(): String {
        return when (this) {
            Milhar -> "Milhar"
            Centena -> "Centena"
            MilharCombinada -> "Milhar Combinada"
            CentenaCombinada -> "Centena Combinada"
            Dezena -> "Dezena"
            DuplaDezenas -> "Dupla de Dezenas"
            TernoDezenas -> "Terno de Dezenas"
        }
    }

    /**
     * Upper bound for a typed number: DuplaDezenas and TernoDezenas return 99 because each
     * two-digit group is checked on its own, as their masks show.
     */
    fun getMaxNumber(): Int {
        when (this) {
            Milhar -> return 9999
            Centena -> return 999
            MilharCombinada -> return 9999
            CentenaCombinada -> return 999
            Dezena -> return 99
            DuplaDezenas -> return 99
            TernoDezenas -> return 99
        }
        return 0;
    }

    /**
     * Only DuplaDezenas (2) and TernoDezenas (3) take several numbers per guess, and every other
     * mode falls to 1. This matches the hyphen-separated groups in getMask.
     */
    fun getQtdNums(): Int {
        when (this) {
            DuplaDezenas -> return 2
            TernoDezenas -> return 3
            else -> {}
        }
        return 1;
    }

    /**
     * True only for the multi-number dezena modes.
     */
    fun isAllPremios(): Boolean {
        return when (this) {
            Milhar -> false
            Centena -> false
            MilharCombinada -> false
            CentenaCombinada -> false
            Dezena -> false
            DuplaDezenas -> true
            TernoDezenas -> true
        }
    }

    fun getMask(): String {
        return when (this) {
            Milhar -> "####"
            MilharCombinada -> "####"
            Centena -> "###"
            CentenaCombinada -> "###"
            Dezena -> "##"
            DuplaDezenas -> "##-##"
            TernoDezenas -> "##-##-##"
        }
    }

    /**
     * Pattern for a single number, one zero per digit; the dezena modes all use "00" per group.
     */
    fun getPalpiteFormat(): String {

        when (this) {
            Milhar -> return "0000"
            MilharCombinada -> return "0000"
            Centena -> return "000"
            CentenaCombinada -> return "000"
            Dezena -> return "00"
            DuplaDezenas -> return "00"
            TernoDezenas -> return "00"
        }
        return "0"
    }
}
