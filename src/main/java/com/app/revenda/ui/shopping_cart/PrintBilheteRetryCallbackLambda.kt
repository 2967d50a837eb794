/*
 * Handles a print result: on failure it posts an error alert to the view through a main-looper
 * Handler, then clears the presenter's flagImprimindo whatever the result was.
 */
package com.app.revenda.ui.shopping_cart

import android.os.Handler
import android.os.Looper

internal class PrintBilheteRetryCallbackLambda(
    private val task: PrintBilheteRetryTask
) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (!result) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    task.presenter.view?.showAlert(
                        "Erro",
                        "Foi identificado algum problema para impressão. Tente novamente!"
                    )
                }
            })
        }

        task.presenter.flagImprimindo = false
    }
}
