package app.paket.mile.activity.loginorganization.view

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.AppConfig
import app.paket.mile.R
import app.paket.mile.activity.loginuser.view.LoginActivity
import app.paket.mile.base.BaseProgressActivity
import f.a.a.d.login.organization.model.LoginOrganizationModelImpl
import f.a.a.d.login.organization.presenter.LoginOrganizationPresenter
import f.a.a.d.login.organization.presenter.LoginOrganizationPresenterImpl
import app.sync.PrefsStore
import app.sync.AppTools
import app.paket.mile.tools.ControllerDb
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import org.json.JSONObject

class LoginOrganizationActivity : BaseProgressActivity(), SplitInstallStateUpdatedListener {

    /**
     * Read once, when the activity instance is constructed; later changes to the stored
     * organization are not seen by this instance.
     */
    private val sharedOrganizationData : String = PrefsStore.getString("SHARED_ORGANIZATION_DATA","")

    private var organizationData : JSONObject? = null

    /**
     * Runs after the line above and before the presenter is created, because Kotlin runs
     * initializers in declaration order. An empty string leaves organizationData null. Malformed
     * JSON makes JSONObject throw, so construction fails.
     */
    init {
        if(sharedOrganizationData.isNotEmpty()) {
            organizationData = JSONObject(sharedOrganizationData)
        }
    }

    private val presenter: LoginOrganizationPresenter = LoginOrganizationPresenterImpl(this, LoginOrganizationModelImpl())

    /**
     * This method is to open the user login screen
     */
    fun openLoginScreen(){
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this screen, so back does not return to it.
        finish()
    }

    /**
     * This method is to get the entered organization
     * @return
     */
    fun getOrganizationText() : String{
        return edtOrganizationLogin.text.toString()
    }

    /**
     * This method is to setup listeners
     */
    fun setupListeners(){
        btnLogin.setOnClickListener{
            if (validateOrganization()) {
                presenter.login()
            }
        }
        val forcedLogout : Any? = ControllerDb.readValue("SHARED_FORCE_LOGOUT_BAD_DATA")
        // A missing value becomes "", and toBoolean() is true only for "true" in any letter case.
        if((forcedLogout ?: "").toString().toBoolean()){
            showForceLogoutDialog()
        }
    }

    /**
     * This method is to validate the organization
     * @return
     */
    fun validateOrganization() : Boolean{

        // The organization must not be empty.
        if (edtOrganizationLogin.text.toString().isEmpty()) {
            edtOrganizationLogin.requestFocus()
            AppTools.showErrorSnackbar(edtOrganizationLogin, getString(R.string.empty_org))
            return false
        }
        return true
    }

    //Others Feature Modules Part
    private lateinit var manager: SplitInstallManager

    fun openFeatureModule(modul: String) {
        // Any name other than "firstfeature" opens the second feature's activity.
        val univ = if(modul == "firstfeature") "app.paket.mile.g4smodule.G4SDialogValidator" else "app.paket.mile.secondfeature.SecondActivity"
        startActivity(Intent().setClassName(packageName, univ))
    }

    override fun onStateUpdate(state: SplitInstallSessionState) {
        state.moduleNames().forEach { featureName ->
            when (state.status()) {
                SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> { val intent :PendingIntent? = state.resolutionIntent()
                    startIntentSender(intent?.intentSender, null, 0, 0, 0)
                }
                SplitInstallSessionStatus.INSTALLED -> openFeatureModule(featureName)
            }

        }
    }

    /**
     * This method is to show the forced logout dialog
     */
    fun showForceLogoutDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.label_force_logout))
            .setMessage(getString(R.string.info_force_logout_bad_data))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { ControllerDb.writeValue(false, "SHARED_FORCE_LOGOUT_BAD_DATA") }
            .show()
    }

    /**
     * This method is to open login screen
     */
    fun redirectToLogin() {
        openLoginScreen()
    }

    /**
     * * Overrides method called when the activity is starting
     * @param savedInstanceState
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_organization)
        // Must run before onResume, because the lateinit manager is used there.
        manager = SplitInstallManagerFactory.create(this)
        setupListeners()
        AppTools.isLocationMocked(null, this, true)
    }

    /**
     * Overrides method called when the activity is paused
     */
    public override fun onPause() {
        // Updates are only received between onResume and onPause; events while paused are not
        // delivered here.
        manager.unregisterListener(this)

        super.onPause()
    }

    /**
     * Overrides method called when the activity is resumed: opens the login screen for a stored organization
     * when there is no splash delay and writes the minimum app version into the shared prefs.
     */
    public override fun onResume() {
        manager.registerListener(this)

        super.onResume()
        val data = organizationData

        if (data != null && data.has("name") && AppConfig.SPLASH_DELAY.toInt() <= 0) {
            openLoginScreen()
        }

        // Still runs after the redirect above, because finish() does not stop this method.
        if (data != null && data.has("min_app_version")) {
            // Stored as text; a numeric 5 is saved as "5".
            val userData = data["min_app_version"].toString()
            PrefsStore.putString("SHARED_VERSION_CODE", userData)
        }
    }

    /**
     * Returns the organization input as the view the base screen works with
     */
    override fun getRootView(): View {
        return edtOrganizationLogin
    }
}
