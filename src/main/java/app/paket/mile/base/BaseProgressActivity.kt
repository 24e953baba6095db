/*
 * Activity base that owns one lazily created progress dialog and shows messages in a snackbar on
 * the subclass's root view, or in a toast when there is none. Subclasses supply that view through
 * getRootView, which both messaging and keyboard hiding read. The dialog is created on the first
 * showProgress and reused after that, so dismissProgress and setProgressMessage do nothing until
 * then. Each onResume records this instance as PaketDriverV2App.currentActivity.
 */
package app.paket.mile.base

import android.app.ProgressDialog
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.PaketDriverV2App
import app.sync.AppTools
import app.sync.DialogHelper

abstract class BaseProgressActivity : AppCompatActivity() {
    protected var progressDialog: ProgressDialog? = null

    abstract fun getRootView(): View?

    fun hideKeyboard() {
        AppTools.runOnPreDraw(getRootView())
    }

    /**
     * Dismiss the progress dialog
     */
    fun dismissProgress() {
        // An IllegalArgumentException raised by dismiss is swallowed and the call returns
        // normally.
        try {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
        } catch (e: IllegalArgumentException) {
        }
    }

    fun setProgressMessage(message: String) {
        if (progressDialog != null) {
            progressDialog!!.setMessage(message)
        }
    }

    /**
     * Show the progress dialog
     */
    fun showProgress() {
        try {
            // The first call creates and shows the dialog, and later calls only re-show it if it
            // is hidden, so repeated calls never stack dialogs.
            if (progressDialog == null) {
                progressDialog = DialogHelper.createLoadingDialog(this)
                progressDialog!!.show()
            } else if (!progressDialog!!.isShowing) {
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            AppTools.showToast(applicationContext, "Please try again", Toast.LENGTH_SHORT)
        }
    }

    /**
     * Display the string resource [stringId] as a message
     */
    fun showMessage(stringId: Int) {
        showMessage(getString(stringId))
    }

    /**
     * Display the specified [message] in a snackbar, or in a toast when there is no root view
     */
    fun showMessage(message: String) {
        hideKeyboard()

        val rootView = getRootView()
        if (rootView != null) {
            AppTools.showErrorSnackbar(rootView, message)
        } else {
            AppTools.showToast(this, message)
        }
    }

    /**
     * Indicates if the device has an Internet connection
     */
    fun isNetworkAvailable(): Boolean {
        return AppTools.isNetworkConnected(this)
    }

    /**********************************************************************************
     *                               LIFECYCLE CALLBACK                               *
     **********************************************************************************/

    override fun onResume() {
        super.onResume()
        PaketDriverV2App.currentActivity = this
    }
}
