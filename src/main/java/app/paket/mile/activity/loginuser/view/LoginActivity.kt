/*
 * Runs the user login screen for an organization chosen earlier, switching between a credentials
 * form and a code-entry step for OTP or authenticator codes. On creation it records whether a
 * device IMEI exists and builds the screen from organization JSON stored in PrefsStore; if none is
 * stored, it sends the user back to organization selection. A login attempt checks that location
 * is not mocked, is enabled and is permitted, then gets a high-accuracy fix and passes "lat,long"
 * to the presenter, which holds this activity as its LoginScreenView. The `loading` flag and
 * `progressDialog2` together stop a second attempt from starting while one is running. A
 * successful response arrives in onLoginSuccess, which saves organization data, checks server time
 * and opens TaskListActivity in a fresh task. Theme and status-bar colours are always resolved in
 * the same order: ControllerDb first, then PrefsStore, then the organization JSON.
 */
package app.paket.mile.activity.loginuser.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.paket.mile.R
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.base.BaseProgressActivity
import app.paket.mile.customview.MyButton
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.helper.LocationHelper
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.FailedCode

import com.google.android.material.textfield.TextInputLayout

import app.login.model.LoginModel
import app.login.mvp.LoginPresenter
import app.login.mvp.LoginScreenView
import app.login.mvp.LoginView
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.PrefsStore

import com.google.gson.Gson

import org.json.JSONObject

/**
 * Activity for user login authentication.
 */
class LoginActivity : BaseProgressActivity(), LoginScreenView {

    /**
     * The "looking for location" dialog shown by login(). While it is showing, login() refuses to
     * start another attempt, so it acts as a second guard next to `loading`; it is closed only
     * through hideProgressDialog.
     */
    private var progressDialog2: ProgressDialog? = null

    /**
     * Set true in onCreate and false in onDestroy, so it tells whether the activity is between
     * those two callbacks.
     */
    var active = false
    /**
     * True from the moment login() passes its checks until something resets it: a failed readiness
     * check, a lost permission, a location error, or the server-time warning. While it is true,
     * login() returns at once.
     */
    var loading = false

    /**
     * Holds the single resend countdown. startResendTimer cancels any previous timer, and
     * onDestroy cancels it so onTick never writes to the views of a destroyed activity.
     */
    private var resendTimer: CountDownTimer? = null
    /**
     * Starts as true when getDeviceImei() is blank. The switch in the device-info dialog can
     * change it, and every change is written to "SHARED_FORCE_ANDROID_ID".
     */
    @SuppressLint("MissingPermission")
    var forceAndroidId: Boolean = false
    /**
     * Created in onCreate before setupOrganizationUi runs and released in onDestroy. Using it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var locationHelper: LocationHelper
    /**
     * Stays an empty object until setupOrganizationUi parses the stored JSON. The device-info
     * dialog uses it as the last fallback for the theme colour.
     */
    private var organizationData: JSONObject = JSONObject()
    /**
     * Only showAuthenticatorStep changes this, to "authenticator", and nothing in this class sets
     * it back. It decides the six-digit check in login() and the rule the text watcher uses to
     * enable the login button.
     */
    private var loginMethod: String = "email"

    // Presenter untuk menangani login dan verifikasi OTP
    val presenter: LoginView = LoginPresenter(this, LoginModel())

    /**
     * Steps run in a fixed order: the location helper must exist before setupOrganizationUi,
     * because that method calls ensureLocationReady and may reach requestLocation through the
     * button listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        // init locationHelper
        locationHelper = LocationHelper(this, this)
        
        // Inisialisasi flag bahwa sesi logout sudah selesai
        ControllerDb.writeValue(false, "SHARED_LOGGING_OUT")
        active = true
        // Example: on a device where getDeviceImei() returns "", the flag becomes true, and the
        // device-info dialog later disables the switch so it cannot be turned off.
        forceAndroidId = getDeviceImei().isBlank()
        PrefsStore.putBoolean("SHARED_FORCE_ANDROID_ID", forceAndroidId)
        // If no organization is stored, this call ends the activity and opens organization
        // selection, so nothing below should assume the form is shown.
        setupOrganizationUi()
        AppTools.isLocationMocked(null, this, true)
    }

    /**
     * The progress dialog is hidden before teardown so it is not left attached to a finishing
     * window. The countdown is cancelled for the same reason.
     */
    override fun onDestroy() {
        hideProgressDialog()
        active = false
        resendTimer?.cancel()
        // release locationHelper
        locationHelper.release()
        super.onDestroy()
    }

