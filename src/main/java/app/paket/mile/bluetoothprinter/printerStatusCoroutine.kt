package app.paket.mile.bluetoothprinter

import android.content.Context

import app.sync.AppTools

import printer.core.h_2

/**
 * Toasts the status text PrinterUtils derives from zebraPrinter. No duration is passed.
 */
fun printerStatusCoroutine(context: Context, zebraPrinter: h_2) {
    val msg = PrinterUtils.getPrinterStatusMessage(context, zebraPrinter)
    AppTools.showToast(context, msg)
}
