/*
 * Shows that multi-factor authentication is active for the account and lets the user turn it off
 * by entering their password. onCreate sets up the toolbar, theme colours and button, then fills
 * the status views from the "enabled_at" extra. A click checks the password and the network, shows
 * a progress dialog and posts the password. DisableMfaCallback then reports back through
 * showMessage, markMfaDisabled and showSuccessMessage. After a success, a non-cancelable dialog is
 * the only way out, and it finishes the activity.
 */
package app.paket.mile.activity.disablecloudauthenticator.view

import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.paket.mile.ViewIds
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.paket.mile.base.BaseProgressActivity
import app.paket.mile.R
import app.paket.mile.customview.MyButton
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.PrefsStore
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class DisableCloudAuthenticatorActivity : BaseProgressActivity() {

    override fun getRootView(): View = findViewById(ViewIds.disableMfaButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disable_cloud_authenticator)
        setupViews()
        showEnabledState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button; the superclass result is still
        // returned.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun setupViews() {
        setSupportActionBar(findViewById(ViewIds.mfaToolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle("Multi-Factor Authentication")
        }
        applyTheme()
        findViewById<MyButton>(ViewIds.disableMfaButton).setOnClickListener { onDisableClicked(it) }
    }

    /**
     * Any error while reading or parsing the organization data, or while setting the status bar
     * colour, is caught and logged, so bad theme data leaves the default look. The inner catch
     * covers only the theme colour, so the status bar colour is still attempted after that colour
     * fails.
     */
    private fun applyTheme() {
        try {
            val org = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
            if (org.isNotEmpty()) {
                val json = JSONObject(org)
                if (json.has("theme_colour")) {
                    val colorStr = json.getString("theme_colour")
                    if (colorStr.isNotEmpty()) {
                        try {
                            val color = Color.parseColor(colorStr)
                            findViewById<Toolbar>(ViewIds.mfaToolbar).setBackgroundColor(color)
                            findViewById<MyButton>(ViewIds.disableMfaButton).setBackgroundColor(color)
                        } catch (e: IllegalArgumentException) {
                            DebugLog.logDebug("DisableCloudAuthenticatorActivity", "Invalid theme color format: $colorStr")
                        }
                    }
                }
                if (json.has("status_bar_colour")) {
                    val statusBarColorStr = json.getString("status_bar_colour")
                    // An unparseable status bar colour throws inside applyStatusBarColor and ends
                    // up in the outer catch.
                    if (statusBarColorStr.isNotEmpty()) applyStatusBarColor(this, statusBarColorStr)
                }
            }
        } catch (e: Exception) {
            DebugLog.logDebug("DisableCloudAuthenticatorActivity", "Error applying theme: ${e.message}")
        }
    }

    private fun applyStatusBarColor(activity: DisableCloudAuthenticatorActivity, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(color)
        }
    }

    private fun showEnabledState() {
        // A missing extra becomes an empty string, which formatEnabledDate turns into its fallback
        // text.
        val enabledAt = intent.getStringExtra("enabled_at") ?: ""
        findViewById<ImageView>(ViewIds.mfaStatusIcon).setImageResource(R.drawable.ic_shield_enabled)
        findViewById<MyTextView>(ViewIds.mfaStatusText).apply {
            text = "Aktif"
            setTextColor(Color.parseColor("#28A745"))
        }
        findViewById<MyTextView>(ViewIds.mfaEnabledDateText).text = formatEnabledDate(enabledAt)
        findViewById<MyTextView>(ViewIds.mfaDescriptionText).text = "Multi-Factor Authentication saat ini aktif untuk akun Anda. Anda dapat menonaktifkannya dengan memasukkan kata sandi Anda di bawah ini."
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and writes it as the month name, day and year followed by 'at'
     * and hours:minutes, both in the device locale. An empty string, a null parse result or a
     * parse exception all give the same fallback text.
     */
    private fun formatEnabledDate(dateString: String): String {
        if (dateString.isEmpty()) return "Baru saja diaktifkan"
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("MMMM d, yyyy 'at' HH:mm", Locale.getDefault())
            inputFormat.parse(dateString)?.let { outputFormat.format(it) } ?: "Baru saja diaktifkan"
        } catch (e: Exception) {
            DebugLog.logDebug("DisableCloudAuthenticatorActivity", "Date parse error: ${e.message}")
            "Baru saja diaktifkan"
        }
    }

    private fun onDisableClicked(view: View) {
        if (isPasswordEntered()) disableMfa()
    }

    /**
     * Only an empty field is rejected; a password made of spaces passes.
     */
    private fun isPasswordEntered(): Boolean {
        if (findViewById<MyEditText>(ViewIds.passwordInput).text.toString().isEmpty()) {
            showMessage("Silakan masukkan kata sandi Anda")
            return false
        }
        return true
    }

    private fun disableMfa() {
        val password = findViewById<MyEditText>(ViewIds.passwordInput).text.toString()
        if (password.isEmpty()) {
            showMessage("Silakan masukkan kata sandi Anda")
            return
        }
        if (!AppTools.isNetworkConnected(this)) {
            showMessage(getString(R.string.no_internet_connection))
            return
        }

        // The dialog is passed to the callback, which dismisses it on success, on error and on
        // finish.
        val dialog = DialogHelper.showProgressDialog(this, "Menonaktifkan MFA", "Mohon tunggu...", false)
        val body = JSONObject().apply { put("password", password) }
        ApiRequester.sendPost(ApiEndpoints.mfaDisableEndpoint(), body, "DisableMfaResponse", DisableMfaCallback(dialog, this))
    }

    /**
     * These public wrappers give DisableMfaCallback access to the private success dialog and
     * preference write.
     */
    fun showSuccessMessage(message: String) = showSuccessDialog(message)
    fun markMfaDisabled() = saveMfaDisabledFlag()
    /**
     * Stores false under SHARED_MFA_ENABLED.
     */
    private fun saveMfaDisabledFlag() { PrefsStore.putBoolean("SHARED_MFA_ENABLED", false) }
    private fun showSuccessDialog(message: String) {
        // cancelable = false keeps the dialog open until its button is pressed, and that button
        // closes the activity.
        DialogHelper.showAlertDialog("Berhasil", message, this, DialogInterface.OnClickListener { dialog, which ->
            onSuccessDialogDismissed(dialog, which)
        }, cancelable = false)
    }
    private fun onSuccessDialogDismissed(di: DialogInterface, i1: Int) { finish() }
}
