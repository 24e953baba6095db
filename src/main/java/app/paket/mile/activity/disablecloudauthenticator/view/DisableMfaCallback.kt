/*
 * Handles the outcome of the disable-MFA request for DisableCloudAuthenticatorActivity. Every
 * outcome first dismisses the progress dialog and ignores an IllegalArgumentException from that
 * call. A response whose "status" is true marks MFA disabled and shows the success dialog; any
 * other outcome shows a message.
 */
package app.paket.mile.activity.disablecloudauthenticator.view

import android.app.ProgressDialog
import app.api.RequestCallback
import app.sync.DebugLog
import org.json.JSONObject

class DisableMfaCallback(
    private val dialog: ProgressDialog?,
    private val activity: DisableCloudAuthenticatorActivity
) : RequestCallback {
    override fun onStart() {}

    /**
     * A null body only dismisses the dialog. A missing or non-boolean "status" throws and produces
     * the generic failure message, while a missing "message" falls back to the default text.
     */
    override fun onSuccess2(clazzSimpleName: String, s: String?) {
        try {
            dialog?.dismiss()
        } catch (e: IllegalArgumentException) {
        }
        s?.let {
            try {
                val json = JSONObject(it)
                val success = json.getBoolean("status")
                val message = json.optString("message", "MFA berhasil dinonaktifkan")
                if (success) {
                    activity.markMfaDisabled()
                    activity.showSuccessMessage(message)
                } else {
                    activity.showMessage(message)
                }
            } catch (e: Exception) {
                activity.showMessage("Gagal memproses respons")
                DebugLog.logDebug("DisableCloudAuthenticatorActivity", "Disable MFA parse error: ${e.message}")
            }
        }
    }

    override fun onError(s: String?, clazzSimpleName: String) {
        try {
            dialog?.dismiss()
        } catch (e: IllegalArgumentException) {
        }
        // A null or blank error text is replaced by a default message.
        val errorMsg = if (!s.isNullOrBlank()) s else "Gagal menonaktifkan MFA"
        activity.showMessage(errorMsg)
    }

    /**
     * The dialog may already be gone after onSuccess2 or onError, so this call is guarded in the
     * same way.
     */
    override fun onFinish() {
        try {
            dialog?.dismiss()
        } catch (e: IllegalArgumentException) {
        }
    }
}
