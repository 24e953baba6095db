/*
 * Handles the result of a printer connection attempt. A failure shows an info alert with the
 * cannot-connect message. Success passes the context and index to
 * PrinterUtils.printZplWithConnection.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context

import app.paket.mile.R

import app.sync.common.callback.PrinterConnectionCallback
import app.sync.DialogHelper

class ConnectCallback(val context: Context, val index: Int) : PrinterConnectionCallback {
    override fun onConnectFailed() {
        val msg = context.getString(R.string.cannot_connect_to_device)
        DialogHelper.createAlertDialog("Info", msg, context)
    }

    override fun onConnected() {
        PrinterUtils.printZplWithConnection(context, index)
    }
}
