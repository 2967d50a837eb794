/*
 * Hosts a web app in a WebView and prints images the page hands back. Each finished page load
 * starts a handler loop that calls window.callFromAndroid every 3 seconds. A non-null result has
 * the base64 part after its first comma decoded to a bitmap and sent to the application's default
 * printer. The handler is shared with onDestroy, which clears pending polls.
 */
package com.app.revenda.ui.webview

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.app.revenda.R
import com.app.revenda.RevendaApplication
import kotlinx.android.synthetic.main.activity_webview.*

class WebViewActivity : AppCompatActivity() {
  private val handler = Handler()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_webview)

    val javaInterface = JavaScriptInterface()
    // The escaped dollar keeps Kotlin from reading a string template, so the page sees the object
    // as $AndroidInterface.
    webView.addJavascriptInterface(javaInterface, "\$AndroidInterface");

    //WebView settings
    webView.settings.javaScriptEnabled = true
    webView.settings.loadWithOverviewMode = true
    webView.settings.useWideViewPort = true
    webView.settings.domStorageEnabled = true

    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Delegating to super returns false, so the WebView loads every URL itself.
        return super.shouldOverrideUrlLoading(view, request)
      }

      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // Polls the page every 3 seconds for a base64 image to print; a page that finishes again
        // restarts the one poll instead of adding another.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
          override fun run() {
            webView.evaluateJavascript("javascript:window.callFromAndroid('#Android')",
                    object : ValueCallback<String> {
                      override fun onReceiveValue(res: String?) {
                        try {
                          // evaluateJavascript reports a JavaScript null or undefined as the text
                          // "null", so both forms mean nothing to print.
                          if (res == "null" || res == null)
                            return

                          // For "data:image/png;base64,XXXX" this keeps "XXXX"; a result without a
                          // comma throws here and the catch only logs it.
                          val pureBase64Encoded = res.split(",")[1]
                          val decodedString = Base64.decode(pureBase64Encoded, Base64.DEFAULT);
                          val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                          (application as RevendaApplication).defaultPrinter.printImage(decodedByte)
                          Log.d("Aki", res)
                        } catch (ex: Exception) {
                          Log.d("aki", ex.message ?: "")
                        }
                      }
                    }
            )

            // Rescheduling itself keeps the poll running until the handler is cleared.
            handler.postDelayed(this, 3000);
          }

        }, 0)



      }
    }

    webView.loadUrl("https://webapp.example:80/#/")
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clearing the handler stops the poll from touching the WebView after the activity is gone.
    handler.removeCallbacksAndMessages(null)
  }
}
