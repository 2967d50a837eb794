/*
 * Expands a guess into the orderings of its digits for the combined Milhar and Centena modes, and
 * counts ordered picks with a recursive factorial. Both expanders use nested loops that never
 * reuse a position index, then remove repeated strings. qtdArranjoSimples gives the count before
 * that removal when the digits differ.
 */
package com.app.revenda.data.models.enums

class ModalidadeTradicionalUtils {
    companion object {

        /**
         * Picks four distinct positions in every order, so "1234" yields 24 strings, while "1123"
         * yields 12 after distinct because swapping the two 1s gives equal strings. Input shorter
         * than four characters yields an empty list.
         */
        public fun combineMilhar(palpite: String): List<String> {

            val itens = palpite.toCharArray()
            val palpites = mutableListOf<String>()
            for ((i, milhar) in itens.withIndex()) {
                for ((i1, centena) in itens.withIndex()) {
                    if (i1 == i) {
                        continue
                    }
                    for ((i2, dezena) in itens.withIndex()) {
                        if (i2 == i || i2 == i1) {
                            continue
                        }
                        for ((i3, unidade) in itens.withIndex()) {
                            if (i3 == i1 ||
                                i3 == i||
                                i3 == i2
                            ) {
                                continue
                            }
                            palpites.add(("" + milhar + centena + dezena + unidade))
                        }
                    }

                }
            }
            // remove palpites repetidos quando há dígitos iguais
            return palpites.distinct()

        }

        /**
         * Example: 4 recurses to 4*3*2*1*1 = 24, stopping when numero reaches 0.
         */
        public fun fatorial(numero: Int): Int {
            if (numero == 0) return 1
            else return (numero * fatorial(numero - 1))
        }

        /**
         * Computes n!/(n-k)!, the number of ordered picks of k from n distinct items: (4, 4) gives
         * 24/1 = 24, the size of combineMilhar on four different digits, and (3, 3) gives 6 for
         * combineCentena.
         */
        public fun qtdArranjoSimples(numero: Int, tamanhoArranjo: Int): Int {
            return fatorial(numero) / fatorial(numero - tamanhoArranjo)
        }

        /**
         * Same scheme with three distinct positions: "123" yields 6 strings, and "112" yields 112,
         * 121 and 211 after distinct.
         */
        public fun combineCentena(palpite: String): List<String> {
            val itens = palpite.toCharArray()
            val palpites = mutableListOf<String>()
            for ((i, centena) in itens.withIndex()) {
                for ((i1, dezena) in itens.withIndex()) {
                    if (i1 == i) {
                        continue
                    }
                    for ((i2, unidade) in itens.withIndex()) {
                        if (i2 == i || i2 == i1) {
                            continue
                        }
                        palpites.add(("" + centena + dezena + unidade))
                    }

                }
            }
            // remove palpites repetidos quando há dígitos iguais
            return palpites.distinct()
        }
    }
}
