package com.app.revenda.ui.base

/**
 * Definicao interface base dos presenters
 */
interface BasePresenter<V> {
    fun start()

    fun attachView(view: V)

    fun detachView()
}
