package app.ui

/**
 * Printer connect outcome as the custom Zebra command sender takes it.
 */
interface PrinterConnectionCallback : lib.mobile.common.printer.PrinterConnectionCallback {
    fun noConnectedDevice()

    fun onDeviceConnected()

    override fun onConnected() = onDeviceConnected()

    override fun onNotConnected() = noConnectedDevice()
}
