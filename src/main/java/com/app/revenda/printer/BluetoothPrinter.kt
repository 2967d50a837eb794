/*
 * Drives a Bluetooth receipt printer whose connection state lives in the companion object: the
 * adapter, the chosen device, its RFCOMM socket and output stream are shared by every instance. A
 * caller first enables Bluetooth to receive the paired devices, then connects by device or by MAC
 * address on a background thread, which opens the socket and sets outputStream and isBtConnected.
 * Printing draws the bitmap onto a white canvas and cuts it into strips of up to 50 rows. Each
 * strip is turned into printer bytes by BluetoothPrinterUtils.decodeBitmap and written after a
 * center-align command, and a line feed follows the last strip. Until a connection exists,
 * outputStream is null and every write is skipped.
 */
package com.app.revenda.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.app.revenda.printer.utils.BluetoothPrinterCommands
import com.app.revenda.printer.utils.BluetoothPrinterUtils
import org.jetbrains.anko.toast
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class BluetoothPrinter : Printer {

    override fun onDestroy() {
    }

    /**
     * Reports the shared companion flag, which connectDevice sets once the socket has connected.
     */
    override fun isConnected(): Boolean {
        return isBtConnected
    }

    /**
     * Returns false when any Exception is thrown while building or sending the image. For example,
     * an image 10 pixels wide or less gives createScaledBitmap a width of zero or less, and that
     * call throws.
     */
    override fun printImage(image: Bitmap, result: ((Boolean) -> Unit)?): Boolean {
        var success = true
        try {
            isConnected()
            val imageWithBG: Bitmap =
                Bitmap.createBitmap(
                    image.width,
                    image.height,
                    Bitmap.Config.ARGB_4444
                )  // Create another image the same size
            imageWithBG.eraseColor(Color.WHITE)  // set its background to white
            val canvas = Canvas(imageWithBG)  // create a canvas to draw on the new image
            // Scaling to width minus 10 and drawing at the left edge leaves the rightmost 10
            // columns of the full-width canvas white.
            val imageResized = Bitmap.createScaledBitmap(image, image.width - 10, image.height, false)
            canvas.drawBitmap(imageResized, 0f, 0f, null) // draw old image on the background
            // A 120-row image loops i = 0..2 with heightLeft 120, 70 and 20, giving strips of 50,
            // 50 and 20 rows. At exactly 100 rows the third pass sees heightLeft 0 and breaks.
            if (imageWithBG.getHeight() > 50) {
                // Send the image in strips of at most 50 rows
                for (i in 0..(imageWithBG.getHeight() / 50)) {
                    val mylimit = 50
                    val heightLeft = (imageWithBG.getHeight() - i * 50)
                    if (heightLeft <= 0) break
                    val h: Int
                    if (heightLeft < 50) h = heightLeft
                    else {
                        h = mylimit
                    }

                    // Copies rows i*50 up to i*50+h, so each strip is encoded on its own.
                    val strip = Bitmap.createBitmap(imageWithBG, 0, i * mylimit, imageWithBG.getWidth(), h)
                    val command = BluetoothPrinterUtils.decodeBitmap(strip)

                    // The alignment command is sent before every strip, not once per image.
                    outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                    outputStream?.write(command)
                }
            } else {
                val command = BluetoothPrinterUtils.decodeBitmap(imageWithBG)
                outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                outputStream?.write(command)
            }
            outputStream?.write(BluetoothPrinterCommands.FEED_LINE)

        } catch (ex: Exception) {
            success = false
            Log.d("BluetoothPrinter", ex.message.toString())
        } catch (ex: Throwable) {
        }
        return success
    }

    /**
     * Runs the same padding, strip split and writes as printImage on the caller's thread. It
     * creates no thread of its own.
     */
    override fun printImageWithThread(image: Bitmap, result: ((Boolean) -> Unit)?): Boolean {
        var success = true
        try {
            val imageWithBG: Bitmap =
                Bitmap.createBitmap(
                    image.width,
                    image.height,
                    Bitmap.Config.ARGB_4444
                )  // Create another image the same size
            imageWithBG.eraseColor(Color.WHITE)  // set its background to white
            val canvas = Canvas(imageWithBG)  // create a canvas to draw on the new image
            val imageResized = Bitmap.createScaledBitmap(image, image.width - 10, image.height, false)
            canvas.drawBitmap(imageResized, 0f, 0f, null) // draw old image on the background
            // A 51-row image loops i = 0..1 with heightLeft 51 and 1, giving strips of 50 and 1
            // rows.
            if (imageWithBG.getHeight() > 50) {
                // Send the image in strips of at most 50 rows
                for (i in 0..(imageWithBG.getHeight() / 50)) {
                    val mylimit = 50
                    val heightLeft = (imageWithBG.getHeight() - i * 50)
                    if (heightLeft <= 0) break
                    val h: Int
                    if (heightLeft < 50) h = heightLeft
                    else {
                        h = mylimit
                    }

                    val strip = Bitmap.createBitmap(imageWithBG, 0, i * mylimit, imageWithBG.getWidth(), h)
                    val command = BluetoothPrinterUtils.decodeBitmap(strip)

                    outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                    outputStream?.write(command)
                }
            } else {
                val command = BluetoothPrinterUtils.decodeBitmap(imageWithBG)
                outputStream?.write(BluetoothPrinterCommands.ESC_ALIGN_CENTER)
                outputStream?.write(command)
            }
            outputStream?.write(BluetoothPrinterCommands.FEED_LINE)

        } catch (ex: Exception) {
            success = false
            Log.d("BluetoothPrinter", ex.message.toString())
        } catch (ex: Throwable) {
        }
        return success
    }

    /**
     * Everything here is process-wide, so all BluetoothPrinter instances write to the same single
     * connection.
     */
    companion object {

        var isUsed = true
        var outputStream: OutputStream? = null

        /**
         * Request code passed to startActivityForResult when asking the user to turn Bluetooth on.
         */
        const val REQUEST_ENABLE_BT = 99
        var mBluetoothAdapter: BluetoothAdapter? = null
        var mbtSocket: BluetoothSocket? = null
        var isBtConnected: Boolean = false
        var isBluetoothPrinterAvailable: Boolean = false
        /**
         * Stored by enableBluetoothOnDevice, and handed the paired devices by onBluetoothEnabled.
         */
        private var bluetoothCallBackList: ((List<BluetoothDevice>) -> Unit)? = null

        /**
         * Last device given to connectDevice. It is kept so that a later call with no argument
         * connects to it again.
         */
        var btDevice: BluetoothDevice? = null
        var deviceName: String?= null
        /**
         * MAC most recently passed to connectDeviceByMAC, empty until then.
         */
        var lastMacAddress = ""

        /**
         * Does nothing when no callback is stored. Otherwise it passes the paired devices, or an
         * empty list when none are bonded or there is no adapter.
         */
        fun onBluetoothEnabled(){
            bluetoothCallBackList?.let { method ->
                val pairedDevices = getPairedDevices()
                method.invoke(pairedDevices?: emptyList())
            }
        }

        /**
         * Get all paired Bluetooth Devices: BTDevices
         */
        internal fun getPairedDevices(): List<BluetoothDevice>? {
            // A null adapter or an empty bonded set leaves the result null rather than an empty
            // list.
            val pairedDevices = mBluetoothAdapter?.bondedDevices
            var arrayOfAlreadyPairedBTDevices : ArrayList<BluetoothDevice>?= null
            if ((pairedDevices?.size ?: 0) > 0) {
                arrayOfAlreadyPairedBTDevices = ArrayList<BluetoothDevice>()
                // There are paired devices. Get the name and address of each paired device.
                for (device in pairedDevices!!) {
                    arrayOfAlreadyPairedBTDevices.add(device)
                }
            }
            return arrayOfAlreadyPairedBTDevices
        }

        /**
         * Enable bluetooth on the device
         */
        fun enableBluetoothOnDevice(context: Activity, bluetoothCallBackList: ((List<BluetoothDevice>) -> Unit)?= null): Boolean {
            // Refreshes the shared adapter. Null means the device has no Bluetooth, which is
            // reported with a toast and a false return.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter == null) {
                context.toast("Esse dispositivo nao possui bluetooth")
                return false
            }
            // The stored callback is replaced even when the new one is null, which clears any
            // earlier callback.
            this.bluetoothCallBackList = bluetoothCallBackList
            // When Bluetooth is off, the callback stays pending until onBluetoothEnabled is
            // called; when it is already on, the callback fires at once. Either branch returns
            // true.
            if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            } else {
                onBluetoothEnabled()
            }
            return true
        }

        /**
         * Connect device using a given BT device
         */
        fun connectDevice(device: BluetoothDevice?= null, callback: ((Boolean) -> Unit)? = null) {
            // Socket connect blocks, so the work runs on a new thread, and the callback is invoked
            // on that thread rather than the main one.
            Thread(Runnable {
                try {
                    // A null argument keeps the previous btDevice. If there is none, nothing
                    // happens and the callback is never called.
                    device?.let { btDevice = it }
                    if(btDevice != null){
                        val isSDPAvailable = btDevice?.fetchUuidsWithSdp()
                        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                        val uuids = btDevice?.uuids
                        val uuid2 = uuids?.get(0)
                        val realUUID = uuid2?.uuid
                        deviceName = btDevice?.name
                        // Opens an RFCOMM socket for the fixed service UUID declared above.
                        mbtSocket = btDevice?.createRfcommSocketToServiceRecord(uuid)
                        (mbtSocket as BluetoothSocket).connect()
                        isBluetoothPrinterAvailable = true
                        // outputStream is set only after connect succeeds, so print writes are
                        // skipped until then.
                        outputStream = mbtSocket?.getOutputStream()
                        isBtConnected = true
                        callback?.let { it(true) }
                    }
                }catch (e: IOException) {
                    // On connect failure the callback receives false before the socket is closed
                    // and cleared.
                    isBluetoothPrinterAvailable = false
                    callback?.let { it(false) }
                    try {
                        mbtSocket?.close()
                    }catch (e1 : IOException) {
                            e1.printStackTrace()
                    }
                    mbtSocket = null
                }
            }).start()
        }

        fun connectDeviceByMAC(mac: String, callback: ((Boolean) -> Unit)? = null){
            lastMacAddress = mac
            // Reads the paired list on the main looper. Each paired device whose address equals
            // mac starts its own connectDevice thread, and if none matches, the callback is never
            // called.
            Handler(Looper.getMainLooper()).post((object : Runnable {
                override fun run() {
                    getPairedDevices()?.forEach {
                        if(it.address == mac)  connectDevice(it, callback)
                    }
                }
            }))
        }
    }
}
