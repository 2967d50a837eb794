/*
 * Runs presenter.somenteTeste on the Default dispatcher, suspends until it returns, then logs the
 * bilhetes count, which needs resposta and bilhetes to be non-null.
 */
package com.app.revenda.ui.shopping_cart

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PrintBilheteJob(
    val presenter: ShopCartPresenter
) {

    suspend operator fun invoke() {
        Log.d("teste", "Inicio")
        withContext(Dispatchers.Default){
            presenter.somenteTeste()
        }

        Log.d("teste", "Fim")

        Log.d("teste", presenter.resposta!!.bilhetes!!.size.toString())
    }
}
