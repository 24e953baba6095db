/*
 * Contract that LoginPresenter implements. It covers progress and message display, starting the
 * login, error and success handling, and device lookups. A cancel carries an optional string
 * resource id.
 */
package app.login.mvp

import android.app.Activity
import app.paket.mile.pojo.PojoLogin

interface LoginView {
    fun showProgress(message: String)
    fun showMessage(message: String)
    fun showAlert(message: String)
    fun hideProgress()
    fun hasStoredCredentials(): Boolean
    fun getLoginParams(): MutableMap<String, Any>
    fun handleLoginError(message: String)
    fun getUsername(): String
    fun performLogin(context: Activity, coordinate: String)
    fun showErrorDialog(message: String)
    fun onLoginSuccess(pojoLogin: PojoLogin)
    fun cancelLoginProcess(message: Int? = null)
    fun getAndroidId(): String
}
