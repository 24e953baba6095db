/*
 * Connects the organization login screen to its model. Login hides the keyboard, checks the
 * network and sends the entered name to the model. The model's callbacks are forwarded to the
 * matching screen methods.
 */
package f.a.a.d.login.organization.presenter

import app.paket.mile.R
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import f.a.a.d.login.organization.model.LoginOrganizationModel

class LoginOrganizationPresenterImpl(
    private val view: LoginOrganizationActivity,
    private val model: LoginOrganizationModel
) : LoginOrganizationPresenter {

    /**
     * Registers this presenter so the model's callbacks reach it before any login call.
     */
    init {
        model.attachPresenter(this)
    }

    override fun showMessage(message: String) {
        view.showMessage(message)
    }

    override fun showProgress() {
        view.showProgress()
    }

    override fun hideProgress() {
        view.dismissProgress()
    }

    override fun login() {
        view.hideKeyboard()

        if (view.isNetworkAvailable()) {
            model.loadOrganization(view.getOrganizationText())
        } else {
            // When offline, only a string resource is shown and no request is sent.
            view.showMessage(R.string.no_internet_connection)
        }
    }

    override fun navigateNext() {
        view.redirectToLogin()
    }
}
