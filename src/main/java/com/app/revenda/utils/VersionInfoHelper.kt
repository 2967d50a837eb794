/*
 * Builds a one-line device description from the SIM serial (or a placeholder), manufacturer, model
 * and build serial, followed by a fixed version suffix. getInfo reads the last stored serial from
 * private shared preferences, gets the current one through getICCID, and writes it back through
 * setICCID only when the two differ. On API 23 and later, getICCID needs READ_PHONE_STATE. Without
 * it, getICCID asks an Activity for the permission and returns a placeholder at once.
 */
package com.app.revenda.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.telephony.TelephonyManager

class VersionInfoHelper {

    companion object {

        var TERMINAL_INFO_KEY = "TERMINAL_INFO_KEY"
        val ID_ICC = "ID_ICC"

        private fun setICCID(context: Context, iccid: String) {
            val sharedPref = context.getSharedPreferences(TERMINAL_INFO_KEY, Context.MODE_PRIVATE)
            //ADICIONA O ICC (TELEFONE) ao storage
            val editor = sharedPref.edit()
            editor.putString(ID_ICC, iccid)
            editor.apply()
        }

        /**
         * Request code passed to requestPermissions; the Activity gets it back in its
         * permission-result callback to match this request.
         */
        val PERMISSION_READ_STATE = 666

        fun getICCID(context: Context): String {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // The cast throws ClassCastException when the context is not an Activity.
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(android.Manifest.permission.READ_PHONE_STATE), PERMISSION_READ_STATE
                    )

                    // The grant arrives asynchronously, so only a later call can read the real
                    // serial.
                    return "SEM_PERMISSAO"
                }


                val simSerialNumber = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simSerialNumber
                // A null serial from TelephonyManager becomes this placeholder.
                return simSerialNumber ?: "S/C"

            } else {
                val simSerialNumber = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simSerialNumber
                return simSerialNumber ?: "S/C"
            }


        }

        fun getInfo(context: Context): String {
            val sharedPref = context.getSharedPreferences(TERMINAL_INFO_KEY, Context.MODE_PRIVATE)
            val iccidRecorded = sharedPref.getString(ID_ICC, "")
            val iccid = getICCID(context)

            // Placeholders are stored too: a first call without permission stores the placeholder,
            // and the first call after the grant overwrites it.
            if (iccidRecorded != iccid) {
               setICCID(context, iccid)
            }

            val deviceName = Build.MODEL + " " + Build.SERIAL
            val deviceMan = Build.MANUFACTURER
            // Yields e.g. "<serial> - <manufacturer> <model> <build serial> 1.2.3.3974".
            return "$iccid - $deviceMan $deviceName 1.2.3.3974"
        }
    }

}
