/*
 * Asks PrinterUtils for a status text for the given printer and shows it as a toast.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context

import app.sync.AppTools

import printer.core.Printer

fun printerStatusCoroutine(context: Context, zebraPrinter: Printer) {
    val msg = PrinterUtils.getPrinterStatus(context, zebraPrinter)
    AppTools.showToast(context, msg)
}
