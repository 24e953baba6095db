/*
 * Shows the localized printer-busy message as a long toast. It then writes a debug log entry
 * tagged PrinterUtils and printPDFZPL.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context
import android.widget.Toast

import app.paket.mile.R

import app.sync.AppTools
import app.sync.DebugLog

fun printerBusyLogCoroutine(context: Context) {
    val msg = context.getString(R.string.info_printer_is_busy)
    AppTools.showToast(context, msg, Toast.LENGTH_LONG)
    DebugLog.logDebug("PrinterUtils", "printPDFZPL", "yang kedua")
}
