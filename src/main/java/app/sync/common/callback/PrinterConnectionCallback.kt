package app.sync.common.callback

/**
 * Printer connect outcome as the connect-and-print callbacks take it.
 */
interface PrinterConnectionCallback : lib.mobile.common.printer.PrinterConnectionCallback {
    fun onConnectFailed()

    override fun onNotConnected() = onConnectFailed()
}
