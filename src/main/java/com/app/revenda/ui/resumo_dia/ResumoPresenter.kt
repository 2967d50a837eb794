/*
 * Loads the day's summary from the API and prints it as a ticket. start shows a loader and sends
 * the resumoDia event with no arguments. It keeps whatever data the reply carries, but passes it
 * to the view only when there is data and no error; otherwise it shows a toast. printResumo reads
 * the kept summary, so it prints blank values until a reply with data has arrived. It lays out
 * logo, title, labelled fields and total with TicketBuilder and hands the result to the printer.
 */
package com.app.revenda.ui.resumo_dia

import android.content.Context
import android.graphics.Typeface
import com.app.revenda.R
import com.app.revenda.TicketBuilder
import com.app.revenda.TicketItemAlign
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.bitmapFrom
import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.formatMoney

class ResumoPresenter(
    val apiService: ApiInterface,
    val printer: Printer) : ResumoContract.Presenter
{
    private var view: ResumoContract.View? = null
    private var resumo: ResumoDiaModel? = null

    override fun start() {
        view?.showLoader(true, null, "Buscando resumo do dia!")

        val args: Map<String, Any>? = null
        apiService.sendEvent<ResumoDiaModel>(RevendaAPIEvent.resumoDia, args, ResumoDiaModel::class.java) { res ->
            view?.showLoader(false)
            // The field is overwritten even when the reply has an error, so a later print uses
            // this reply's data, or blanks if it has none.
            resumo = res.data
            if (res.error == null && resumo != null)
                this.view?.showResumoDia(this.resumo!!)
            else
                view?.showToast("Erro ao buscar RESUMO DO DIA!")
        }
    }

    override fun attachView(view: ResumoContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun printResumo(context: Context) {
        // With no summary loaded, data, terminal, quantidade and valorTotal fall back to empty text.
        val data = resumo?.dataEmissao?.asString("dd/MM/yyyy - HH:mm") ?: ""
        val terminal = resumo?.terminal ?: ""
        val quantidade = resumo?.quantidade?.toString() ?: ""
        val valorTotal = resumo?.let { it.valorTotal.formatMoney() } ?: ""

        // Each bold label is its own text item followed by a plain item holding its value, and
        // line() calls divide the title, details, total and footer.
        val ticket =
            TicketBuilder()
                .image(bitmapFrom(context, R.drawable.logo))
                .line()
                .text("COMPROVANTE DO RESUMO DO DIA", align = TicketItemAlign.Center)
                .line()
                .text("Data Emissão: " , Typeface.DEFAULT_BOLD)
                .text(data)
                .text("Terminal: " , Typeface.DEFAULT_BOLD)
                .text(terminal)
                .text("Quantidade: " , Typeface.DEFAULT_BOLD)
                .text(quantidade)
                .line()
                .text("TOTAL: " , Typeface.DEFAULT_BOLD)
                .text(valorTotal)
                .line()
                .text("Verifique seu extrato e suas", align = TicketItemAlign.Center)
                .text("apostas em www.sorteios.example", align = TicketItemAlign.Center)
                .text("Verifique seu extrato e suas", align = TicketItemAlign.Center)
                .build()

        // The whole built ticket goes to the printer in a single printImage call.
        printer.printImage(ticket)
    }
}
