/*
 * Sells phone credit through the API and prints a receipt for the last successful sale. vender
 * splits the unmasked phone number into DDI, DDD and number fields, shows a loader, then in the
 * API callback either stores and shows the returned ticket or shows an alert. printBilhete reads
 * that stored ticket, so it only has real data after a successful vender; before that every field
 * prints as an empty string. View calls go through a nullable reference, so after detachView they
 * do nothing.
 */
package com.app.revenda.ui.venda_credito

import android.content.Context
import android.graphics.Typeface

import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.models.BilheteVendaCredito
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.formatMoney

class VendaCreditoPresenter(val apiInterface: ApiInterface, val printer: Printer) : VendaCreditoContract.Presenter {
    private var view: VendaCreditoContract.View? = null
    /**
     * Null until a sale succeeds; each later success replaces it.
     */
    private var bilheteCredito: BilheteVendaCredito? = null

    override fun start() {
    }

    override fun attachView(view: VendaCreditoContract.View) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    /**
     * cellPhone must hold at least four characters, since substring throws otherwise; for example
     * "5511987654321" sends DDI "55", DDD "11" and number "987654321".
     */
    override fun vender(valor: Float, cellPhone: String, cellPhoneMasked: String) {
        val sendData = mapOf(
                "VLR_CREDITO" to valor,
                "NR_DDI" to cellPhone.substring(0, 2),
                "NR_DDD" to cellPhone.substring(2, 4),
                "NR_TELEFONE" to cellPhone.substring(4)
        )

        view?.showLoader(true, "Enviando solicitação...", "Enviando solicitação...")
        apiInterface.sendEvent(RevendaAPIEvent.venderCredito, sendData, BilheteVendaCredito::class.java) { res ->
            view?.showLoader(false)
            val bilheteCredito = res.data

            // Success needs both no error and a non-null ticket; any other mix ends in the alert,
            // with empty text when there is no error message.
            if (res.error === null && bilheteCredito != null) {
                // The masked number is what the ticket carries for display, not the digits sent to
                // the API.
                bilheteCredito.celularCliente = cellPhoneMasked
                // Kept so that printBilhete can print the last sold ticket
                this.bilheteCredito = bilheteCredito
                view?.showBilheteCredito(bilheteCredito)
            } else {
                view?.showAlert("Atenção", res.error?.message ?: "")
            }
        }
    }

    override fun printBilhete(context: Context) {
        // Each missing field falls back to an empty string, and the credit code is printed both as
        // bold text and as a QR code.
        val printContent =
                TicketBuilder()
                        .image(bitmapFrom(context, R.drawable.logo))
                        .text("COMPROVANTE DE CRÉDITO", align = TicketItemAlign.Center)
                        .line()
                        .text("TERMINAL: ", Typeface.DEFAULT_BOLD, dropLine = false).text(bilheteCredito?.agente
                                ?: "")
                        .text("EMISSÃO: ", Typeface.DEFAULT_BOLD, dropLine = false).text(bilheteCredito?.dataEmissao
                                ?: "")
                        .line()
                        .text("CÓDIGO DE CRÉDITO", align = TicketItemAlign.Center)
                        .text(bilheteCredito?.codigo ?: "", align = TicketItemAlign.Center, typeface = Typeface.DEFAULT_BOLD)
                        .line()
                        .text("TOTAL: ", Typeface.DEFAULT_BOLD, dropLine = false).text(bilheteCredito?.valorTotal?.formatMoney()
                                ?: "")
                        .line()
                        .qrCode((bilheteCredito?.codigo ?: ""))
                        .text("Verifique seu extrato e suas", align = TicketItemAlign.Center)
                        .build();

        // The printer takes the whole receipt as one rendered image.
        printer.printImage(printContent)
    }
}
