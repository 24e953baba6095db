/*
 * Shows the localized print-was-canceled message as a toast, without passing a duration.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context

import app.paket.mile.R

import app.sync.AppTools

fun printCanceledCoroutine(context: Context) {
    val msg = context.getString(R.string.print_was_canceled)
    AppTools.showToast(context, msg)
}
