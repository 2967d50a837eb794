/*
 * Stateless dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.app.revenda.ui.jogos.jogoteclado

import android.content.DialogInterface

internal object AlertDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
