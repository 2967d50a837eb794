/*
 * Fetches the results ticket for a chosen date and lottery, shows it in a dialog and prints it on
 * request. solicitarResultado sends the CRC of any cached copy along with a day offset, so the
 * server can answer with fresh data, which is cached, or with no data, in which case the cached
 * JSON is parsed instead. The chosen Impressao is kept in a field for printBilhete, which does
 * nothing before a result has arrived. Every view call goes through the nullable view, so replies
 * that arrive after detachView update no screen.
 */
package com.app.revenda.ui.resultados

import android.content.Context
import com.app.revenda.data.database.CacheType
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.ImpressaoData
import com.app.revenda.data.models.Resultado
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.extensions.differenceInDays
import com.app.revenda.utils.fromJSON
import java.util.Date

class ResultadosPresenter(
    val apiInterface: ApiInterface,
    val printer: Printer) :
    ResultadosContract.Presenter
{
    private var view: ResultadosContract.View? = null
    private var impressao: Impressao? = null
    private var isBoletoPrinted = false

    var resposta: Resultado? = null

    override fun start() {
    }

    override fun attachView(view: ResultadosContract.View) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun solicitarResultado(dataEscolhida: Date, idLoteria: Int) {
        view?.showLoader(true, "Carregando...", "Carregando...")

        val resultadoCache = CacheHelper.getCacheData(CacheType.RESULTADOS, dataEscolhida, idLoteria)

        // The day offset comes from differenceInDays between today and the chosen date; crc is
        // null when nothing is cached for that type, date and lottery.
        val data = mapOf(
            "data" to Date().differenceInDays(dataEscolhida),
            "lot" to idLoteria,
            "crc" to resultadoCache?.crc
        )
        apiInterface.sendEvent<ImpressaoData>(RevendaAPIEvent.getResultados, data, ImpressaoData::class.java) { res ->
            view?.showLoader(false)
            if (res.error != null) {
                view?.showAlert("Atenção!", res.error?.let { it.message })
            }
            else if (res.data != null) {

                impressao = if (res.data?.dados != null) {
                    // Fresh data replaces the cache entry for this date and lottery, and a missing
                    // crc is stored as an empty string.
                    CacheHelper.saveCacheData(CacheType.RESULTADOS, res.data?.dados as Impressao, referenceDate = dataEscolhida, crc = res.data?.crc ?: "", idLoteria = idLoteria)

                    res.data!!.dados
                } else {
                    // No new data from the server: fall back to the cached result
                    resultadoCache?.data?.let { it.fromJSON(Impressao::class.java) }
                }

                view?.showBilheteDialog(impressao!!)
            }
            else {
                view?.showAlert("Erro!", "Houve algum problema ao processar a aposta.")
            }
        }
    }

    override fun bilheteDidClose() {
        view?.clear()
        view?.close()
    }

    override fun printBilhete(context: Context) {
        impressao?.print(context, printer)
    }
}
