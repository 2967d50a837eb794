package com.app.revenda.ui.shopping_cart

/**
 * The retry print callbacks belong to PrintBilheteTask: they read its presenter and error flag.
 */
internal typealias PrintBilheteRetryTask = PrintBilheteTask