    /**
     * The home arrow goes through onBackPressed, so from the code step it returns to the
     * credentials form instead of closing the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The presenter reads the password through this method. An empty field falls back to the last
     * stored value, and a typed value replaces that stored value. Example: with the code step
     * restored after a restart, the password field is empty, so the saved password is returned.
     */
    override fun getPassword(): String {
        val password = findViewById<MyEditText>(R.id.f_login_password).text.toString()
        return if (password.isEmpty()) {
            // Ambil dari SharedPreferences jika belum dimasukkan user
            PrefsStore.getString2("SHARED_LOGIN_PASSWORD", "")
        } else {
            // store value to SharedPreferences
            PrefsStore.putString("SHARED_LOGIN_PASSWORD", password)
            password
        }
    }

    /**
     * Works like getPassword but uses "SHARED_LOGIN_EMAIL", so an attempt made from the code step,
     * where the form is hidden, still has an email.
     */
    override fun getEmail(): String {
         // Jika string kosong, maka ambil dari Preferences (backup input lama user)
        val email = findViewById<MyEditText>(R.id.f_login_email).text.toString()
        return if (email.isEmpty()) {
            PrefsStore.getString2("SHARED_LOGIN_EMAIL", "")
        } else {
            // Simpan juga email ini ke SharedPrefereces untuk digunakan di login berikutnya
            PrefsStore.putString("SHARED_LOGIN_EMAIL", email)
            email
        }
    }

    /**
     * Clears the four preference keys that describe the current organization and its session, plus
     * the organization items in ControllerDb. It then leaves this screen for organization
     * selection. setupOrganizationUi also calls it when no organization JSON is stored.
     */
    fun changeOrganization() {
        // Remove organization data
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "")

        // Remove theme color data
        PrefsStore.putString("theme_colour", "")

        // Remove status bar color data
        PrefsStore.putString("status_bar_colour", "")

        // reset stored login data
        PrefsStore.putString("SHARED_LOGIN_DATA", "")

        // Hapus data organisasi dari ControllerDb
        ControllerDb.clearItemOrganization()

