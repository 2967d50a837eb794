/*
 * Gives static checks on the running device: whether build properties look like an emulator, and
 * whether the device's identifier is in one of two fixed lists. Both list checks go through
 * getDeviceId, which turns the Android ID into uppercase text padded with zeros to 16 characters,
 * or returns the hardware serial when the ID is in its own fixed list.
 */
package com.app.revenda.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

class DeviceUtils {

    companion object {

        /**
         * Any single matching build property is enough to return true.
         */
        fun isEmulator(): Boolean {
            return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || "google_sdk" == Build.PRODUCT;
        }

        fun checkIsDeveloperLocalDevice(context: Context): Boolean {

            val androidIdFormatted = getDeviceId(context)
            val nrSerial = listOf(
                "DBA41B6A88EC22DF","E70D3049F7E00A31",
                "8373E270AC28C479","2AAC8EF709C4DF6B",
                "1B425FD0A8FFFD56")
            // The lookup is exact and case-sensitive, so it relies on getDeviceId returning
            // uppercase, zero-padded text.
            return nrSerial.indexOf(androidIdFormatted) != -1
        }

        fun checkIsDeveloperDevice(context: Context): Boolean {

            val nrSerial = listOf(
                "26585128F05603E3", "C33422017939460A",
                "1B425FD0A8FFFD56", "375D571516672FD0",
                "AB1D8956B07BCDC3", "17F23C1358656D09",
                "8BD2DFC8AB5658C0", "C7D8ED723DC47D7D")

            val androidIdFormatted = getDeviceId(context)

            return nrSerial.indexOf(androidIdFormatted) != -1
        }

        fun getDeviceId(context: Context): String {
            val serialClonado = listOf(
                "6A7DEC343F1ED71C",
                "ABC5523E9ECA93D8",
                "4B4DBCE276B9D988"
            )

            val androidIdFormatted =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            val androidId = androidIdFormatted.uppercase()

            // IDs in this list are replaced by Build.SERIAL, returned without the uppercase or
            // padding step.
            return if (serialClonado.indexOf(androidId) != -1) {
                Build.SERIAL

            } else {
                // Shorter IDs are left-justified and padded with '0' to 16 characters, so "abc"
                // becomes "ABC0000000000000"; longer IDs are left as they are.
                String.format("%-16s", androidId).replace(' ', '0')
            }
        }
    }
}
