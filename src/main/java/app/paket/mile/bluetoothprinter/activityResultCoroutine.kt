/*
 * Starts a connection to the printer at the given address. Its ConnectResultCallback reports the
 * outcome on the activity and cancels the job.
 */
package app.paket.mile.bluetoothprinter

import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity

import app.paket.mile.pojo.PojoAction

import kotlinx.coroutines.Job

fun activityResultCoroutine(address: String, activity: AppCompatActivity, job: Job, loading: ProgressDialog?, target: PojoAction) {
    PrinterUtils.connectDevice(address, ConnectResultCallback(activity, job, loading, target))
}
