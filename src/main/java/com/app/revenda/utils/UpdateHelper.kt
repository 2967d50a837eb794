/*
 * Checks a server for a newer build and installs it. The constructor derives the server endpoint,
 * and checkForUpdate asks the server for an update file name, optionally confirming with the user.
 * updateApp downloads that file to the public Downloads folder as RevendaUpdate.apk and passes it
 * to AndroidUtils.installApp. onComplete reports true only after a successful download, and false
 * for a declined, failed or unneeded update.
 */
package com.app.revenda.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.support.v7.app.AlertDialog
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset

class UpdateHelper {
    /**
     * When this equals "RP15", the develop server paths are used.
     */
    var idPrograma = "RP15"
    var endpoint = "http://"

    init {
        val urlUpdate = ConfigUtils.loadUrlUpdate(0)
        val url = URL(urlUpdate)

        endpoint = "http://" + url.host + ":" + (if (url.port != -1) url.port else url.defaultPort) + "/"
    }

    fun checkForUpdate(context: Context, showConfirmation: Boolean = false, progressFunction: ((readBytes: Long, totalBytes: Long) -> Unit)? = null, onComplete: (((Boolean)) -> Unit)? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        val pathCheckVersion: String


        // Both branches build the same URL, so only idPrograma decides between the develop and
        // regular check paths. The current version and the device id are sent as query parameters.
        if(DeviceUtils.checkIsDeveloperDevice(context) || DeviceUtils.checkIsDeveloperLocalDevice(context)) {
            if (idPrograma == "RP15") {
                pathCheckVersion = "${endpoint}pls_developCheckVersion?version=1.2.3.3974&serial=${DeviceUtils.getDeviceId(context)}"
            } else {
                pathCheckVersion = "${endpoint}pls_checkVersion?version=1.2.3.3974&serial=${DeviceUtils.getDeviceId(context)}"
            }
        } else {
            if (idPrograma == "RP15") {
                pathCheckVersion = "${endpoint}pls_developCheckVersion?version=1.2.3.3974&serial=${DeviceUtils.getDeviceId(context)}"
            } else {
                pathCheckVersion = "${endpoint}pls_checkVersion?version=1.2.3.3974&serial=${DeviceUtils.getDeviceId(context)}"
            }
        }


        // Times out after 4000 ms. A 200 reply with a non-empty trimmed body names the update
        // file, an empty body means the app is current, and any other status reports false. A 200
        // with no data invokes no callback.
        Fuel.get(pathCheckVersion)
                .timeout(4000)
                .response { _, response, (data, error) ->
                    val statusCode = response.statusCode
                    if(statusCode == 200) {
                        if (data != null) {
                            val fileName = String(data, Charset.defaultCharset()).trim()
                            if (!fileName.isEmpty()) {
                                if (showConfirmation) {
                                    // Yes starts the download, while No reports false.
                                    AlertDialog.Builder(context)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setTitle("Atualização")
                                            .setMessage("Existe uma atualização disponivel, gostaria de atualizar?")
                                            .setPositiveButton("Sim") { dialog, which ->
                                                this.updateApp(fileName, context, progressFunction, onComplete)
                                            }
                                            .setNegativeButton("Não") { dialog, which -> onComplete?.invoke(false) }
                                            .show()
                                } else {
                                    updateApp(fileName, context, progressFunction, onComplete)
                                }
                            } else {
                                Toast.makeText(context, "Versão mais recente 1.2.3.3974", Toast.LENGTH_LONG).show()
                                onComplete?.invoke(false)
                            }
                        }
                    } else {
                        onComplete?.invoke(false)
                    }
                }
    }

    /**
     * Developer devices always use the develop download path, and other devices follow idPrograma.
     * The file overwrites any earlier RevendaUpdate.apk, and progress is forwarded as bytes read
     * and total bytes.
     */
    fun updateApp(appName: String, context: Context, progressFunction: ((readBytes: Long, totalBytes: Long) -> Unit)?, onComplete: (((Boolean)) -> Unit)? = null) {
        try {

            val pathDownload: String

            if(DeviceUtils.checkIsDeveloperDevice(context) || DeviceUtils.checkIsDeveloperLocalDevice(context)) {
                pathDownload = "${endpoint}pls_developDownload?file=${appName}"
            } else {
                if (idPrograma == "RP15") {
                    pathDownload = "${endpoint}pls_developDownload?file=${appName}"
                } else {
                    pathDownload = "${endpoint}pls_download?file=${appName}"
                }
            }

            Fuel.download(pathDownload)
                .destination { response, url ->
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + "RevendaUpdate.apk")
                }
                .progress { readBytes, totalBytes ->
                    progressFunction?.invoke(readBytes, totalBytes)
                }
                .response { _, _, (_, error) ->
                    if (error == null) {
                        // This path must match the download destination above so the installer
                        // receives the file just written.
                        AndroidUtils.installApp(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + "RevendaUpdate.apk")
                        onComplete?.invoke(true)
                    } else {
                        onComplete?.invoke(false)
                    }
                }

        } catch (e: FileNotFoundException) {
            onComplete?.invoke(false)
        } catch (e: IOException) {
            onComplete?.invoke(false)
        }

    }
}
