/*
 * Turns prize position numbers into ordinal labels, one at a time or as a comma-separated list.
 */
package com.app.revenda.utils

class PremioFormatHelper{
    companion object{

        /**
         * The default index of -1 formats the whole list; any other index formats only that
         * element and must be in range.
         */
        fun formatPremio(premios:List<Int>,index:Int = -1):String{
                if (index != -1)
                    return formatPremio(premios[index])
            return premios.map { formatPremio(it) }.joinToString(", ")
        }

        fun formatPremio(premio:Int):String{
            // Examples: 0 gives "10º", 3 gives "3º", 30 gives "3ºao10º" and 25 gives "2ºao5º".
            // Only the first two digits count, so 125 gives "1ºao2º".
            return when{
                premio < 10 -> if (premio==0) "10º" else premio.toString()+"º"
                premio == 10 ||
                        premio == 20 ||
                        premio == 30 ||
                        premio == 40 ||
                        premio == 50 ||
                        premio == 60 ||
                        premio == 70 ||
                        premio == 80 ||
                        premio == 90 -> premio.toString()[0].toString()+"ºao"+"10º"
                else ->  premio.toString()[0].toString()+"ºao"+premio.toString()[1].toString()+"º"
            }
        }
    }
}
