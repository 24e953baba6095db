/*
 * Model contract: attach the presenter first, then load an organization by name.
 */
package f.a.a.d.login.organization.model

import f.a.a.d.login.organization.presenter.LoginOrganizationPresenter

interface LoginOrganizationModel {
    fun attachPresenter(presenter: LoginOrganizationPresenter)
    fun loadOrganization(organizationName: String)
}
