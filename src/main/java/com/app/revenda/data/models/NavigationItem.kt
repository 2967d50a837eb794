/*
 * Pairs an item id with drawable and string resource ids; the companion lists the id values, a few
 * small numbers plus a 1000 to 1099 band.
 */
package com.app.revenda.data.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class NavigationItem(
    val id: Int,
    @DrawableRes val iconRes: Int,
    @StringRes val titleRes: Int
) {
    companion object{

        val VENDER_CREDITO = 9
        val PAGAMENTO_PREMIOS = 18

        val JOGAR = 10
        val REPETIR_CARRINHO = 11


        val INICIO = 1000
        val EXTRATO = 1001
        val TRANSACOES = 1002
        val PRE_ACERTO = 1003
        val RESUMO_DIA = 1004
        val RESULTADOS = 1005
        val EXTRATO_FITA_PRECAIXA = 1006
        val EXTRATO_BONUS = 1007
        val BUSCA_BILHETE = 1008
        val BUSCA_PRE_BILHETE = 1009
        /**
         * Uses 19, outside the 1000-1099 band of its neighbours.
         */
        val EXTRATO_POR_PERIODO = 19
        val SAIR = 1099


    }
}
