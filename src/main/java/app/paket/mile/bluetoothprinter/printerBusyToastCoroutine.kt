/*
 * Shows the localized printer-busy message as a long toast. Unlike printerBusyLogCoroutine, it
 * writes no log entry.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context
import android.widget.Toast

import app.paket.mile.R

import app.sync.AppTools

fun printerBusyToastCoroutine(context: Context) {
    val msg = context.getString(R.string.info_printer_is_busy)
    AppTools.showToast(context, msg, Toast.LENGTH_LONG)
}
