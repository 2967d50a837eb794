/*
 * Shows an alert saying the printer connected over Bluetooth; being a Runnable, it can be posted
 * to run on the activity's UI thread.
 */
package com.app.revenda.printer

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

internal class ConnectedDialog(private val activity: Activity) : Runnable {
    override fun run() {
        AlertDialog.Builder(activity)
                .setTitle("Impressora")
                .setMessage("Connectou usando bluetooth")
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    dialog.dismiss()
                }.show()
    }

}
