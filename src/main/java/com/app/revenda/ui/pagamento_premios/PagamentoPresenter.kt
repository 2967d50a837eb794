/*
 * Verifies and pays the prize on a scanned bet ticket, then prints a receipt for the payment.
 * buscar cuts the scanned string into origin terminal, game number and bet date, and sends a
 * verification event tagged "Consulta". efetuarPagamento sends the same event tagged "Pgto",
 * reusing the fields buscar stored. So buscar must have parsed a ticket first, or reading the
 * lateinit fields throws. Each response is kept in infoPremioBilhete and handed to the attached
 * view. printBilhete builds the receipt image from that shared state.
 */
package com.app.revenda.ui.pagamento_premios

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney
import java.util.Date
import kotlin.math.roundToInt

class PagamentoPresenter(
    val apiService: ApiInterface,
    val printer: Printer
) : PagamentoContract.Presenter {


    /**
     * Holds the first twelve date digits plus "00", so it is fourteen characters long. The
     * dtApostaFormatada getter slices it by position.
     */
    lateinit var dtAposta: String
    lateinit var idTerminalOrigem: String
    lateinit var nrJogo: String
    /**
     * Holds the latest successful response from either buscar or efetuarPagamento. printBilhete
     * reads it for the movement id and the prize value.
     */
    var infoPremioBilhete: VerificaPremioResponse? = null

    /**
     * Construction throws if auth or its idRegiao is null.
     */
    private val idRegiao: String = apiService.auth?.idRegiao!!
    private val idTerminalBaixa: String? = apiService.auth?.id

    /**
     * Set once the first print starts and never reset here, so each presenter instance prints at
     * most one receipt.
     */
    private var isBoletoPrinted = false

    /**
     * Null while detached, so every UI call is a safe call and is dropped if no view is attached.
     */
    private var view: PagamentoContract.View? = null

    override fun start() {
    }

    override fun attachView(view: PagamentoContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }


    override fun buscar(dados: String, nrTransacao: String) {
        view?.showLoader(true, message = "Validando bilhete...")

        try {
// Identificando o terminal
        idTerminalOrigem = dados.substring(0, 6)
        nrJogo = dados.substring(6, 11)
        dtAposta = dados.substring(11, 23) + "00"

        // A null idTerminalBaixa is written into the string as the text "null".
        val vdados =
            "${idTerminalBaixa}&${idTerminalOrigem}&${nrJogo}&${dtAposta}&${idRegiao}&Consulta"

            // Splitting on "&" gives back the six values in the same order as the keys below.
            val params = vdados.split("&")
            val data = mapOf(
                "id_terminal_baixa" to params[0],
                "id_terminal" to params[1],
                "nr_jogo" to params[2],
                "dt_aposta" to params[3],
                "id_regiao" to params[4],
                "in_operacao" to params[5],
            )

            // The callback runs when the response arrives, so the view may have been detached by
            // then.
            apiService.sendEvent(
                RevendaAPIEvent.verificarPremioBilhete,
                data,
                VerificaPremioResponse::class.java
            ) { res ->
                view?.showLoader(false)

                if (res.error != null) {
                    view?.showToast(res.error!!.message!!)
                } else {
                    infoPremioBilhete = res.data
                    // A response without data and without an error hides the loader and shows
                    // nothing.
                    infoPremioBilhete?.let { view?.showInfoBilhete(it) }
                }
            }
        } catch (e: Exception) {
            view?.showLoader(false)
            view?.showToast("Erro de leitura...")
        }
    }

    override fun efetuarPagamento(dados: String, nrTransacao: String) {
        view?.showLoader(true, message = "Registrando pagamento...")
        // Reads the lateinit fields before the try block, so an exception here is not caught by
        // it.
        val vdados =
            "${idTerminalBaixa}&${idTerminalOrigem}&${nrJogo}&${dtAposta}&${idRegiao}&Pgto"

        try {
            val params = vdados.split("&")
            val data = mapOf(
                "id_terminal_baixa" to params[0],
                "id_terminal" to params[1],
                "nr_jogo" to params[2],
                "dt_aposta" to params[3],
                "id_regiao" to params[4],
                "in_operacao" to params[5],

                )

            apiService.sendEvent(
                RevendaAPIEvent.verificarPremioBilhete,
                data,
                VerificaPremioResponse::class.java
            ) { res ->
                view?.showLoader(false)

                if (res.error != null) {
                    view?.showToast(res.error!!.message!!)
                } else {
                    infoPremioBilhete = res.data
                    // Shows the ticket view here, where buscar shows the info view for the same
                    // event type.
                    infoPremioBilhete?.let { view?.showBilhete(it) }
                }
            }
        } catch (e: Exception) {
            view?.showLoader(true, message = "Erro de leitura...")
        }
    }

    override fun printBilhete(context: Context, terminalId: String, idTerminal: String) {
        if (isBoletoPrinted) {
            view?.showToast("Bilhete já foi impresso!")
            return
        }
        // The flag is set before the image is built, so a failure while printing still blocks a
        // second attempt.
        isBoletoPrinted = true

        var playLogo = CustomImageHelper(context).getBitmap("ic_impressao.png")

        if (playLogo == null)
            playLogo = bitmapFrom(context, R.drawable.logo)

        // A factor of 1.0 keeps the size: a 300×120 logo stays 300×120.
        playLogo = Bitmap.createScaledBitmap(
            playLogo,
            (playLogo.width * 1.0).roundToInt(),
            (playLogo.height * 1.0).roundToInt(),
            false
        )

        // Becomes an empty string when no verification response has been stored.
        val amount =
            infoPremioBilhete?.let { it.valorPremio.formatMoney() }
                ?: ""

        val ticket = TicketBuilder()
            .image(playLogo)
            .line()
            .text("RECEBIMENTO DE PRÊMIO", align = TicketItemAlign.Center)
            .line()
            .text("TERMINAL: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(terminalId)
            .text("EMISSÃO: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(
                Date()
                    .asString(
                    "dd/MM/yyyy - HH:mm"
                )
            )
            .line()
            .text("Revendedor Nº " + terminalId + ", realizou um pagamento de prêmio ao Terminal:" + idTerminal, dropLine = false)
            .line()
            .text("IDENTIFICAÇÃO: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(infoPremioBilhete?.idMovimento.toString())
            .text("TERMINAL: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(idTerminalOrigem)
            .text("NR JOGO: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(nrJogo)
            .text("DT APOSTA: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(dtApostaFormatada)
            .text("TOTAL: ", Typeface.DEFAULT_BOLD, dropLine = false)
            .text(amount, Typeface.DEFAULT_BOLD, fontSize = 28f)
            .text("\n___________________", align = TicketItemAlign.Center)
            .text("Responsavel/$terminalId", align = TicketItemAlign.Center)
            .text("Verifique seu extrato e suas apostas", align = TicketItemAlign.Center)
            .build()

        // The whole receipt is sent to the printer as one rendered image.
        printer.printImage(ticket)
    }

    // Always derived from dtAposta (ddMMyyyyHHmm...), the stored value is ignored
    var dtApostaFormatada: String = ""
        get() = "${dtAposta.substring(0, 2)}/${dtAposta.substring(2, 4)}/${dtAposta.substring(4, 8)} ${
            dtAposta.substring(8, 10)
        }:${dtAposta.substring(10, 12)}"
}
