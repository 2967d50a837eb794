/*
 * Binder stub for the printer service's callback interface, passed by ARPrinter to printBitmap and
 * by ConnectService to printerInit.
 */
package com.app.revenda.printer

import com.prints.printerservice.IPrinterCallback

class ARPrinterCallback: IPrinterCallback.Stub()  {


    override fun onException(code: Int, msg: String?) {
        TODO("Not yet implemented")
    }

    override fun onComplete() {
        TODO("Not yet implemented")
    }

    override fun onLength(current: Long, total: Long) {
        TODO("Not yet implemented")
    }
}
