/*
 * Walks the user through turning on authenticator-based multi-factor authentication in two steps,
 * starting from the setup state. The setup button posts an empty request to the setup endpoint.
 * SetupMfaCallback parses the reply into PojoSetupMfa, and onSetupResponse then switches to the
 * verification step, keeps the secret and shows the QR image in a WebView or a no-QR text. In the
 * verification step, verifyCode checks the code and password locally, then posts them with the
 * kept secret to the enable endpoint. On success, VerifyMfaCallback stores the enabled flag and
 * shows a dialog that closes the screen.
 */
package app.paket.mile.activity.enableauthenticator.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.paket.mile.base.BaseProgressActivity
import app.paket.mile.customview.MyButton
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoSetupMfa
import app.sync.DialogHelper
import app.sync.DebugLog
import app.sync.PrefsStore
import app.sync.AppTools
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

class EnableAuthenticatorActivity : BaseProgressActivity() {

    /**
     * False until a successful setup response calls showVerificationStep, and reset to false by
     * resetToDisabledState; getRootView picks its button from this flag.
     */
    private var verificationStep: Boolean = false
    /**
     * Set only when the setup response carries a non-null secret; verifyCode refuses to send while
     * this is null or empty, so the setup call must succeed before verification can reach the
     * server.
     */
    private var secret: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enable_authenticator)
        initViews()
        // Runs after initViews so the status views and both layouts exist; it puts the screen into
        // the setup state, with the verification layout hidden.
        resetToDisabledState()
    }

    /**
     * Returns the button of whichever step is on screen, switching once showVerificationStep flips
     * verificationStep.
     */
    override fun getRootView(): View {
        return if (verificationStep) {
            findViewById<MyButton>(ViewIds.verifyButton)
        } else {
            findViewById<MyButton>(ViewIds.setupButton)
        }
    }

    private fun initViews() {
        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "Multi-Factor Authentication"
        }

        applyOrganizationTheme()

        findViewById<MyButton>(ViewIds.setupButton).setOnClickListener {
            requestSetupMfa()
        }

        // Both watchers compute the same rule: the verify button is enabled only when the code is
        // exactly 6 characters and the password is not empty. Each reads the other field, so the
        // result holds whichever field is typed last. For example, code "123456" with an empty
        // password stays disabled; typing "a" as the password enables it. Only the length is
        // checked, not whether the characters are digits.
        findViewById<MyEditText>(ViewIds.codeInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString() ?: ""
                findViewById<MyButton>(ViewIds.verifyButton).isEnabled =
                    code.length == 6 && findViewById<MyEditText>(ViewIds.passwordInput).text.toString().isNotEmpty()
            }
        })

        findViewById<MyEditText>(ViewIds.passwordInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val password = s?.toString() ?: ""
                findViewById<MyButton>(ViewIds.verifyButton).isEnabled =
                    password.isNotEmpty() && findViewById<MyEditText>(ViewIds.codeInput).text.toString().length == 6
            }
        })

        findViewById<MyButton>(ViewIds.verifyButton).setOnClickListener {
            verifyCode()
        }

        findViewById<ImageView>(ViewIds.copySecretIcon).setOnClickListener {
            copySecretToClipboard()
        }
    }

    private fun copySecretToClipboard() {
        val secretText = findViewById<MyTextView>(ViewIds.secretText).text.toString()
        // When the secret text is empty, nothing is copied and no toast is shown.
        if (secretText.isNotEmpty()) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Kode Rahasia", secretText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Kode rahasia telah disalin", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Places the svg string verbatim as the img src with JavaScript off and a fixed 164px size,
     * then makes the WebView the only visible QR view. Any exception propagates to
     * showQrCodeSafely.
     */
    private fun showQrCode(svg: String) = with(findViewById<WebView>(ViewIds.qrWebView)) {
        settings.apply {
            javaScriptEnabled = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
        }

        val html = """
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        height: 100vh;
                        margin: 0;
                        background: transparent;
                    }
                    img {
                        max-width: 100%;
                        height: auto;
                        width: 164px;
                        height: 164px;
                    }
                </style>
            </head>
            <body>
                <img src="$svg" alt="Kode QR" />
            </body>
            </html>
        """.trimIndent()

        // Look the other views up in the activity, not inside the WebView
        this@EnableAuthenticatorActivity.findViewById<ImageView>(ViewIds.qrImage).visibility = View.GONE
        // Inside with, this bare visibility is the WebView's own.
        visibility = View.VISIBLE
        this@EnableAuthenticatorActivity.findViewById<MyTextView>(ViewIds.noQrText).visibility = View.GONE

        // Loads the built page with a null base URL and null history URL.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun requestSetupMfa() {
        if (!AppTools.isNetworkConnected(this)) {
            showMessage(getString(R.string.no_internet_connection))
            return
        }

        val dialog = DialogHelper.showProgressDialog(this, "Menghasilkan Kode MFA", "Harap tunggu...", false)

        // The setup request sends an empty JSON body; the PojoSetupMfa simple name is passed as
        // the clazz tag the callbacks receive.
        ApiRequester.postToEndpoint(
            ApiEndpoints.mfaSetupEndpoint(),
            JSONObject(),
            PojoSetupMfa::class.java.simpleName,
            SetupMfaCallback(dialog, this)
        )
    }

    /**
     * Holds the progress dialog and the activity for one setup request. The error, success and
     * finish paths each dismiss the dialog, ignoring an IllegalArgumentException from dismiss, so
     * the dialog closes whichever of them runs.
     */
    private class SetupMfaCallback(
        private val dialog: android.app.ProgressDialog?,
        private val activity: EnableAuthenticatorActivity
    ) : RequestCallback {

        override fun onStart() {}

        override fun onError(errorMessage: String?, clazz: String) {
            try { dialog?.dismiss() } catch (e: IllegalArgumentException) {}
            // A null or blank server message falls back to a generic failure text.
            val msg = if (errorMessage.isNullOrBlank()) "Gagal mengatur MFA" else errorMessage
            activity.showMessage(msg)
        }

        override fun onSuccess2(clazz: String, response: String?) {
            try { dialog?.dismiss() } catch (e: IllegalArgumentException) {}
            // A null response shows nothing beyond closing the dialog.
            response?.let {
                try {
                    // Any exception from Jackson parsing or from onSetupResponse is caught here
                    // and reported as a processing failure.
                    val setupData = ObjectMapper().readValue(it, PojoSetupMfa::class.java)
                    activity.onSetupResponse(setupData)
                } catch (e: Exception) {
                    activity.showMessage("Gagal memproses respons")
                    DebugLog.logDebug("EnableAuthenticatorActivity", "Setup MFA parse error: ${e.message}")
                }
            }
        }

        override fun onFinish() {
            try { dialog?.dismiss() } catch (e: IllegalArgumentException) {}
        }
    }

    private fun onSetupResponse(setupData: PojoSetupMfa) {
        val data = setupData.data

        // Both a non-null data object and status true are required. The verification step is shown
        // even when secret is null, in which case verifyCode later stops with the "secret not
        // found" message.
        if (data != null && setupData.status) {
            showVerificationStep()
            data.secret?.let {
                secret = it
                findViewById<MyTextView>(ViewIds.secretText).text = it
            }
            // A missing qr_code goes straight to the no-QR text instead of the WebView.
            data.qr_code?.let { showQrCodeSafely(it) } ?: showQrUnavailable()
        } else {
            showMessage("Gagal mengatur MFA")
        }
    }

    private fun showQrUnavailable() {
        findViewById<ImageView>(ViewIds.qrImage).visibility = View.GONE
        findViewById<WebView>(ViewIds.qrWebView).visibility = View.GONE
        findViewById<MyTextView>(ViewIds.noQrText).visibility = View.VISIBLE
        DebugLog.logDebug("QR", "Menampilkan pesan 'Tidak Ada QR Code'")
    }

    /**
     * On failure, the views end in the same state showQrUnavailable produces: image and WebView
     * hidden, no-QR text shown.
     */
    private fun showQrCodeSafely(svg: String) {
        try {
            showQrCode(svg)
            DebugLog.logDebug("QR", "Kode QR SVG ditampilkan di WebView")
        } catch (e: Exception) {
            findViewById<ImageView>(ViewIds.qrImage).visibility = View.GONE
            findViewById<WebView>(ViewIds.qrWebView).visibility = View.GONE
            findViewById<MyTextView>(ViewIds.noQrText).visibility = View.VISIBLE
            DebugLog.logDebug("QR", "Error kode QR SVG: ${e.message}")
        }
    }

    private fun verifyCode() {
        val code = findViewById<MyEditText>(ViewIds.codeInput).text.toString()
        val enteredPassword = findViewById<MyEditText>(ViewIds.passwordInput).text.toString()

        // The checks run in order (code length, non-empty password, stored password, secret,
        // network), and the first failure shows its message and stops before any dialog or
        // request.
        if (code.length != 6) {
            showMessage("Silakan masukkan kode verifikasi 6-digit")
            return
        }

        if (enteredPassword.isEmpty()) {
            showMessage("Silakan masukkan kata sandi Anda")
            return
        }

        val sharedPrefs = PrefsStore

        val userPassword = sharedPrefs.getString2("SHARED_LOGIN_PASSWORD", "")
        // The entered password is compared only when a stored login password exists. With nothing
        // stored (the empty default), any non-empty password passes locally and only the server
        // judges it; with "abc" stored, entering "abd" stops here.
        if (!userPassword.isNullOrEmpty() && enteredPassword != userPassword) {
            showMessage("Kata sandi tidak sesuai")
            return
        }

        if (secret.isNullOrEmpty()) {
            showMessage("Kode rahasia tidak ditemukan. Silakan coba pengaturan lagi.")
            return
        }

        if (!AppTools.isNetworkConnected(this)) {
            showMessage(getString(R.string.no_internet_connection))
            return
        }

        val dialog = DialogHelper.showProgressDialog(this, "Mengaktifkan MFA", "Harap tunggu...", false)

        // The secret is non-null at this point because of the earlier check.
        val params = JSONObject().apply {
            put("code", code)
            put("secret", secret)
            put("password", enteredPassword)
        }

        // The literal "VerifyMfaResponse" is passed as the clazz tag, while the response is parsed
        // below as raw JSON rather than into a POJO.
        ApiRequester.postToEndpoint(
            ApiEndpoints.mfaEnableEndpoint(),
            params,
            "VerifyMfaResponse",
            VerifyMfaCallback(dialog, this)
        )
    }

    /**
     * Same dialog and dismissal handling as SetupMfaCallback, but for the enable request.
     */
    private class VerifyMfaCallback(
        private val dialog: android.app.ProgressDialog?,
        private val activity: EnableAuthenticatorActivity
    ) : RequestCallback {

        override fun onStart() {}

        override fun onError(errorMessage: String?, clazz: String) {
            try { dialog?.dismiss() } catch (e: IllegalArgumentException) {}
            val msg = if (errorMessage.isNullOrBlank()) "Gagal mengaktifkan MFA" else errorMessage
            activity.showMessage(msg)
        }

        override fun onSuccess2(clazz: String, response: String?) {
            try { dialog?.dismiss() } catch (e: IllegalArgumentException) {}
            response?.let {
                try {
                    // getBoolean throws when "status" is missing or not a boolean, which lands in
                    // the catch. A missing "message" falls back to the default, so {"status":true}
                    // shows "MFA berhasil diaktifkan". With status false, the server's message is
                    // shown and nothing is saved.
                    val json = JSONObject(it)
                    val status = json.getBoolean("status")
                    val msg = json.optString("message", "MFA berhasil diaktifkan")

                    if (status) {
                        activity.saveMfaEnabled()
                        activity.showSuccessDialog(msg)
                    } else {
                        activity.showMessage(msg)
                    }
                } catch (e: Exception) {
                    activity.showMessage("Gagal memproses respons")
                    DebugLog.logDebug("EnableAuthenticatorActivity", "Verify MFA parse error: ${e.message}")
                }
            }
        }

        override fun onFinish() {
            try { dialog?.dismiss() } catch (e: IllegalArgumentException) {}
        }
    }

    /**
     * Written only after the server reports status true for the enable request.
     */
    private fun saveMfaEnabled() {
        PrefsStore.putBoolean("SHARED_MFA_ENABLED", true)
    }

    /**
     * Tapping the positive button finishes the activity, so a successful enable always leaves this
     * screen.
     */
    private fun showSuccessDialog(message: String) {
        DialogHelper.showMessageDialog(
            title = "Sukses",
            message = message,
            context = this,
            onPositiveClick = { _, _ -> finish() },
            throwException = false
        )
    }

    private fun showVerificationStep() {
        verificationStep = true
        findViewById<LinearLayout>(ViewIds.setupLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.verificationLayout).visibility = View.VISIBLE
    }

    /**
     * Restores the setup step and shows the status as disabled in grey.
     */
    private fun resetToDisabledState() {
        verificationStep = false
        findViewById<LinearLayout>(ViewIds.setupLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.verificationLayout).visibility = View.GONE
        findViewById<ImageView>(ViewIds.statusIcon).setImageResource(R.drawable.ic_shield_disabled)
        findViewById<MyTextView>(ViewIds.statusText).apply {
            text = "Nonaktif"
            setTextColor(Color.parseColor("#6C757D"))
        }
    }

    /**
     * Reads organization JSON from PrefsStore. A valid theme_colour colors the toolbar and both
     * buttons, while an invalid value is only logged. status_bar_colour is applied independently,
     * so it still applies when theme_colour is bad. JSON errors, and a bad status bar colour
     * thrown from applyStatusBarColor, end in the outer catch and are only logged.
     */
    private fun applyOrganizationTheme() {
        try {
            val sharedPref = PrefsStore
            val organizationData = sharedPref.getString2("SHARED_ORGANIZATION_DATA", "")

            if (organizationData.isNotEmpty()) {
                val orgJson = JSONObject(organizationData)

                if (orgJson.has("theme_colour")) {
                    val themeColor = orgJson.getString("theme_colour")
                    if (themeColor.isNotEmpty()) {
                        try {
                            val color = Color.parseColor(themeColor)
                            findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(color)
                            findViewById<MyButton>(ViewIds.setupButton).setBackgroundColor(color)
                            findViewById<MyButton>(ViewIds.verifyButton).setBackgroundColor(color)
                        } catch (e: IllegalArgumentException) {
                            DebugLog.logDebug("EnableAuthenticatorActivity", "Invalid theme color format: $themeColor")
                        }
                    }
                }

                if (orgJson.has("status_bar_colour")) {
                    val statusBarColor = orgJson.getString("status_bar_colour")
                    if (statusBarColor.isNotEmpty()) {
                        applyStatusBarColor(this, statusBarColor)
                    }
                }
            }
        } catch (e: Exception) {
            DebugLog.logDebug("EnableAuthenticatorActivity", "Error applying theme: ${e.message}")
        }
    }

    private fun applyStatusBarColor(activity: EnableAuthenticatorActivity, hexColor: String) {
        // Window.statusBarColor exists only from API 21, so older versions keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(hexColor)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow triggers back navigation, and the item is still passed on to super.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
