/*
 * Declares the printing contract: print a bitmap, report connection state, and release on destroy.
 */
package com.app.revenda.printer

import android.graphics.Bitmap

interface Printer {
    fun printImage(image: Bitmap, callback: ((result: Boolean) -> Unit)? = null): Boolean
    fun printImageWithThread(image: Bitmap, callback: ((result: Boolean) -> Unit)? = null): Boolean
    fun onDestroy()
    fun isConnected(): Boolean

    /**
     * String keys for a Bluetooth name and address.
     */
    companion object {
        val BT_NAME = "BT_NAME"
        val BT_ADDRESS = "BT_ADDRESS"
    }
}
