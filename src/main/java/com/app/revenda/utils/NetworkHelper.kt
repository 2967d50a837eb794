/*
 * Reports which connection kinds are up by scanning every listed network and matching type names
 * case-insensitively.
 */
package com.app.revenda.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

class NetworkHelper{
    fun hasInternet(activity:Activity):String {
        var result = ""
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.allNetworkInfo
        for (ni in netInfo) {
            if (ni.typeName.equals("wifi", ignoreCase = true))
                if (ni.isConnected) {
                    result += "wifi"
                }
            if (ni.typeName.equals("mobile", ignoreCase = true))
                if (ni.isConnected) {
                    result += "mobile"
                }
        }
        // The result is empty when neither kind is connected. When both are connected it is
        // "wifimobile" or "mobilewifi", following list order.
        return result
    }
}
