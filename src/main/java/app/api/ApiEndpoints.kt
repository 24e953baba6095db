package app.api

/**
 * Relative paths with no leading slash; each getter returns the same fixed string on every read.
 */
object ApiEndpoints {
    val appViewEndpoint get() = "app-view"
    val orgDataEndpoint get() = "org-data"
    val accountPasswordEndpoint get() = "account/password"
    val itemEndpoint get() = "item"
    val taskEndpoint get() = "task"
    val mfaDisableEndpoint get() = "account/mfa/disable"
    val keysEndpoint get() = "keys"
    val mfaStatusEndpoint get() = "account/mfa/status"
    val orgLoginEndpoint get() = "org_login"
    val mfaSetupEndpoint get() = "account/mfa/setup"
    val taskTypeKey get() = "task_type"
    val taskTypeValue get() = "task_type"
    val loginEndpoint get() = "login"
    val logoutEndpoint get() = "logout"
    val mfaEnableEndpoint get() = "account/mfa/enable"
}
