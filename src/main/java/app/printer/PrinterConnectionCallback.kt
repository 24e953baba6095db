package app.printer

/**
 * Printer connect outcome as the action handler and the print preview take it.
 */
interface PrinterConnectionCallback : lib.mobile.common.printer.PrinterConnectionCallback {
    fun onConnectionFailed()

    fun onConnectionSucceeded() {}

    override fun onConnected() = onConnectionSucceeded()

    override fun onNotConnected() = onConnectionFailed()
}
