/*
 * Contract for a login service that reports readiness, exposes a token, notifies a LoginView
 * listener, and starts login from an Activity.
 */
package app.login.model

import android.app.Activity
import app.login.mvp.LoginView

interface AuthService {

    fun isReady(): Boolean

    val token: String

    fun setListener(listener: LoginView)

    fun startLogin(
        apiKey: String,
        apiEndpoint: String,
        authCallback: String,
        activity: Activity,
        showContinue: Boolean,
        trelloKey: String,
        trelloToken: String
    )
}
