/*
 * Loads a statement (extrato) for a date range from the API, hands it to the attached view for
 * display, and prints the last loaded result on request. The view must be attached before start so
 * the default dates match its statement type. Searches for the "extrato" listing go through a
 * local cache whose stored crc is sent with the request. Other listings send credentials and skip
 * the cache.
 */
package com.app.revenda.ui.extrato

import android.content.Context
import com.app.revenda.data.database.CacheType
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.models.ImpressaoData
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer
import com.app.revenda.utils.CacheHelper
import com.app.revenda.utils.fromJSON
import com.app.revenda.utils.extensions.addDays
import com.app.revenda.utils.extensions.asString
import java.util.Calendar
import java.util.Date

class ExtratoPresenter(val apiInterface: ApiInterface, val printer: Printer) :
        ExtratoContract.Presenter {
    /**
     * Nullable so that callbacks arriving after detachView are silently dropped; every view call
     * in this class goes through a safe call.
     */
    private var view: ExtratoContract.View? = null
    private var impressao: Impressao? = null
    private var dataInicial: Date? = null
    private var dataFinal: Date? = null

    override fun start() {
        val calendar = Calendar.getInstance()
        // With no view attached this falls to the else branch. So "diario" gives today to today,
        // while any other type gives yesterday to today.
        if (view?.tipoExtrato == "diario") {
            dataInicial = calendar.time
            view?.setDataInicial(calendar.time)
        } else {
            dataInicial = calendar.time.addDays(-1)
            view?.setDataInicial(calendar.time.addDays(-1))
        }
        dataFinal = calendar.time
        view?.setDataFinal(calendar.time)
    }

    override fun attachView(view: ExtratoContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    fun buscarExtratoNormal(
            dataInicial: Date?,
            dataFinal: Date?
    ) {
        view?.showLoader(true, null, "Carregando...")

        // The cache entry is keyed by type, start date and 0. A null start date throws here,
        // before any request is sent.
        val resultadoCache = CacheHelper.getCacheData(
                CacheType.EXTRATO,
                dataInicial!!,
                0
        )

        val extratoBuscaModel = mapOf(
                "data" to dataInicial.asString("dd/MM/yyyy"),
                "data_final" to dataFinal!!.asString("dd/MM/yyyy"),
                "tipo_extrato" to view?.tipoListagem,
                "crc" to resultadoCache?.crc
        )

        apiInterface.sendEvent(RevendaAPIEvent.buscarExtrato, extratoBuscaModel, ImpressaoData::class.java) { res ->
            view?.showLoader(false)
            if (res.error == null) {
                // Non-null dados means the server returned fresh data, which is cached with its
                // crc (empty if absent); otherwise the cached JSON is parsed and reused.
                impressao = if (res.data?.dados != null) {
                    CacheHelper.saveCacheData(
                            CacheType.EXTRATO,
                            res.data?.dados as Impressao,
                            dataInicial,
                            res.data?.crc ?: "",
                            0
                    )
                    res.data!!.dados
                } else {
                    resultadoCache?.data?.fromJSON(Impressao::class.java)
                }

                view?.showBilheteExtrato(impressao!!)
            } else {
                view?.showAlert(message = res.error!!.message!!, title = "Aviso!")
            }
        }
    }

    override fun buscarExtrato(
            dataInicial: Date?,
            dataFinal: Date?,
            idPromotor: String?,
            senha: String?
    ) {
        view?.showLoader(true, null, "Carregando...")

        // The extrato listing takes the cached path, which also sends the end date.
        if (view?.tipoListagem == "extrato") {
            buscarExtratoNormal(dataInicial, dataFinal)
            return
        }

        // Other listings send only the start date, together with promoter id and password, and
        // their results are not cached.
        val extratoBuscaModel = mapOf(
                "data" to dataInicial!!.asString("dd/MM/yyyy"),
                "tipo_extrato" to view?.tipoListagem,
                "id_promotor" to idPromotor,
                "senha" to senha
        )

        apiInterface.sendEvent(RevendaAPIEvent.buscarExtrato, extratoBuscaModel, Impressao::class.java) { res ->
            view?.showLoader(false)
            if (res.error == null) {
                impressao = res.data!!
                view?.showBilheteExtrato(res.data!!)
            } else {
                view?.showAlert(message = res.error!!.message!!, title = "Aviso!")
            }
        }
    }

    override fun printExtrato(context: Context) {
        // Prints the most recent successful result; before any search succeeds, nothing happens.
        impressao?.print(context, printer = printer)
    }
}
