/*
 * Posts an organization name to the org-login endpoint and sends the request's lifecycle back to
 * the attached presenter. Progress is shown on start and hidden on finish. Errors become messages,
 * and success moves on after the response is stored. attachPresenter must run before any callback,
 * because presenter is lateinit.
 */
package f.a.a.d.login.organization.model

import app.paket.mile.pojo.PojoOrgLogin
import app.paket.mile.tools.ControllerDb
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.sync.PrefsStore
import f.a.a.d.login.organization.presenter.LoginOrganizationPresenter
import org.json.JSONObject

class LoginOrganizationModelImpl : LoginOrganizationModel, RequestCallback {
    lateinit var presenter: LoginOrganizationPresenter

    override fun attachPresenter(presenter: LoginOrganizationPresenter) {
        this.presenter = presenter
    }

    override fun loadOrganization(organizationName: String) {
        val body = JSONObject().apply {
            put("org_name", organizationName)
        }
        ApiRequester.postWithData(
            ApiEndpoints.orgLoginEndpoint(),
            body,
            PojoOrgLogin::class.java.simpleName,
            this
        )
    }

    override fun onStart() {
        presenter.showProgress()
    }

    override fun onFinish() {
        presenter.hideProgress()
    }

    /**
     * A non-null response clears stored organization items and then saves the raw JSON. A null
     * response still navigates next and leaves stored data unchanged.
     */
    override fun onSuccess2(clazzSimpleName: String, response: String?) {
        if (response != null) {
            ControllerDb.clearItemOrganization()
            PrefsStore.putString("SHARED_ORGANIZATION_DATA", response)
        }
        presenter.navigateNext()
    }

    override fun onError(response: String?, clazzSimpleName: String) {
        // A null error body falls back to a fixed message.
        presenter.showMessage(response ?: "Unknown error.")
    }
}
