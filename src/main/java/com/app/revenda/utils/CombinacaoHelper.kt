/*
 * Counting helpers for guesses written as digit strings: factorials, simple arrangements and
 * combinations, and counts derived from how often each digit occurs. inversoes tallies digit
 * occurrences, then combines arranjoSimples and combinacaoSimples with those tallies for sizes 2
 * to 4. Every result is returned as Int.
 */
package com.app.revenda.utils

import kotlin.math.pow

class CombinacaoHelper {
    companion object {
        /**
         * Recursive; any value below 2, negatives included, gives 1, and 13! and above overflow
         * Int.
         */
        fun fatorial(numero: Int) : Int {
            return if (numero < 2) 1 else fatorial(numero - 1) * numero
        }


        fun arranjoSimples(numero: Int, tamanhoArranjo: Int) : Int {
            if (numero < tamanhoArranjo) {
                return 0
            } else {
                // n!/(n-k)!, e.g. (5, 2) gives 120 / 6 = 20.
                return fatorial(numero) / (fatorial(numero - tamanhoArranjo))
            }
        }

        fun combinacaoSimples(numero: Int, tamanhoArranjo: Int) : Int {
            if (numero < tamanhoArranjo) {
                return 0
            } else {
                // e.g. (5, 2) gives 120 / (2 * 6) = 10.
                return fatorial(numero) / (fatorial(tamanhoArranjo) * fatorial(numero - tamanhoArranjo))
            }
        }

        fun combinacaoComRepeticao(palpite: String, tamanhoArranjo: Int) : Int {
            val digitosPalpite = palpite.toCharArray()
            // Distinct digit count raised to the size, e.g. "1123" with size 3 gives 3^3 = 27.
            return (digitosPalpite.distinct().size.toDouble().pow(tamanhoArranjo.toDouble())).toInt()
        }

        fun inversoes(palpite: String, tamanhoArranjo: Int) : Int {
            var Tamanho = 0
            val ListaDigitos = Array(50){_ -> 0}
            val ListaQtdeDezena = Array(50){_ -> 0}
            val ListaQtdeCentena = Array(50){_ -> 0}
            val ListaQtdeMilhar = Array(50){_ -> 0}

            //descobrir os números digitados
            palpite.forEach {
                // Character code minus 48 maps '0'..'9' to 0..9; a character landing outside 0..49
                // throws ArrayIndexOutOfBoundsException.
                val num = it.toInt() - 48
                ListaDigitos[num]++

            }

            //descobrir a quantidade de numeros que não se repetem
            ListaDigitos.forEach { if (it > 0) Tamanho++ }

            // possivel repeticao de dezena
            ListaDigitos.forEach {
                if (it > 0) {
                    if(it > 2) ListaQtdeDezena[2]++
                    else ListaQtdeDezena[it]++

                    if(it > 3) ListaQtdeCentena[3]++
                    else ListaQtdeCentena[it]++

                    if (it > 4) ListaQtdeMilhar[4]++
                    else ListaQtdeMilhar[it]++
                }
            }

            when (tamanhoArranjo) {
                2 -> {
                    // e.g. "1123": Tamanho 3 and only digit 1 repeats, so 3*2 + 1 = 7.
                    return arranjoSimples(Tamanho, 2) + ListaQtdeDezena[2]
                }
                3 -> {
                    return (arranjoSimples(Tamanho, 3) + ListaQtdeCentena[3] + (((Tamanho - 1) * 3) * (ListaQtdeCentena[3] + ListaQtdeCentena[2])))
                }
                4 -> {
                    return (arranjoSimples(Tamanho, 4) + ListaQtdeMilhar[4] + (((Tamanho - 1) * 4) * (ListaQtdeMilhar[4] + ListaQtdeMilhar[3])) + 6 * combinacaoSimples(ListaQtdeMilhar[4] + ListaQtdeMilhar[3] + ListaQtdeMilhar[2], 2) + (12 * ((combinacaoSimples(Tamanho - 1, 2)) * (ListaQtdeMilhar[4] + ListaQtdeMilhar[3] + ListaQtdeMilhar[2]))))
                }
                else -> return 0
          }

        }

        fun combinacao(tamanhoPalpite: Int, tamanhoArranjo: Int) : Int{
            var Numerador = 1L
            var Denominador0 = 1L
            var Denominador1 = 1L
            for (i in tamanhoPalpite downTo 1) {
                Numerador = Numerador * i
            }
            for (i in tamanhoArranjo downTo 1) {
                Denominador0 = Denominador0 * i
            }
            for (i in tamanhoPalpite-tamanhoArranjo downTo 1) {
                Denominador1 = Denominador1 * i
            }
            // Factorials are built in Long before the quotient is converted; e.g. (6, 2) gives 720
            // / (2 * 24) = 15.
            return (Numerador / (Denominador0 * Denominador1)).toInt()
        }

        fun repeticao(palpite: String) {
        }
    }
}
