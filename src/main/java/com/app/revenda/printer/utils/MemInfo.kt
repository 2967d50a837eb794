/*
 * Reads the system's available memory through ActivityManager.
 */
package com.app.revenda.printer.utils

import android.app.ActivityManager
import android.content.Context

object MemInfo {

    /**
     * Memory still available to the system, in MB.
     */
    fun getmem_UNUSED(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Converts bytes to MB by two integer divisions, dropping remainders; 2,147,483,648 bytes
        // gives 2048.
        return memoryInfo.availMem / 1024 / 1024
    }
}
