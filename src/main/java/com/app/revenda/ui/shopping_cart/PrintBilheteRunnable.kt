/*
 * Prints every bilhete from presenter.resposta on a background thread, pairing each response with
 * the request at the same index in apostaPresenter. Each ticket's header and palpites, plus those
 * of its teimosinhas, go into one TicketBuilder image that is sent to the printer. A false result
 * from the printer sets the shared flagError, which stops later tickets and the total. Afterwards
 * the main thread shows an alert or a toast and runs callback.
 */
package com.app.revenda.ui.shopping_cart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper

import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.formatMoney

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

internal class PrintBilheteRunnable(
    val presenter: ShopCartPresenter,
    val context: Context,
    val flagError: Ref.BooleanRef,
    val callback: () -> Unit
) : Runnable {

    override fun run() {
        (context as MainActivity).jaEstaImprimindo = true
        // Uses ic_impressao.png when the helper returns it, otherwise the bundled logo drawable,
        // which must not be null.
        var logo = CustomImageHelper(context).getBitmap("ic_impressao.png") ?: bitmapFrom(
            context,
            R.drawable.logo
        )!!
        val width = logo.width * 1.0
        val height = logo.height * 1.0
        logo = Bitmap.createScaledBitmap(logo, width.roundToInt(), height.roundToInt(), false)

        var ticketBuilder: TicketBuilder? = null
        ticketBuilder = TicketBuilder()
            .text(" ")
            .image(logo)

        var qtdBilhetes = 0

        presenter.resposta?.bilhetes?.forEachIndexed { idx, bilheteResposta ->
            // After a printer error the remaining bilhetes are not printed.
            if (flagError.element) return@forEachIndexed
            qtdBilhetes++
            presenter.apostaPresenter?.bilhetes?.get(idx)!!.let { bilheteRequest ->
                presenter.printBilheteHeader(ticketBuilder!!, bilheteResposta, bilheteRequest)
                presenter.printPalpites(ticketBuilder!!, bilheteRequest, bilheteResposta)
                if (bilheteResposta.teimosinhas?.isNotEmpty() == true) {
                    bilheteResposta.teimosinhas!!.forEach {
                        presenter.printBilheteHeader(ticketBuilder!!, it, bilheteRequest)
                        presenter.printPalpites(ticketBuilder!!, bilheteRequest, it)
                    }
                }
            }
            val image = ticketBuilder!!.build(0, 10, 0, 0)

            // The callback receives a success flag, and false marks the whole run as failed.
            presenter.printer.printImageWithThread(image) { if (!it) flagError.element = true }
            // Waits two seconds before flagError is checked again, so a failure reported within
            // that time stops the next ticket.
            Thread.sleep(2000L)

            if (!flagError.element) {
                // Only the first ticket carries the logo, because the builder is replaced by an
                // empty one after each print that does not fail.
                ticketBuilder = TicketBuilder()
            }
        }

        if (!flagError.element) { // Se não for dado erro na impressora
            // For example, after three tickets a bold TOTAL GERAL line with apostaPresenter's
            // formatted valorTotal is printed, but after one ticket it is left out.
            if (qtdBilhetes > 1) {
                ticketBuilder!!.line().text(
                    "TOTAL GERAL: ${presenter.apostaPresenter?.let { it.valorTotal.formatMoney() }}",
                    Typeface.DEFAULT_BOLD,
                    fontSize = 30f
                ).text(" ")
            }
            presenter.printer.printImageWithThread(
                ticketBuilder!!.build(
                    0,
                    10,
                    0,
                    0
                ), PrintBilheteCallback(this)
            )
        }
        // Posted whether or not flagError is set; a printer error is shown instead of the toast.
        Handler(Looper.getMainLooper()).post {
            if (flagError.element)
                presenter.view?.showAlert("Erro", "Foi identificado algum problema para impressão. Tente novamente!")
            else
                presenter.view?.showToast("Bilhete foi impresso!")
            callback()
        }
        (context as MainActivity).jaEstaImprimindo = false
    }
}
