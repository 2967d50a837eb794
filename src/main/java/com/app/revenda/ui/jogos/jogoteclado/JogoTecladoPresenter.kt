/*
 * Turns keypad input into a palpite of the current aposta. attachView binds the view and takes the
 * host activity and its apostaUnica. addBilhete then builds a PalpiteUnico from the activity's
 * selected modalidade, premio, lottery and date, and checks it with validateAposta. Only after
 * that check passes does it add the palpite to the aposta and clear the screen. attachView must
 * run before addBilhete: parentActivity is lateinit, and aposta otherwise stays an empty
 * ApostaUnico.
 */
package com.app.revenda.ui.jogos.jogoteclado

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.CreditoOperacao
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.printer.Printer
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.extensions.asString

class JogoTecladoPresenter(
        val apiInterface: ApiInterface,
        val printer: Printer
) : JogoTecladoContract.Presenter {
    private lateinit var parentActivity: MainActivity
    private var view: JogoTecladoContract.View? = null
    /**
     * attachView replaces this with the activity's apostaUnica, so palpites added here go into the
     * bet the activity holds.
     */
    private var aposta: ApostaUnico = ApostaUnico(null, null, null)

    override fun attachView(view: JogoTecladoContract.View) {
        this.view = view
        this.parentActivity = view.parentActivity
        this.aposta = parentActivity.apostaUnica
    }

    override fun start() {

    }

    override fun detachView() {
        this.view = null
    }

    /**
     * Returns the message of the first rule that fails, or an empty string when all pass. The
     * checks run in this order: no palpites; bilhete count at the cart limit (50 when view or
     * config is missing); value above the game limit (999.99 by default); then the per-palpite
     * limit. For example, with qtdItensCarrinho 10 and 10 bilhetes already in the aposta, the
     * second check fails.
     */
    private fun validateAposta(palpites: List<String>, valorAposta: Double, palpite: ApostaUnico.PalpiteUnico): String {
        if (palpites.isEmpty()) {
            return "Aposta sem palpites! Favor inserir palpites!"
        }

        if (aposta.bilhetes.size >= (view?.config?.qtdItensCarrinho ?: 50)) {
            return "Máximo de bilhetes atingido ${view?.config?.qtdItensCarrinho}."
        }

        if (valorAposta > (view?.config?.vlLimiteJogo ?: 999.99)) {
            return "Valor máximo permitido para essa modalidade é ${(view?.config?.vlLimiteJogo
                    ?: 999.99)}."
        }

        if (palpite.valorPalpiteAcimaDoLimite()){
            return "Valor por palpite excede o permitido " + palpite.modalidade.vlLimiteAposta
        }

        return ""
    }

    private fun validatePalpites(palpites: List<String>): Boolean {

        return true
    }

    /**
     * Each !! here throws if the activity has no premio, modalidade, produto, date or lottery
     * selected, and this happens before any validation runs. Validation uses palpite.valorTotal
     * rather than the raw valorAposta.
     */
    override fun addBilhete(palpites: List<String>, valorAposta: Double, operador: CreditoOperacao): Boolean {
        val palpite = ApostaUnico.PalpiteUnico(
                valorAposta = valorAposta,
                premios = view?.parentActivity?.premioSelected!!,
                produto = view?.parentActivity?.modalidadeSelected!!.produto!!,
                modalidade = view?.parentActivity?.modalidadeSelected!!,
                nrRepeticao = 1,
                palpites = palpites,
                operacao = operador
        )
        val msgValidacao = validateAposta(palpites, palpite.valorTotal, palpite)
        if (msgValidacao.isNotEmpty()) {

            view?.showAlert("Aviso", msgValidacao)
            return false
        }
        // When editing a bilhete, the old palpite is removed, once the new one is valid, so the
        // rebuilt one takes its place instead of being added beside it.
        if (view?.edicaoBilhete != null) {
            aposta.removePalpite(view?.edicaoBilhete!!, view?.edicaoPalpite!!)
        }
        aposta.addPalpite(
                produto = view?.parentActivity?.modalidadeSelected!!.produto!!,
                idModalidade = view?.parentActivity?.modalidadeSelected!!.idModalidade!!,
                dataAposta = view?.parentActivity?.dataAposta!!.asString("dd/MM/yyyy"),
                loterias = listOf(view?.parentActivity?.loteriaSelected!!),
                palpite = palpite,
                agruparPorLoteria = true
        )
        view?.showToast("Palpite adicionado!")
        clear()
        return true
    }

    override fun clear() {
        view?.clear()
    }

    override fun fecharSorteio() {

    }

}
