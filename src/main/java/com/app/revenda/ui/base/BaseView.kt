package com.app.revenda.ui.base

/**
 * Definicao interface bas
 */
interface BaseView{
    /**
     * Mostra um loader padronizado pelo app
     * @param flag define se mostra ou nao
     * @param title texto cabecalho do loader
     * @param message texto do loader
     */
    fun showLoader(flag: Boolean, title: String? = null, message: String? = null)
}
