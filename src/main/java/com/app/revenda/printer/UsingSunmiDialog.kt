/*
 * Shows a one-button alert telling the user the Sunmi printer is in use. The dialog needs a looper
 * thread, so run() is posted to the UI thread instead of being called from a worker.
 */
package com.app.revenda.printer

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class UsingSunmiDialog(private val printer: SunmiPrinter): Runnable {

    override fun run() {
        AlertDialog.Builder(printer.context)
                .setTitle("Impressora")
                .setMessage("Usando impressora Sunmi")
                .setPositiveButton(android.R.string.ok, DismissListener)
                .show()
    }

    /**
     * Holds no state, so one shared object can dismiss every dialog built here.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