        // finish() does not stop the method, so the startActivity call below still runs.
        finish()
        // Arahkan ke activity organisasi untuk pemilihan ulang
        startActivity(Intent(this, LoginOrganizationActivity::class.java))
    }

    override fun getAndroidId(): String {
        return AppTools.getAndroidId(applicationContext)
    }

    override fun getDeviceInfo(): Map<String, Any> {
        // Collect detailed device info
        return AppTools.getDeviceDetails(applicationContext)
    }

    /**
     * Its result decides forceAndroidId in onCreate and whether the dialog switch is enabled.
     */
    override fun getDeviceImei(): String {
        return AppTools.getDeviceImei(this)
    }

    /**
     * Entry point for a successful login response from the presenter.
     */
    override fun onLoginSuccess(pojoLogin: PojoLogin) {
        handleLoginResponse(pojoLogin)
    }

    /**
     * Builds the device-info dialog from dialog_info. It themes two buttons, fills the fields from
     * AppTools.getDeviceDetails, connects the copy, toggle and close actions, and logs the
     * location capabilities report each time it opens.
     */
    fun showInfoDeviceDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_info, null)

        val tvAndroidId = dialogView.findViewById<TextView>(R.id.tvAndroidId)
        val btnCopyAndroidIdClick = dialogView.findViewById<TextView>(R.id.btnCopyAndroidId)
        val switcHForceAndroidId = dialogView.findViewById<Switch>(R.id.switchForceAndroidId)
        val tvSerial = dialogView.findViewById<TextView>(R.id.tvSerial)
        val tvModel = dialogView.findViewById<TextView>(R.id.tvModel)
        val tvId = dialogView.findViewById<TextView>(R.id.tvId)
        val tvManufacture = dialogView.findViewById<TextView>(R.id.tvManufacture)
        val tvBrand = dialogView.findViewById<TextView>(R.id.tvBrand)
        val tvType = dialogView.findViewById<TextView>(R.id.tvType)
        val tvUser = dialogView.findViewById<TextView>(R.id.tvUser)
        val tvBase = dialogView.findViewById<TextView>(R.id.tvBase)
        val tvIncremental = dialogView.findViewById<TextView>(R.id.tvIncremental)
        val tvSdk = dialogView.findViewById<TextView>(R.id.tvSdk)
        val tvBoard = dialogView.findViewById<TextView>(R.id.tvBoard)
        val tvHost = dialogView.findViewById<TextView>(R.id.tvHost)
        val tvFingerprint = dialogView.findViewById<TextView>(R.id.tvFingerprint)
        val tvVersionCode = dialogView.findViewById<TextView>(R.id.tvVersionCode)
        val btnClose = dialogView.findViewById<TextView>(R.id.btnClose)

        // Set color to the button
        var colourCode = ""
        val storedColor = PrefsStore.getString2("theme_colour", "")
        // Colour lookup order: a non-empty ControllerDb organization item wins, then a non-empty
        // "theme_colour" preference, then the key in organizationData. Example: ControllerDb empty
        // and the preference "#112233" gives "#112233", even if the JSON holds another value.
        if (ControllerDb.containsItemOrganization("theme_colour") && ControllerDb.readItemOrganization("theme_colour").toString().isNotEmpty()) {
            colourCode = ControllerDb.readItemOrganization("theme_colour").toString()
        } else if (storedColor.isNotEmpty()) {
            colourCode = storedColor
        } else if (organizationData.has("theme_colour")) {
            colourCode = organizationData.getString("theme_colour")
        }
        // When no source gives a colour, the buttons keep their layout colour.
        if (colourCode.isNotBlank()) {
            val color = Color.parseColor(colourCode)
            btnCopyAndroidIdClick.setBackgroundColor(color)
            btnClose.setBackgroundColor(color)
        }

        // load device info
        val deviceInfo = AppTools.getDeviceDetails(this)
        tvAndroidId.text = getAndroidId()
        // A key missing from the map is shown as the text "null", because Kotlin's toString on a
        // null value returns "null".
        tvSerial.text = deviceInfo["SERIAL"].toString()
        tvModel.text = deviceInfo["MODEL"].toString()
        tvId.text = deviceInfo["ID"].toString()
        tvManufacture.text = deviceInfo["MANUFACTURE"].toString()
        tvBrand.text = deviceInfo["BRAND"].toString()
        tvType.text = deviceInfo["TYPE"].toString()
        tvUser.text = deviceInfo["USER"].toString()
        tvBase.text = deviceInfo["BASE"].toString()
        tvIncremental.text = deviceInfo["INCREMENTAL"].toString()
        tvSdk.text = deviceInfo["SDK"].toString()
        tvBoard.text = deviceInfo["BOARD"].toString()
        tvHost.text = deviceInfo["HOST"].toString()
        tvFingerprint.text = deviceInfo["FINGERPRINT"].toString()
        tvVersionCode.text = deviceInfo["VERSION_CODE"].toString()

        // event for copy Android ID button
        btnCopyAndroidIdClick.setOnClickListener { onCopyAndroidIdClick() }

        // event for device ID toggle change
        switcHForceAndroidId.setOnCheckedChangeListener { _, isChecked ->
            onForceAndroidIdChanged(isChecked)
        }

        // Ensure switch correctly set if device id is empty
        if (getDeviceImei().isBlank()) {
            // Without an IMEI, the Android ID path is the only option, so the switch is locked.
            switcHForceAndroidId.isEnabled = false
        }
        // The listener is attached above, so this assignment fires onForceAndroidIdChanged
        // whenever it changes the switch's state, writing the current value back to PrefsStore.
        switcHForceAndroidId.isChecked = forceAndroidId

        builder.setView(dialogView)
        builder.setCancelable(true)
        builder.setTitle(getString(R.string.device_information))

        // show() returns the dialog, and the close button needs that reference, so its listener
        // can only be set after this line.
        val alertDialog = builder.show()
        btnClose.setOnClickListener {
            onDismissDialog(alertDialog)
        }


        // The capabilities report is logged every time the dialog opens, not just once.
        val debugInfo = locationHelper.buildCapabilitiesReport()
        DebugLog.logDebug("LocationCapabilities", debugInfo)
    }

    /**
     * showNew true hides the form, shows the code panel, clears the code and starts the resend
     * countdown. False restores the form and clears "SHARED_LOGIN_DATA", so getOtpMessage returns
     * "" until new data is stored.
     */
    override fun showOtpStep(showNew: Boolean, message: String) {
        findViewById<LinearLayout>(R.id.part_login_normal).visibility = if (showNew) LinearLayout.GONE else LinearLayout.VISIBLE
        findViewById<LinearLayout>(R.id.part_otp).visibility = if (showNew) LinearLayout.VISIBLE else LinearLayout.GONE
        // Reset otp field
        findViewById<MyEditText>(R.id.f_otp).setText("")
        if (showNew) {
            startResendTimer()
            findViewById<MyTextView>(R.id.f_otp_message).text = message
        } else {
            // clear data
            PrefsStore.putString("SHARED_LOGIN_DATA", "")
        }
    }

    /**
     * Shows the same code panel as showOtpStep but starts no resend timer. It switches loginMethod
     * and restricts the field before setting the message.
     */
    override fun showAuthenticatorStep(message: String) {
        findViewById<LinearLayout>(R.id.part_login_normal).visibility = LinearLayout.GONE
        findViewById<LinearLayout>(R.id.part_otp).visibility = LinearLayout.VISIBLE
        findViewById<MyEditText>(R.id.f_otp).setText("")
        loginMethod = "authenticator"
        configureCodeInput()
        findViewById<MyTextView>(R.id.f_otp_message).text = message
    }

    /**
     * Sets the input filters as a new array, replacing any filters already on the field.
     * LengthFilter caps the input at six characters. The second filter rejects any inserted text
     * that is not all digits: typing "7" is kept, but pasting "12-34" inserts nothing. The resend
     * button is hidden because authenticator codes are not resent.
     */
    fun configureCodeInput() {
        // Authenticator codes are limited to six digits
        findViewById<MyEditText>(R.id.f_otp).filters = arrayOf(
            android.text.InputFilter.LengthFilter(6),
            android.text.InputFilter { source, start, end, _, _, _ ->
                if (source.matches(Regex("[0-9]*"))) null else ""
            }
        )
        findViewById<TextInputLayout>(R.id.f_otp_layout).hint = "6-digit code"
        findViewById<MyButton>(R.id.bt_reset_app).visibility = View.GONE
    }

    /**
     * Enables bt_login only when the code is usable: in authenticator mode "12345" leaves it
     * disabled and "123456" enables it; any other mode needs just one character. It reacts only to
     * edits, so the button's state before the first edit comes from elsewhere. Each call adds
     * another watcher.
     */
    fun addCodeTextWatcher() {
        findViewById<MyEditText>(R.id.f_otp).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val code = s?.toString().orEmpty()
                if (loginMethod == "authenticator") {
                    findViewById<MyButton>(R.id.bt_login).isEnabled = code.length == 6
                } else {
                    findViewById<MyButton>(R.id.bt_login).isEnabled = code.isNotEmpty()
                }
            }
        })
    }

    /**
     * Returns the raw field text without trimming, so a code of spaces passes the isBlank check in
     * login() only as blank.
     */
    override fun getOtp(): String {
        return findViewById<MyEditText>(R.id.f_otp).text.toString()
    }

    /**
     * Reads the stored login JSON with Gson. Empty storage returns "". Stored data without a
     * "message" key returns the default email text. Otherwise the "message" value is returned as
     * text.
     */
    fun getOtpMessage(): String {
        val dataLogin = PrefsStore.getString2("SHARED_LOGIN_DATA", "")
        var message = ""
        if (dataLogin.isNotEmpty()) {
            val data = Gson().fromJson(dataLogin, HashMap::class.java) as HashMap<String, Any?>
            message = if (data.containsKey("message")) data["message"].toString() else "OTP has been sent to your email"
        }
        return message
    }

    /**
     * When the code panel is showing, back returns to the form instead of leaving; only the form
     * state lets the activity close.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.part_otp).visibility == LinearLayout.VISIBLE) {
            showOtpStep(false, "")
        } else super.onBackPressed()
    }

    override fun getRootView(): View {
        return findViewById(R.id.bt_login)
    }

    //region function
    /**
     * Setup UI based on organization
     */
    fun setupOrganizationUi() {
        // Called for its prompts: it may show the GPS dialog, the permission request or the
        // mock-location message before the screen is built. Its return value is not used here.
        ensureLocationReady()
        val storedOrganization = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
        if (storedOrganization.isNotBlank()) {
            // When the presenter reports stored credentials, the code step is restored instead of
            // the form. The presenter's getUsername() value "authenticator" picks the
            // authenticator step; anything else picks the OTP step.
            val isOtpFlowEnabled = presenter.hasStoredCredentials()
            DebugLog.logDebug("login ac", "debug mfa enabled $isOtpFlowEnabled")
            if (isOtpFlowEnabled) {
                val method = presenter.getUsername()
                val message = getOtpMessage()
                if (method == "authenticator") {
                    showAuthenticatorStep(message)
                } else {
                    showOtpStep(true, message)
                }
            } else {
                // Show the normal login form
                showOtpStep(false, "")
            }
            // Convert JSON string to JSONObject
            organizationData = JSONObject(storedOrganization)
            findViewById<MyTextView>(R.id.f_login_organization_name).apply {
                text = organizationData.getString("name")
            }

            // Show app version name
            val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.bottom_layout)
            // The toolbar becomes the action bar with an up arrow, and that arrow is handled in
            // onOptionsItemSelected.
            setSupportActionBar(toolbar)
            showVersionName()
            val actionBar = supportActionBar
            actionBar?.setDisplayShowHomeEnabled(true)
            actionBar?.setDisplayHomeAsUpEnabled(true)

            // Attach button listener
            findViewById<MyButton>(R.id.bt_reset_app).setOnClickListener {
                onClearCodeClick()
            }
            findViewById<MyButton>(R.id.bt_login).setOnClickListener {
                onResendClick()
            }
            addCodeTextWatcher()

            findViewById<MyTextView>(R.id.tv_change_organization).setOnClickListener {
                onChangeOrganizationClick()
            }

            findViewById<ImageView>(R.id.iv_info).setOnClickListener {
                onDeviceInfoClick()
            }

            DebugLog.logDebug("isi global item nya " + AppGlobals.globalItems())
            // The loading dialog appears only when AppGlobals.globalItems() is empty, and it is
            // dismissed at the end of this same method.
            var loadingDialog: ProgressDialog? = null
            // Check if global items are already loaded before proceeding
            if (AppGlobals.globalItems().isEmpty()) {
                DebugLog.logDebug("global item data is empty on class login activity, loading dialog showing")
                loadingDialog = DialogHelper.showLoadingDialog(this)
            }

            // Load logo if available
            if (organizationData.has("logo")) {
                val logoUrl = organizationData.getString("logo")
                // The check against "null" matters because org.json's getString returns the text
                // "null" for a JSON null value. When a logo loads, it replaces the organization
                // name label.
                if (logoUrl.isNotEmpty() && logoUrl != "null") {
                    AppTools.loadImage(logoUrl, findViewById(R.id.ivLogoOrganization), 400, 0)
                    // Show the logo image view
                    findViewById<ImageView>(R.id.ivLogoOrganization).visibility = View.VISIBLE

                    // Hide the organization label
                    findViewById<MyTextView>(R.id.f_login_organization_name).visibility = View.GONE
                }
            }

            // Apply theme color to toolbar and button
            val storedThemeColor = PrefsStore.getString2("theme_colour", "")
            // Uses the same ControllerDb, PrefsStore, JSON order as the device-info dialog, here
            // colouring the toolbar and the login button.
            if (ControllerDb.containsItemOrganization("theme_colour") &&
                ControllerDb.readItemOrganization("theme_colour").toString().isNotEmpty()) {
                val colorCode = ControllerDb.readItemOrganization("theme_colour").toString()
                if (colorCode.isNotEmpty()) {
                    findViewById<androidx.appcompat.widget.Toolbar>(R.id.bottom_layout)
                        .setBackgroundColor(Color.parseColor(colorCode))
                    findViewById<MyButton>(R.id.bt_login)
                        .setBackgroundColor(Color.parseColor(colorCode))
                }
            } else if (storedThemeColor.isNotEmpty()) {
                findViewById<androidx.appcompat.widget.Toolbar>(R.id.bottom_layout)
                    .setBackgroundColor(Color.parseColor(storedThemeColor))
                findViewById<MyButton>(R.id.bt_login)
                    .setBackgroundColor(Color.parseColor(storedThemeColor))
            } else if (organizationData.has("theme_colour")) {
                val colorCode = organizationData.getString("theme_colour")
                findViewById<androidx.appcompat.widget.Toolbar>(R.id.bottom_layout)
                    .setBackgroundColor(Color.parseColor(colorCode))
                findViewById<MyButton>(R.id.bt_login)
                    .setBackgroundColor(Color.parseColor(colorCode))
            }

            // Status-bar colour follows the same three-source order as the theme colour.
            val storedStatusBarColor = PrefsStore.getString2("status_bar_colour", "")

            // Apply status bar color if available
            if (ControllerDb.containsItemOrganization("status_bar_colour") &&
                ControllerDb.readItemOrganization("status_bar_colour").toString().isNotEmpty()) {
                val colorCode = ControllerDb.readItemOrganization("status_bar_colour").toString()
                if (colorCode.isNotEmpty()) {
                    applyStatusBarColor(this, colorCode)
                }
            } else if (storedStatusBarColor.isNotEmpty()) {
                applyStatusBarColor(this, storedStatusBarColor)
            } else if (organizationData.has("status_bar_colour")) {
                val colorCode = organizationData.getString("status_bar_colour")
                applyStatusBarColor(this, colorCode)
            }

            // An extra equal to FailedCode.UNAUTHENTICATED.name shows the forced-logout dialog.
            // Any other non-blank text is shown as a toast, and a blank or missing extra shows
            // nothing.
            val msg = intent.getStringExtra("EXTRA_LOGOUT_MESSAGE")
            if (msg != null) {
                if (msg == FailedCode.UNAUTHENTICATED.name) {
                    showForceLogoutDialog()
                } else if (msg.isNotBlank()) {
                    AppTools.showToast(this, msg)
                }
            }
            loadingDialog?.dismiss()
        } else {
            // No stored organization means there is nothing to log into, so the user is sent back
            // to choose one.
            changeOrganization()
        }
    }

    /**
     * Returns true only when location is not mocked, is enabled and has fine permission. Each
     * false branch first hides the progress dialog and then shows one prompt: the mock warning,
     * the GPS dialog, or the permission rationale or request.
     */
    fun ensureLocationReady(): Boolean {
        val isSimulated = AppTools.isLocationMocked(null, this, true)
        if (!isSimulated) {
            if (!AppTools.isLocationEnabled(this)) {
                hideProgressDialog()
                // If the dialog cannot be attached to a window, the location settings screen is
                // opened directly instead.
                try {
                    DialogHelper.createAlertDialog(getString(R.string.label_title_dialog_enable_gps),
                        getString(R.string.label_message_dialog_enable_gps),
                        this, { _, _ ->
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }, true)
                } catch (th: WindowManager.BadTokenException) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                hideProgressDialog()
                // A rationale is needed after an earlier denial; that dialog sends the user to the
                // app details settings, while the first request uses code 1.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationPermissionDialog()
                } else {
                    ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        1)
                }
            } else {
                return true
            }
        } else {
            hideProgressDialog()
            showMessage(
                getString(R.string.info_cannot_using_mock_location)
            )
        }
        return false
    }

    /**
     * Opens this app's system settings page, where the location permission can be granted by hand.
     */
    fun showLocationPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.label_title_dialog_permission_location))
            .setMessage(getString(R.string.label_message_dialog_permission_location))
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
                dialog.dismiss()
            }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Checks the permission again because it can be revoked between login() and this call. If it
     * is missing, loading is cleared and ensureLocationReady hides the dialog and prompts the
     * user.
     */
    fun requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            loading = false
            ensureLocationReady()
            return
        }
        // The helper answers on an IO thread; the result drives the screen, so it is handled on the main thread.
        locationHelper.getLocation(forceHighAccuracy = true) { result -> runOnUiThread {
            when (result) {
                is LocationHelper.LocationOutcome.Success -> {
                    val latitude = result.location.latitude
                    val longitude = result.location.longitude
                    // Example: latitude -6.2 and longitude 106.8 give "-6.2,106.8".
                    val latlong = "$latitude,$longitude"
                    DebugLog.logDebug("LocationHelper", "Got location from: ${result.source}")
                    DebugLog.logDebug("LocationHelper", "Accuracy: ${result.accuracy}m")
                    // On success, loading stays true and the progress dialog stays open;
                    // navigateToTaskList hides the dialog, and the server-time warning clears
                    // loading.
                    presenter.performLogin(this, latlong)
                }
                is LocationHelper.LocationOutcome.Error -> {
                    loading = false
                    // Known error types get fixed messages. Any other error uses its own message,
                    // or a general failure text when that message is null.
                    val msg = when (result.error) {
                        LocationHelper.LocationError.NO_PERMISSION ->
                            "Izin lokasi tidak diberikan"
                        LocationHelper.LocationError.GPS_DISABLED ->
                            "GPS tidak aktif"
                        LocationHelper.LocationError.TIMEOUT ->
                            "Timeout mendapatkan lokasi"
                        LocationHelper.LocationError.NO_CAPABILITY ->
                            "Perangkat tidak memiliki kemampuan lokasi"
                        LocationHelper.LocationError.ALREADY_REQUESTING ->
                            "Permintaan lokasi sedang berjalan"
                        else ->
                            result.message ?: "Tidak berhasil mendapatkan lokasi"
                    }
                    AppTools.showToast(this, msg)
                    hideProgressDialog()
                }
            }
        } }
    }

    /**
     * With the code panel showing and forceLogin false, a blank code is refused, and in
     * authenticator mode so is a code whose length is not six. These checks come before the
     * loading guard, so their messages show even while an attempt is running.
     */
    fun login(forceLogin: Boolean = false) {
        if (findViewById<LinearLayout>(R.id.part_otp).visibility == LinearLayout.VISIBLE && !forceLogin) {
            val otp = getOtp()
            if (otp.isBlank()) {
                showMessage("Mohon masukkan kode ${if (loginMethod == "authenticator") "authenticator" else "OTP"}")
                return
            }
            if (loginMethod == "authenticator" && otp.length != 6) {
                showMessage("Kode authenticator harus 6 digit")
                return
            }
        }

        if (loading) return

        loading = true
        // The loading flag has just been set, so it is cleared again before returning, or later
        // attempts would be blocked.
        if (progressDialog2 != null && progressDialog2!!.isShowing) {
            loading = false
            return
        }

        progressDialog2 = DialogHelper.showProgressDialog(
            this,
            getString(R.string.loading),
            getString(R.string.label_message_looking_for_user_location)
        )
        // Location is requested only when every readiness check passes; otherwise loading is
        // cleared so the user can try again.
        if (ensureLocationReady()) requestLocation() else loading = false
    }

    /**
     * Safe to call at any time: it does nothing when no dialog is showing, and it ignores the
     * IllegalArgumentException thrown when the dialog has lost its window.
     */
    fun hideProgressDialog() {
        try {
            if (progressDialog2 != null && progressDialog2!!.isShowing) {
                progressDialog2!!.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            // the dialog is no longer attached to a window
        }
    }

    /**
     * Does nothing below API 21, because window.statusBarColor exists only from that level.
     */
    fun applyStatusBarColor(activity: Activity, statusBarColor: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }

    fun showVersionName() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName
            // Example: versionName "2.3.1-beta" gives "v2.3.1"; a name without a hyphen is shown
            // whole after "v".
            val version = versionName.split("-")
            val labelVersionFormat = "v${version[0]}"
            findViewById<MyTextView>(R.id.version_code).text = labelVersionFormat
        } catch (e: PackageManager.NameNotFoundException) {
            findViewById<MyTextView>(R.id.version_code).visibility = View.GONE
            e.printStackTrace()
        }
    }



    /**
     * Clears the code and forces a new attempt that skips the code checks in login().
     */
    private fun onClearCodeClick() {
        // Reset OTP field
        findViewById<MyEditText>(R.id.f_otp).setText("")
        login(true)
    }

    private fun onResendClick() {
        login()
    }

    private fun onChangeOrganizationClick() {
        changeOrganization()
    }

    private  fun onDeviceInfoClick() {
        showInfoDeviceDialog()
    }

    private fun onCopyAndroidIdClick() {
        AppTools.copyToClipboard(this, getAndroidId())
    }

    /**
     * Keeps the field and the stored preference in step on every toggle.
     */
    private fun onForceAndroidIdChanged(checked: Boolean) {
        forceAndroidId = checked
        PrefsStore.putBoolean("SHARED_FORCE_ANDROID_ID", checked)
    }

    private fun onDismissDialog(alertDialog: AlertDialog) {
        alertDialog.dismiss()
    }

    // Method to show the force logout dialog
    fun showForceLogoutDialog() {
        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_force_logout))
                .setMessage(getString(R.string.info_force_logout))
                .setPositiveButton(android.R.string.ok, null)
        builder.show()
    }

    // Function to start a countdown timer for resending OTP or login
    fun startResendTimer() {
        // Only one countdown may run, so any earlier timer is cancelled first.
        if (resendTimer != null) {
            resendTimer!!.cancel()
        }

        // wait 3 minutes before being able to resend code
        val lastLoggingAttemptTime = PrefsStore.getLong("SHARED_LAST_LOGGIN_ATTEMPT_TIME", 0L)
        // A stored value of 0 means no attempt is recorded: no timer starts, and the button keeps
        // whatever state it had.
        if (lastLoggingAttemptTime > 0L) {
            val currentTime = DateUtils.currentMillis()
            val diff = currentTime - lastLoggingAttemptTime
            val limit = 180000L

            // Example: the last attempt 60 s ago gives diff 60000 and a 120000 ms countdown, so
            // the label starts near "Resend in (120)". A diff of 180000 ms or more starts no
            // timer.
            if (diff < limit) {
                resendTimer = object : CountDownTimer(
                    (limit - diff),
                    1000
                ) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Update button text with countdown timer
                        findViewById<MyButton>(R.id.bt_reset_app).text = "Resend in (" + millisUntilFinished / 1000 + ")"
                        findViewById<MyButton>(R.id.bt_reset_app).setBackgroundColor(
                            Color.parseColor("#A5A5A5")
                        )
                        // Disable the resend button while countdown is running
                        findViewById<MyButton>(R.id.bt_reset_app).isEnabled = false
                    }

                    override fun onFinish() {
                        // Enable the resend button and reset its text and background color
                        findViewById<MyButton>(R.id.bt_reset_app).text = "Resend"
                        findViewById<MyButton>(R.id.bt_reset_app).setBackgroundColor(
                            Color.parseColor("#02A8F3")
                        )
                        findViewById<MyButton>(R.id.bt_reset_app).isEnabled = true
                    }
                }

                // Start the countdown timer
                resendTimer!!.start()
            }
        }
    }

    /**
     * Saves the password from the field itself rather than through getPassword. It then clears the
     * S3 clients, saves the organization data from the response and restores ControllerDb's
     * organization items from it before checking server time.
     */
    private fun handleLoginResponse(dataResponse: PojoLogin) {
        // Simpan data dasar hasil login
        val password = findViewById<MyEditText>(R.id.f_login_password).text.toString()
        PrefsStore.putString("SHARED_LOGIN_PASSWORD", password)
        AwsS3Util.clearClients()
        // Simpan data organisasi
        AppTools.saveOrganizationData(dataResponse.organization_data)

        ControllerDb.restoreItemOrganization()

        // When the server time check passes, offline task data for the returned username is
        // removed and the GPS service starts before navigation. Otherwise a date warning is shown
        // and loading is cleared so the user can retry.
        if (!AppTools.isServerTimeOff(dataResponse)) {
            // Bersihkan data offline yang terkait user
            ControllerDb.removeOngoingOrSyncedTasks(dataResponse.username)

            // Jalankan service GPS dan lanjut ke halaman utama
            AppTools.startGpsService(applicationContext)
            navigateToTaskList()
        } else {
            AppTools.showDateWarning(this)
            loading = false
        }

        // set user for crashlytics
        AppTools.setCrashlyticsUser(this)
    }

    /**
     * Hides the progress dialog and sets "SHARED_FETCH_TASK_DATA" so the task list fetches new
     * data.
     */
    fun navigateToTaskList() {
        hideProgressDialog()
        AppTools.noOp()
        // Fetch data tugas baru dari server
        PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
        val intent = Intent(this, TaskListActivity::class.java)

        intent.putExtra("EXTRA_FROM_LOGIN", true)
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of the task, so
        // back from the task list cannot return to login.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        startActivity(intent)
    }

    //endregion
}
