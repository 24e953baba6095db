/*
 * Opens a printer connection to the given address and reports the outcome on the preview view's UI
 * thread. Either outcome posts its dialog work to the UI thread and then cancels the supplied job.
 * On failure, the loading dialog is dismissed and a cannot-connect alert is shown. On success, an
 * alert announces the connection and the view's target action runs, and when it finishes the alert
 * is dismissed and the view closes. An exception in either UI step is reported only as a toast
 * saying the print was canceled.
 */
package app.paket.mile.activity

import android.app.ProgressDialog

import app.paket.mile.R
import app.paket.mile.bluetoothprinter.PrinterUtils
import app.paket.mile.handler.ActionHandler
import app.printer.PrinterConnectionCallback
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.DialogHelper

import kotlinx.coroutines.Job

fun printConnectionCoroutine(
        address: String,
        view: PrintPreviewView,
        job: Job,
        loading: ProgressDialog?
) {
    PrinterUtils.connectDevice(
            address,
            object : PrinterConnectionCallback {
                override fun onConnectionFailed() {
                    view.runOnUiThread { showConnectionFailure(loading, view) }
                    // The job is cancelled right after the UI work is handed off, so the cancel
                    // may happen before the dialogs are shown.
                    job.cancel()
                }

                override fun onConnected() {
                    view.runOnUiThread { showPrinterConnected(loading, view) }
                    job.cancel()
                }

                private fun showConnectionFailure(loading: ProgressDialog?, view: PrintPreviewView) {
                    DebugLog.logDebug(MainActivity::class.java.simpleName, "noConnectedDevice", "called")
                    try {
                        loading?.dismiss()
                        DialogHelper.createAlertDialog(
                                "Info",
                                view.getString(R.string.cannot_connect_to_device),
                                view
                        )
                    } catch (e: Exception) {
                        AppTools.showToast(view.applicationContext, view.getString(R.string.print_was_canceled), 0)
                    }
                }

                private fun showPrinterConnected(loading: ProgressDialog?, view: PrintPreviewView) {
                    try {
                        DebugLog.logDebug(MainActivity::class.java.simpleName, "onDeviceConnected", "Ready to print")
                        loading?.dismiss()
                        val dialog =
                                DialogHelper.createAlertDialog(
                                        "Info",
                                        view.getString(R.string.printer_connected),
                                        view
                                )
                        // The alert is closed and the activity finished only from onFinished, so
                        // the view stays open until the target action calls back.
                        view.actionHandler.runTargetAction(
                                view.target,
                                null,
                                true,
                                object : ActionHandler.ActionCallback {
                                    override fun onFinished() {
                                        dialog?.dismiss()
                                        view.finish()
                                    }
                                }
                        )
                    } catch (e: Exception) {
                        AppTools.showToast(view.applicationContext, view.getString(R.string.print_was_canceled), 0)
                    }
                }
            }
    )
}
