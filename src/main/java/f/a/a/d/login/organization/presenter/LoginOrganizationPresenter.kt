/*
 * Presenter contract that relays model results to the organization login screen.
 */
package f.a.a.d.login.organization.presenter

interface LoginOrganizationPresenter {
    fun showMessage(message: String)
    fun showProgress()
    fun hideProgress()
    fun login()
    fun navigateNext()
}
