/*
 * Prints the bets of the presenter's last response as a Runnable, one image per ticket. Each
 * ticket gets a header and guesses for itself and for each of its teimosinhas, and response
 * tickets are paired with the sent bets by position. After each print the thread waits two seconds
 * and stops at the first failure reported through the shared flagError. If none failed, a closing
 * image with the grand total is printed. Finally the toast and callback are posted to the main
 * thread, with MainActivity's jaEstaImprimindo set for the whole run.
 */
package com.app.revenda.ui.shopping_cart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.formatMoney
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

internal class PrintBilheteTask(
    val presenter: ShopCartPresenter,
    private val context: Context,
    val flagError: Ref.BooleanRef,
    private val callback: () -> Unit
) : Runnable {
    override fun run() {
        (context as MainActivity).jaEstaImprimindo = true

        var bm = CustomImageHelper(context).getBitmap("ic_impressao.png")

        // Falls back to the bundled logo when no custom image is available
        if (bm == null) {
            bm = bitmapFrom(context, R.drawable.logo)
        }

        val proporcao = 1.0

        // With proporcao 1.0 the scale keeps the logo's size: a 384x120 logo rounds back to
        // 384x120.
        bm = Bitmap.createScaledBitmap(
            bm, (bm.width * proporcao).roundToInt(), (bm.height * proporcao).roundToInt(), false
        )

        // Only the first ticket's image carries the leading blank line and the logo, because the
        // builders made later in the loop start empty.
        var ticketBuilder = TicketBuilder().text(" ").image(bm)
        var qtdBilhetes = 0

        if (presenter.resposta != null && presenter.resposta!!.bilhetes != null) {
            var i = 0
            var bilheteEnviado: ApostaUnico.BilheteUnico?

            for (bilhete in presenter.resposta!!.bilhetes!!) {
                // i counts from 1, so the sent bet read at index i - 1 sits at the same position
                // as the current response ticket.
                i++
                qtdBilhetes++

                bilheteEnviado =
                    (if (presenter.apostaPresenter != null) presenter.apostaPresenter!!.bilhetes else null)?.get(
                        i - 1
                    )

                // Informações do bilhete
                presenter.printBilheteHeader(ticketBuilder, bilhete, bilheteEnviado!!)

                // Números escolhidos
                presenter.printPalpites(ticketBuilder, bilheteEnviado, bilhete)

                // Informações dos bilhetes teimosinhas
                if (!bilhete.teimosinhas.isNullOrEmpty()) {
                    // Each repeat entry gets its own header and its own concurso, game number and
                    // codes, under the parent ticket's guesses.
                    for (bilheteTeimosinha in bilhete.teimosinhas.orEmpty()) {
                        // Informações do bilhete
                        presenter.printBilheteHeader(ticketBuilder, bilheteTeimosinha, bilheteEnviado)

                        // Números escolhidos
                        presenter.printPalpites(ticketBuilder, bilheteEnviado, bilheteTeimosinha)
                    }
                }

                // Each per-ticket image uses footerSpacing 0; the closing image leaves
                // footerSpacing unset.
                val imageToPrint = ticketBuilder.build(verticalSpacing = 10, footerSpacing = 0)
                presenter.printer.printImageWithThread(imageToPrint) { result ->
                    if (!result) {
                        flagError.element = true

                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                presenter.view?.showAlert(
                                    "Erro",
                                    "Foi identificado algum problema para impressão. Tente novamente!"
                                )
                            }
                        })
                    }
                }

                // The print callback may set flagError after printImageWithThread returns, so this
                // pause gives it time to report before the flag is checked. A failure reported
                // after the pause is not seen by this check.
                Thread.sleep(2000)

                if (!flagError.element) {
                    // A fresh builder starts the next ticket only while no failure has been
                    // reported; a failure stops the remaining tickets.
                    ticketBuilder = TicketBuilder()
                } else break
            }
        }

        // After the loop the builder is fresh and empty, or it still holds the logo when there
        // were no tickets. For example, three tickets print three images and then one holding only
        // TOTAL GERAL. One ticket prints an empty closing image, and no response prints just the
        // logo.
        if (!flagError.element) {
            // Total geral
            if (qtdBilhetes > 1) {
                ticketBuilder.line()
                    .text(
                        "TOTAL GERAL: ${
                            if (presenter.apostaPresenter != null) presenter.apostaPresenter!!.valorTotal.formatMoney() else null
                        }",
                        Typeface.DEFAULT_BOLD,
                        fontSize = 30F
                    )
                    .text(" ")
            }

            // Imprime a imagem
            val imageToPrint = ticketBuilder.build(verticalSpacing = 10)
            presenter.printer.printImageWithThread(imageToPrint) { result ->
                if (!result) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            presenter.view?.showAlert(
                                "Erro",
                                "Foi identificado algum problema para impressão. Tente novamente!"
                            )
                        }
                    })
                }

                // flagImprimindo is cleared here once the closing print reports, whatever its
                // result.
                presenter.flagImprimindo = false
            }
        }

        // The callback runs whether or not a print failed; the toast only when none was reported.
        Handler(Looper.getMainLooper()).post {
            // flagError is read when this posted block runs on the main thread.
            if (!flagError.element) presenter.view?.showToast("Bilhete foi impresso!")

            callback()
        }

        (context as MainActivity).jaEstaImprimindo = false
    }
}
