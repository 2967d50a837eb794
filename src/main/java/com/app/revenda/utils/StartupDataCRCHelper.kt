/*
 * Stores one integer CRC in a private shared-preferences file named by ACCESS_TOKEN_KEY and reads
 * it back. setCRC writes it asynchronously with apply. getCRC returns 0 when nothing has been
 * stored yet.
 */
package com.app.revenda.utils

import android.content.Context

class StartupDataCRCHelper {
    companion object {
        var ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY"
        val ID_CRC = "ID_CRC"

        fun setCRC(context: Context, crc : Int) {
            val sharedPref = context.getSharedPreferences(
                ACCESS_TOKEN_KEY,
                Context.MODE_PRIVATE
            )

            with(sharedPref.edit()) {
                putInt(ID_CRC, crc)
                apply()
            }
        }

        fun getCRC(context: Context): Int {
            val sharedPref = context.getSharedPreferences(ACCESS_TOKEN_KEY, Context.MODE_PRIVATE)
            return sharedPref.getInt(ID_CRC, 0)
        }
    }
}
