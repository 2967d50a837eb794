/*
 * Handles a per-ticket print result: a failure sets the task's shared flagError Ref, so any code
 * holding that same Ref sees the failure, and posts an error alert to the view through a
 * main-looper Handler. A successful result changes nothing.
 */
package com.app.revenda.ui.shopping_cart

import android.os.Handler
import android.os.Looper
import com.app.revenda.TicketBuilder
import kotlin.jvm.internal.Ref

internal class PrintBilheteRetryFlagLambda(
    private val task: PrintBilheteRetryTask,
    private val qtdBilhetes: Ref.IntRef,
    private val ticketBuilder: Ref.ObjectRef<TicketBuilder?>
) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (!result) {
            task.flagError.element = true

            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    task.presenter.view?.showAlert(
                        "Erro",
                        "Foi identificado algum problema para impressão. Tente novamente!"
                    )
                }
            })
        }
    }
}
