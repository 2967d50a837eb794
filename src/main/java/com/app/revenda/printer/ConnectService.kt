/*
 * Alternative ServiceConnection that writes the bound service and the connected flag straight into
 * the ARPrinter it holds. It then posts printerInit to the main thread. ARPrinter builds one of
 * these but binds with its own connection.
 */
package com.app.revenda.printer

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.prints.printerservice.IPrinterService

class ConnectService(private val printer: ARPrinter) :
    ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        printer.mIPosPrinterService = IPrinterService.Stub.asInterface(service)
        printer.setConnected(true)
        // Posting defers printerInit to the main looper; a RemoteException from that call is
        // caught and printed so it doesn't reach the looper.
        Handler(Looper.getMainLooper()).post{
            try {
                printer.mIPosPrinterService?.printerInit(printer.callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }


    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Clearing the proxy makes later print calls skip the service until the next connect.
        printer.mIPosPrinterService = null
        printer.setConnected(false)
    }
}
