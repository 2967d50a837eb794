package com.app.revenda.ui.shopping_cart

import android.os.Handler
import android.os.Looper

/**
 * Handler of PrintBilheteRunnable's final print: alerts on failure through the main thread and
 * always clears flagImprimindo.
 */
internal class PrintBilheteCallback(
    private val runnable: PrintBilheteRunnable
) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (!result) {
            Handler(Looper.getMainLooper()).post {
                runnable.presenter.view?.showAlert(
                    "Erro",
                    "Foi identificado algum problema para impressão. Tente novamente!"
                )
            }
        }

        runnable.presenter.flagImprimindo = false
    }
}
