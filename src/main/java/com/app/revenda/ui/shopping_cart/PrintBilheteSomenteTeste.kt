/*
 * Forwards to the presenter's suspending somenteTeste call without adding any work.
 */
package com.app.revenda.ui.shopping_cart

internal suspend fun printBilheteSomenteTeste(presenter: ShopCartPresenter) {
    presenter.somenteTeste()
}
