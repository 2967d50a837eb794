package com.app.revenda.printer

import com.smartdevice.aidl.ICallBack

/**
 * i60Printer's callback for the SmartDevice printer service.
 */
class PrinterCallBack : ICallBack.Stub()
