/*
 * Runs the lookup of a code for the attached view. It reads terminal and region ids from the
 * view's activity and sends one API event. It then maps the asynchronous result to loader, toast
 * and navigation calls on the view.
 */
package com.app.revenda.ui.busca_pre_bilhete

import android.content.Context
import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer

class BuscaPreBilhetePresenter(val apiService: ApiInterface, val printer : Printer) : BuscaPreBilheteContract.Presenter {

    /**
     * Null between detachView and attachView; the result callback uses safe calls, so it silently
     * skips a detached view.
     */
    private var view : BuscaPreBilheteContract.View? = null

    override fun start() {}

    override fun buscar(codigo_pre_bilhete: String) {
        view?.showLoader(true, null,"Buscando ...")

        // The !! throws if buscar is called with no view attached, even though the line above
        // tolerates null.
        val terminal = view!!.parentActivity.idTerminal
        val regiao = view!!.parentActivity.idRegiao

        val paramsMap: Map<String, Any> = mapOf(
            "terminal" to terminal,
            "regiao" to regiao,
            "codigo_pre_bilhete" to codigo_pre_bilhete
        )

        apiService.sendEvent(RevendaAPIEvent.buscaPreBilhete,
            paramsMap, BuscaBilhete::class.java){ res: ApiResult<BuscaBilhete> ->
            view?.showLoader(false, null, null)

            if((res.error == null) && (res.data != null)){
               // Data with an empty bilhetes list counts as not found rather than as an error.
               if (res.data!!.bilhetes.isNotEmpty()) {
                   view?.chamaListagemComBilhete(res.data!!)
                   view?.showToast("Pré-Bilhete recuperado!")
               } else {
                   view?.showToast("Não achou o pré-bilhete informado!!")
               }
            } else {
                view?.showToast("Erro ao buscar ...")
            }
        }
    }

    override fun attachView(view: BuscaPreBilheteContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * Empty body; the printer field is not used by this class.
     */
    override fun print(context: Context) {

    }
}
