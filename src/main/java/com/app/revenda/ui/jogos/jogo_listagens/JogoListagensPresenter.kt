/*
 * Keeps the view between attachView and detachView and, on attach, takes parentActivity and its
 * apostaUnica from that view. addBilhete checks validateAposta, which returns true here, then
 * shows a toast and clears the view, so as written it always returns true.
 */
package com.app.revenda.ui.jogos.jogo_listagens

import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.printer.Printer
import com.app.revenda.ui.main.MainActivity

class JogoListagensPresenter(val apiInterface: ApiInterface,
val printer: Printer
) : JogoListagensContract.Presenter {

  private var view: JogoListagensContract.View? = null
  private var aposta = ApostaUnico(null, null, null)
  /**
   * Lateinit and set only in attachView, so reading it before attachView throws.
   */
  private lateinit var parentActivity: MainActivity

  override fun start() {
  }

  override fun attachView(view: JogoListagensContract.View) {
    this.view = view
    parentActivity = view.parentActivity
    aposta = parentActivity.apostaUnica
  }

  override fun detachView() {
    view = null
  }

  private fun validateAposta(): Boolean {
    return true
  }

  private fun validatePalpites(palpites: List<String>): Boolean {
    return true
  }

  override fun addBilhete(palpites: List<String>): Boolean {
    if (!validateAposta()) return false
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
