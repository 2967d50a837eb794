/*
 * Drives the pre-settlement screen. start() loads the current balance, and the two send methods
 * post cash or boleto requests through ApiInterface.sendEvent with a parameter map, then handle
 * the reply in a callback. The view is held only between attachView and detachView, and each call
 * goes through view?., so replies that arrive after detach change nothing on screen. A successful
 * cash request keeps its Impressao so printComprovante can print it later, while a boleto is
 * printed at once.
 */
package com.app.revenda.ui.pre_acerto

import android.content.Context

import com.app.revenda.data.models.Boleto
import com.app.revenda.data.models.BoletoModel
import com.app.revenda.data.models.Impressao
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.printer.Printer

class PreAcertoPresenter(val apiService: ApiInterface,
                         val printer: Printer) : PreAcertoContract.Presenter {

    private var view : PreAcertoContract.View? = null

    private var impressao : Impressao? = null

    /**
     * The setter pushes each new balance to the view, so the assignment in start() is what
     * displays it.
     */
    private var saldoAtual : Float = 0f
        set(value){
            field = value
            view?.showSaldoAtual(field)
        }

    override fun start() {
        view?.showLoader(true, null,"Carregando Saldo...")
        apiService.sendEvent(RevendaAPIEvent.getSaldoAtual, null, Float::class.java,
            {

                view?.showLoader(false)
                // A reply with null data is shown as a zero balance.
                saldoAtual = it.data ?: 0f
            })
    }

    override fun attachView(view: PreAcertoContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun enviarPreAcertoDinheiro(valor: Float, valorDespesa: Float, idPromotor: String, senha: String) {
        view?.showLoader(true,"","Enviando Pre-acerto...")
        val params = mapOf("id_promotor" to idPromotor, "senha" to senha,"valor" to valor, "valor_despesa" to valorDespesa)
        apiService.sendEvent(RevendaAPIEvent.enviarPreAcertoDinheiro, params, Impressao::class.java,
            {
                view?.showLoader(false)

                if (it.error != null){
                    view?.showAlert("Atenção", "Não foi possível incluir Pré-Acerto!")
                }else  {
                    // Stored for printComprovante; until a send succeeds it stays null, and
                    // printing then does nothing.
                    impressao = it.data!!
                    view?.showComprovante(it.data!!)
                    view?.clearForm()
                }
            })
    }

    override fun gerarBoleto(valorBoleto: Float) {
        view?.showLoader(true,null,null)
        val params = mapOf("valor" to valorBoleto)
        apiService.sendEvent(RevendaAPIEvent.enviarPreAcertoBoleto, params, BoletoModel::class.java,
            {
                view?.showLoader(false)
                if (it.error != null){
                    view?.showAlert("Atenção", "Não foi possível gerar Pré-Acerto!")
                }else {
                    view?.showToast("Boleto gerado com sucesso!")
                    view?.clearForm()
                    printBoleto(it.data!!)
                }
            }
        )
    }

    private fun printBoleto(boleto: BoletoModel) {
        Boleto(boleto).run {
            // A null front image is skipped, but the back image is printed in every case.
            getBoletoFrontBitmap(apiService.context)?.let { printer.printImage(it) }
            printer.printImage(getBoletoBackBitmap(apiService.context))
        }
    }

    fun printComprovante(context : Context){
        impressao?.print(context, printer)
    }


}
