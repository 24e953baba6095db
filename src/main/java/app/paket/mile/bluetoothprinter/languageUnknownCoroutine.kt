/*
 * Shows a long toast whose text is the unknown-language exception name.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context
import android.widget.Toast

import app.sync.AppTools

fun languageUnknownCoroutine(context: Context) {
    AppTools.showToast(context, "ZebraPrinterLanguageUnknownException", Toast.LENGTH_LONG)
}
