package app.paket.mile.bluetoothprinter

import android.content.Context
import android.view.WindowManager

import app.paket.mile.R

import app.sync.AppTools
import app.sync.DialogHelper

/**
 * Returns the shown dialog, or the toast call's result when no window token is available.
 */
fun printInfoCoroutine(context: Context): Any? {
    val msg = context.getString(R.string.info_pdf_direct_enabled_restarting_zebra_printer)
    // Falls back to a toast when the dialog cannot be attached to a window
    return try {
        DialogHelper.createAlertDialog("Info", msg, context)
    } catch (e: WindowManager.BadTokenException){
        AppTools.showToast(context, msg)
    }
}
