/*
 * Shows a long toast saying that data is being sent to the printer.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context
import android.widget.Toast

import app.sync.AppTools

fun sendingDataCoroutine(context: Context) {
    AppTools.showToast(context,"Sending data to printer", Toast.LENGTH_LONG)
}
