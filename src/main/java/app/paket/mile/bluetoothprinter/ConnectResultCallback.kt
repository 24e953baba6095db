/*
 * Reports a printer connection result on the activity's UI thread, then cancels the given job. On
 * failure it dismisses the progress dialog and shows a cannot-connect alert. On success it
 * dismisses the dialog, shows a connected alert and asks the MainActivity's action handler to
 * print the target directly. The alert is closed when the handler reports that it has finished.
 * The companion functions take all their inputs as parameters.
 */
package app.paket.mile.bluetoothprinter

import android.app.ProgressDialog
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction

import app.sync.common.callback.PrinterConnectionCallback
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.DialogHelper

import kotlinx.coroutines.Job

class ConnectResultCallback(val activity: AppCompatActivity, val job: Job, val dialog: ProgressDialog?, val target: PojoAction) :
    PrinterConnectionCallback {
    override fun onConnectFailed() {
        activity.runOnUiThread { showCannotConnect(dialog, activity) }
        // The job is cancelled straight after the block is posted. The posted block does not
        // depend on the job.
        job.cancel()
    }

    override fun onConnected() {
        activity.runOnUiThread { showConnected(dialog, activity, target) }
        job.cancel()
    }

    companion object {
        fun showCannotConnect(dialog: ProgressDialog?, activity: AppCompatActivity) {
            DebugLog.logDebug(PrinterUtils::class.java.simpleName, "onActivityResult", "no device connected and not to print")

            try {
                dialog?.dismiss()
                val msg = activity.getString(R.string.cannot_connect_to_device)
                DialogHelper.createAlertDialog("Info", msg, activity)
            } catch (e: IllegalArgumentException) {
                DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "Exception: IllegalArgumentException")
            }
        }

        fun showConnected(dialog: ProgressDialog?, activity: AppCompatActivity, target: PojoAction) {
            try {
                DebugLog.logDebug(PrinterUtils::class.java.simpleName, "onActivityResult", "device connected and ready to print")
                dialog?.dismiss()

                val msg = activity.getString(R.string.printer_connected)
                val infoDialog = DialogHelper.createAlertDialog("Info", msg, activity)
                (activity as MainActivity).actionHandler.handlePrint(target, directPrint = true, callback = object : ActionHandler.ActionCallback {
                    override fun onFinished() {
                        // infoDialog may be null, in which case nothing is dismissed.
                        infoDialog?.dismiss()
                    }
                })
            } catch (e: Exception) {
                AppTools.showToast(activity, activity.getString(R.string.print_was_canceled), Toast.LENGTH_SHORT)
            }

        }
    }
}
