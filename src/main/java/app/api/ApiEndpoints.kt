package app.api

/**
 * Relative paths with no leading slash; each function returns the same fixed string on every call.
 */
object ApiEndpoints {
    val instance get() = this
    fun appViewEndpoint() = "app-view"
    fun orgDataEndpoint() = "org-data"
    fun accountPasswordEndpoint() = "account/password"
    fun itemEndpoint() = "item"
    fun taskEndpoint() = "task"
    fun mfaDisableEndpoint() = "account/mfa/disable"
    fun keysEndpoint() = "keys"
    fun mfaStatusEndpoint() = "account/mfa/status"
    fun orgLoginEndpoint() = "org_login"
    fun mfaSetupEndpoint() = "account/mfa/setup"
    fun taskTypeKey() = "task_type"
    fun taskTypeValue() = "task_type"
    fun loginEndpoint() = "login"
    fun getLogoutEndpoint() = "logout"
    fun mfaEnableEndpoint() = "account/mfa/enable"
}
