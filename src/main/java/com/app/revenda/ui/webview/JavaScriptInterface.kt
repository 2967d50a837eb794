package com.app.revenda.ui.webview

/**
 * Object exposed to the page as "$AndroidInterface"; the page reaches the app only through the
 * polling in WebViewActivity, so it offers no methods.
 */
class JavaScriptInterface
