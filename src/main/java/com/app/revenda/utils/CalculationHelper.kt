/*
 * Computes multipliers for a bet value from the typed numbers, the mode and a prize range. Each
 * method first checks the mode's tipoCalculoVlPalpite token list. If the list exists but lacks
 * that method's token, it returns 1, so unused factors stay neutral when results are multiplied
 * together; a null list enables every factor. Counting for each number is delegated to
 * CombinacaoHelper, using the mode's minimum guess length.
 */
package com.app.revenda.utils

import com.app.revenda.data.models.Modalidade

/**
 * Classe com os tipos de calculos para obter a quantidade de aposta.
 */
class CalculationHelper(
        val numeros: List<String>,
        val modalidade: Modalidade,
        val premio: Int
) {

    /**
     * Conta os prêmios selecionados
     */
    fun porPremio(): Int {

        // indexOf matches a whole token in the list, not a substring.
        if (modalidade.tipoCalculoVlPalpite != null && modalidade.tipoCalculoVlPalpite!!.indexOf("vlPremioSeparado") == -1) {
            return 1
        }

        return when (premio) {
            // The two digits of premio give the first and last prize: 15 covers 1 to 5, so 5-1+1 =
            // 5. A multiple of ten runs up to the tenth prize, so 30 gives 10-3+1 = 8.
            10, 20, 30, 40, 50, 60, 70, 80, 90 -> (10 - premio.toString().first().toString().toInt()) + 1
            else -> ((premio.toString().last().toString().toInt() - premio.toString().first().toString().toInt()) + 1)
        }

    }

    /**
     * Retorna a quantidade de números digitados
     */
    fun porQtdPalpiteDigitado(): Int {

        if (modalidade.tipoCalculoVlPalpite != null && modalidade.tipoCalculoVlPalpite!!.indexOf("qtdPalpiteDigitado") == -1) {
            return 1
        }

        // Each typed number counts once, so an empty list gives 0.
        return numeros.count()
    }

    /**
     * Retorna o numero de inversões
     */
    fun porInversoes(): Int {

        if (modalidade.tipoCalculoVlPalpite != null && modalidade.tipoCalculoVlPalpite!!.indexOf("inversoes") == -1) {
            return 1
        }

        var quantidade = 0

        numeros.forEach {

            quantidade += CombinacaoHelper.inversoes(it, modalidade.qtMinCaracteresPalpite)

        }

        return quantidade
    }

    /**
     * Retorna o numero de inversões com base em duas modalidades
     */
    fun porInversoes2Modalidades(qtMinCaracteres: List<Int>): Int {

        if (modalidade.tipoCalculoVlPalpite != null && modalidade.tipoCalculoVlPalpite!!.indexOf("inversoes2Modalidades") == -1) {
            return 1
        }

        var quantidade = 0

        // Each number is counted once per length given, so two lengths and three numbers make six
        // sums.
        qtMinCaracteres.forEach {

            numeros.forEach { num ->

                quantidade += CombinacaoHelper.inversoes(num, it)

            }

        }

        return quantidade
    }

    /**
     * Retorna a quantidade de combinações com repetição
     */
    fun porCombinacaoComRepeticoes(): Int {

        if (modalidade.tipoCalculoVlPalpite != null && modalidade.tipoCalculoVlPalpite!!.indexOf("combinacaoComRepeticoes") == -1) {
            return 1
        }

        var quantidade = 0

        numeros.forEach {
            quantidade += CombinacaoHelper.combinacaoComRepeticao(it, modalidade.qtMinCaracteresPalpite)
        }

        return quantidade
    }

    /**
     * Retorna a quantidade de combinacoes
     */
    fun porCombinacoes(): Int {

        if (modalidade.tipoCalculoVlPalpite != null && modalidade.tipoCalculoVlPalpite!!.indexOf("combinacoes") == -1) {
            return 1
        }

        var quantidade = 0

        numeros.forEach {
            // The number's length and the minimum length are both halved with integer division
            // before being combined.
            quantidade += (CombinacaoHelper.combinacao(it.length / 2, modalidade.qtMinCaracteresPalpite / 2))
        }

        //x3
        if (modalidade.tipoCalculoVlPalpite == null || modalidade.tipoCalculoVlPalpite!!.indexOf("porMultiplicadorX3") != -1) {
            quantidade *= 3
        }

        //multiplica pela combinação do número de prêmios selecionados
        val nrVezes = when (premio) {
            10, 20, 30, 40, 50, 60, 70, 80, 90 -> (10 - premio.toString().first().toString().toInt())
            else -> premio.toString().last().toString().toInt() - premio.toString().first().toString().toInt()
        } + 1

        if (modalidade.tipoCalculoVlPalpite == null || modalidade.tipoCalculoVlPalpite!!.indexOf("multiplicaPor10") != -1) {
            // With premio 15 and a minimum length of 4, nrVezes is 5 and 5 > 2, so the total is
            // multiplied by combinacao(5, 2). When nrVezes is not larger, nothing is multiplied.
            if (nrVezes > (modalidade.qtMinCaracteresPalpite / 2)) {
                quantidade *= CombinacaoHelper.combinacao(nrVezes, modalidade.qtMinCaracteresPalpite / 2)
            }
        }

        return quantidade
    }

    /**
     * Retorna o multiplicador indicado no tipo "vlMultiplicadorX", ou 1 se não houver
     */
    fun porMultiplicador(): Int {

        var quantidade = 1

        try {

            // If no token matches, first throws; if the list is null, the empty string fails
            // toInt. Both cases end in the empty catch and leave 1.
            val vlMultiplicadorX = modalidade.tipoCalculoVlPalpite?.first { it.contains("vlMultiplicadorX") } ?: ""
            // Non-digits are stripped, so a token like vlMultiplicadorX5 yields 5.
            quantidade = "[^0-9]".toRegex().replace(vlMultiplicadorX, "").toInt()

        } catch (ex: Exception) {
        }

        return quantidade
    }
}
