/*
 * Connects the login activity to the auth service. At construction the presenter passes itself to
 * the model through setListener, and the model can then call the LoginView methods implemented
 * here. A login goes through performLogin, which checks the network, opens progress, and hands the
 * model the credentials, device id, OTP and coordinate read from the view. Success goes through
 * onLoginSuccess. Every ending, success or cancel, closes progress through hideProgress.
 */
package app.login.mvp

import android.app.Activity
import app.login.model.AuthService
import app.paket.mile.R
import app.paket.mile.activity.loginuser.view.LoginActivity
import app.paket.mile.pojo.PojoLogin

class LoginPresenter(
    private val view: LoginActivity,
    private val model: AuthService
) : LoginView {

    init {
        // Registration runs in init, so the listener is set before any performLogin call can reach
        // the model.
        model.setListener(this)
    }

    override fun showProgress(message: String) {
        view.setProgressMessage(message)
    }

    override fun showMessage(message: String) {
        view.showMessage(message)
    }

    override fun showAlert(message: String) {
        view.showOtpStep(true, message)
    }

    override fun showErrorDialog(message: String) {
        view.showAuthenticatorStep(message)
    }

    override fun hideProgress() {
        // Two separate progress indicators are closed: the one opened by showProgress and the
        // view's progress dialog.
        view.dismissProgress()
        view.hideProgressDialog()
    }

    override fun hasStoredCredentials(): Boolean {
        return model.isReady()
    }


    /**
     * Only the codes NO_LOCATION and USERNAME_NOT_FOUND are turned into localized messages; any
     * other code shows nothing.
     */
    override fun handleLoginError(message: String) {
        if (message == "NO_LOCATION") {
            view.showMessage(view.getString(R.string.info_user_is_not_register_on_any_location))
        } else if (message == "USERNAME_NOT_FOUND") {
            view.showMessage(view.getString(R.string.info_username_not_found))
        }
    }


    override fun getUsername(): String {
        return model.token
    }

    override fun performLogin(context: Activity, coordinate: String) {
        view.hideKeyboard()
        // Any result other than true stops the login here, before progress is shown or the model
        // is called.
        if (view.isNetworkAvailable() != true) {
            view.hideProgressDialog()
            cancelLoginProcess(R.string.no_internet_connection)
            return
        }

        view.showProgress()
        view.setProgressMessage("Authenticating")

        model.isReady()

        model.startLogin(
            view.getEmail(),
            view.getPassword(),
            view.getDeviceImei(),
            context,
            view.forceAndroidId,
            view.getOtp(),
            coordinate
        )
    }

    override fun getLoginParams(): MutableMap<String, Any> {
        return view.getDeviceInfo().toMutableMap()
    }

    override fun onLoginSuccess(pojoLogin: PojoLogin) {
        view.onLoginSuccess(pojoLogin)
        hideProgress()
    }

    override fun cancelLoginProcess(message: Int?) {
        hideProgress()
        if (message != null) {
            view.showMessage(message)
        }

        // Clearing loading comes last, after progress is closed and the optional message is shown.
        view.loading = false
    }

    override fun getAndroidId(): String {
        return view.getAndroidId()
    }
}
