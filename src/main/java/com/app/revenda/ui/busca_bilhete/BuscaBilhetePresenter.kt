package com.app.revenda.ui.busca_bilhete

import android.content.Context

import com.app.revenda.data.models.BuscaBilhete
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer

/**
 * Presenter de buscar bilhete
 */
class BuscaBilhetePresenter(val apiService: ApiInterface, val printer: Printer): BuscaBilheteContract.Presenter {

    /**
     * Nullable so callbacks arriving after detachView are dropped.
     */
    private var view : BuscaBilheteContract.View? = null

    override fun start() {
    }

    override fun buscar(terminal: String, data: String, nrJogo: String) {
        view?.showLoader(true, message = "Buscando ...")
        // Appends seconds, expecting "dd/MM/yyyy HH:mm" input, e.g. "12/05/2020 14:30" becomes
        // "12/05/2020 14:30:00".
        val params = mapOf("terminal" to terminal,
            "data" to data + ":00",
            "nr_jogo" to nrJogo
        )
        apiService.sendEvent(RevendaAPIEvent.buscaBilhete,
            params,
            BuscaBilhete::class.java
        ) { res ->
            view?.showLoader(false)
            // The loader is hidden before any branch, so every outcome ends with exactly one
            // toast.
            if ( res.error == null && res.data != null ) {
                //Se achou algum bilhete chama tela com listagem
                if ( res.data!!.bilhetes.isNotEmpty() ){
                    view?.chamaListagemComBilhete(res.data!!)
                    view?.showToast("Bilhete recuperado!")
                }
                else{
                    view?.showToast("Não achou o bilhete informado!!")
                }
            } else {
                //Falha ao recuperar
                view?.showToast("Erro ao buscar ...")
            }
        }
    }

    /**
     * Realiza a busca de bilhet por intermedio do QR Code
     */
    override fun buscarQR(dados: String, senha: String) {
        if (dados.length < 23) {
            view?.showToast("Erro de leitura...")
            return
        }
        //Recupera os dados lidos do QR Code
        //ID do terminal XXXXXX
        val idTerminal = dados.substring(0, 6)
        //Numero do jogo XXXXX
        val nrJogo = dados.substring(6, 11)
        //Data aposta
        val dtAposta = dados.substring(11, 23)
        // Positions 11 to 22 hold ddMMyyyyHHmm, e.g. "120520201430" becomes "12/05/2020 14:30".
        val dtApostaFormatada = StringBuilder().append(dtAposta.substring(0, 2)).append('/')
            .append(dtAposta.substring(2, 4)).append('/').append(dtAposta.substring(4, 8)).append(' ')
            .append(dtAposta.substring(8, 10)).append(':').append(dtAposta.substring(10, 12)).toString()
        //Realiza a busca
        buscar(idTerminal, dtApostaFormatada, nrJogo)
    }

    override fun attachView(view: BuscaBilheteContract.View) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun print(context: Context) {
    }
}
