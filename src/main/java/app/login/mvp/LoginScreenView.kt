package app.login.mvp

import app.paket.mile.pojo.PojoLogin

/**
 * What LoginPresenter reads from and shows on the login screen.
 */
interface LoginScreenView {
    fun getEmail(): String
    fun getPassword(): String
    fun getOtp(): String
    fun getAndroidId(): String
    fun getDeviceImei(): String
    fun getDeviceInfo(): Map<String, Any>
    fun showOtpStep(showNew: Boolean, message: String)
    fun showAuthenticatorStep(message: String)
    fun onLoginSuccess(pojoLogin: PojoLogin)
}
