/*
 * Runs a login in three chained network steps: posting the credentials with an optional MFA code,
 * fetching app views, then fetching public organization data. Each request passes this model as
 * its callback, and onSuccess2 and onError tell the replies apart by the tag given to
 * ApiRequester: the simple name of PojoLogin, PojoAppView or LoginModel. The preference
 * SHARED_LOGIN_DATA is the shared state. It keeps a raw MFA challenge between attempts, and later
 * the validated user JSON, into which the "task" and "organization_data" keys are merged.
 * setListener must run before startLogin, because every step reports through presenter.
 */
package app.login.model

import android.app.Activity
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import f.a.a.d.auth.ResponseCallback
import app.login.mvp.LoginView
import app.paket.mile.R
import app.paket.mile.pojo.PojoAppView
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.LocationTracker
import app.sync.SessionManager
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.AppTools
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import org.json.JSONObject

class LoginModel : AuthService, RequestCallback {
    /**
     * Set only by setListener; reading it earlier throws UninitializedPropertyAccessException
     * because it is lateinit.
     */
    lateinit var presenter: LoginView

    /**
     * The request lifecycle hooks do nothing; progress and cancellation are driven from onSuccess2
     * and onError instead.
     */
    override fun onStart() = Unit
    override fun onFinish() = Unit

    /**
     * Returns the mfa_type of the stored login data, or "email" when nothing is stored, so a login
     * without a pending challenge reads as "email".
     */
    override val token: String
        get() {
            val shared = PrefsStore.getString2("SHARED_LOGIN_DATA", "")
            return if (shared.isNotEmpty()) extractMfaType(shared) else "email"
        }

    /**
     * True only when stored login data exists and its enable_mfa is true, meaning an MFA challenge
     * from an earlier attempt is waiting for a code.
     */
    override fun isReady(): Boolean =
        PrefsStore.getString2("SHARED_LOGIN_DATA", "").run {
            DebugLog.logDebugDefault("loginmodel", "login data length: $length")
            takeIf { it.isNotEmpty() }?.let { isMfaEnabled(it) } ?: false
        }

    override fun setListener(presenter: LoginView) {
        this.presenter = presenter
    }

    override fun startLogin(
            email: String,
            password: String,
            imei: String,
            context: Activity,
            withKeyGuest: Boolean,
            otp: String,
            coordinate: String
    ) {
        // Login proceeds from both branches, so a failed FCM lookup only drops the fcmToken field
        // from the request.
        AppTools.fetchFcmToken(context, object : ResponseCallback {
            override fun onSuccess(token: String?) {
                DebugLog.logDebugMessage(LoginModel::class.java.simpleName, "token fcm: ", token.orEmpty())
                // A null token is stored as an empty string.
                PrefsStore.putString("SHARED_FCM_TOKEN", token.orEmpty())
                doLoginUser(email, password, imei, token, withKeyGuest, otp, coordinate)
            }

            override fun onError(it: Exception?) {
                AppTools.showToast(context.applicationContext, "Failed when getting token. " + it?.message, 0)
                // Leaves firebaseRegistrationToken at its null default, so the request carries no
                // fcmToken key.
                doLoginUser(email, password, imei, useAndroidId = withKeyGuest, mfaCode = otp, coordinate = coordinate)
            }
        })
    }

    /**
     * Builds the credential object and the outer request body, then posts it tagged with PojoLogin
     * so the reply takes the login branch of onSuccess2.
     */
    private fun doLoginUser(username: String,
                            password: String,
                            imei: String,
                            firebaseRegistrationToken: String? = null,
                            useAndroidId: Boolean = false,
                            mfaCode: String,
                            coordinate: String) {
        val fcmToken = firebaseRegistrationToken ?: ""
        val androidId = presenter.getAndroidId()
        val endpoint = ApiEndpoints.loginEndpoint()
        val credentialRequest = JSONObject().apply {
            put("email", username)
            put("password", password)
            put("deviceID", androidId)
            put("imei", imei)

            // The MFA fields depend on the challenge stored by the previous attempt. For example,
            // stored {"mfa_type":"authenticator","mfa_token":"t1"} with code "123456" sends
            // mfa_type, mfa_code and mfa_token, while no stored data sends mfa_code alone.
            if (mfaCode.isNotEmpty()){
                val savedData = PrefsStore.getString2("SHARED_LOGIN_DATA", "")
                if (!savedData.isNullOrEmpty()) {
                    val mfaType = extractMfaType(savedData)
                    if (mfaType == "authenticator") {
                        put("mfa_type", "authenticator")
                        put("mfa_code", mfaCode)
                        val mfaToken = extractMfaToken(savedData)
                        if (mfaToken.isNotEmpty()) {
                            put("mfa_token", mfaToken)
                        }
                    } else {
                        put("mfa_type", "email")
                        put("mfa_code", mfaCode)
                    }
                } else {
                    put("mfa_code", mfaCode)
                }
            }
            if (!fcmToken.isNullOrBlank()) put("fcmToken", fcmToken)
            // put replaces the imei written above, so androidId is sent as imei when a guest key
            // is requested or the device gave a blank IMEI.
            if (useAndroidId || imei.isBlank()) put("imei", androidId)
        }

        val classSimpleName = LoginModel::class.java.simpleName
        DebugLog.logDebug(classSimpleName, "doLoginUser", "value androidId : $androidId")
        DebugLog.logDebug(classSimpleName, "doLoginUser", "value imeiNumber : $imei")
        DebugLog.logDebug(classSimpleName, "doLoginUser", "value fcmToken : $firebaseRegistrationToken")

        val data = JSONObject().apply {
            val orgSaved = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
            // Requires SHARED_ORGANIZATION_DATA to hold a JSON object with a "name" key; otherwise
            // the JSONObject constructor or get throws JSONException before any request is sent.
            val organizationName = JSONObject(orgSaved).get("name")
            // The presenter's login parameters are sent as a nested phoneDetail object.
            val phoneDetail = JSONObject(presenter.getLoginParams().toMap())

            put("coordinate", coordinate)
            put("org_name", organizationName)
            put("user", credentialRequest)
            put("phoneDetail", phoneDetail)

            put("task", false)
            put("organization_data", false)
            put("permissions", false)
            put("permissions-new", false)
        }

        ApiRequester.postToEndpoint(endpoint, data, PojoLogin::class.java.simpleName, this)
    }

    /**
     * Replies tagged PojoLogin are handled inline; all other tags are dispatched by the when
     * below.
     */
    override fun onSuccess2(clazzSimpleName: String, response: String?) {
        val successLogin = PojoLogin::class.java.simpleName
        val successAppView = PojoAppView::class.java.simpleName
        val successOrgData = LoginModel::class.java.simpleName
        val isLogin = clazzSimpleName == successLogin
        if (isLogin) {
            if (response != null) {
                presenter.showProgress("Loading View")
                // The attempt time is recorded before the MFA check, so a challenge reply updates
                // it just as a full login does.
                PrefsStore.putLong("SHARED_LAST_LOGGIN_ATTEMPT_TIME", DateUtils.currentMillis())
                val isMfaEnabled = isMfaEnabled(response)
                // Without MFA the response is validated and stored, and the app-view step starts.
                if (!isMfaEnabled) {
                    processLoginResponse(response)
                } else {
                    val mfaType = extractMfaType(response)
                    // Saving the challenge is what lets the next startLogin call add mfa_type and
                    // mfa_token, and what makes isReady true.
                    saveRawLogin(response)

                    // Precedence: an authenticator challenge shows an error dialog; otherwise
                    // email_sent true shows an alert, and anything else shows a message.
                    if (mfaType == "authenticator") {
                        val message = extractMessage(response, "Please enter the 6-digit code from your authenticator app")
                        presenter.showErrorDialog(message)
                    } else if (isOtpSent(response)) {
                        val message = extractMessage(response, "Success send OTP to your email")
                        presenter.showAlert(message)
                    } else {
                        val message = extractMessage(response, "We cannot send OTP, Please try again later")
                        presenter.showMessage(message)
                    }

                    // Ends this attempt so the user can enter the code and start again.
                    presenter.cancelLoginProcess()
                }
            } else {
                presenter.cancelLoginProcess(R.string.info_no_login_response)
            }
        } else {
            when (clazzSimpleName) {
                successAppView -> {
                    if (!response.isNullOrEmpty()) {
                        saveAppViewData(response)
                    } else {
                        presenter.cancelLoginProcess(R.string.info_no_task_appview_response)
                    }
                }
                // saveOrganizationData merges first, so the login data read back here already has
                // its task and organization_data keys when it is parsed into PojoLogin and put in
                // the session.
                successOrgData -> {
                    if (!response.isNullOrEmpty()) {
                        saveOrganizationData(response)
                        val userSaved = PrefsStore.getString2("SHARED_LOGIN_DATA", "")
                        SessionManager.setLoginJson(userSaved)
                        if (userSaved.isNotEmpty()) {
                            val pojoLogin = Gson().fromJson(userSaved, PojoLogin::class.java)
                            SessionManager.setLogin(pojoLogin)
                            SessionManager.refreshSession()
                            // Keys are fetched after the session refresh and before the presenter
                            // hears of success.
                            SyncTools.fetchKeys()
                            presenter.onLoginSuccess(pojoLogin)
                        } else {
                            presenter.cancelLoginProcess(R.string.info_failed_process_login_data)
                        }
                    } else {
                        presenter.cancelLoginProcess(R.string.info_no_org_data_response)
                    }
                }
                else -> presenter.cancelLoginProcess()
            }
        }
    }

    /**
     * Cancels first, then shows a message prefixed by the step named in the tag, with the server
     * message appended.
     */
    override fun onError(message: String?, clazzSimpleName: String) {
        val errorMessage = when (clazzSimpleName) {
            PojoLogin::class.java.simpleName -> "Failed to authenticate. $message"
            PojoAppView::class.java.simpleName -> "Failed to get view. $message"
            LoginModel::class.java.simpleName -> "Failed to get data. $message"
            else -> "Unknown error."
        }

        presenter.cancelLoginProcess()
        presenter.showMessage(errorMessage)
    }

    /**
     * Second step; the reply is tagged PojoAppView and ends in saveAppViewData.
     */
    private fun fetchAppViews() {
        ApiRequester.getFromEndpoint(ApiEndpoints.appViewEndpoint(), PojoAppView::class.java.simpleName, callback = this)
    }

    /**
     * Third step; the reply is tagged with LoginModel's name and handled in the organization-data
     * branch.
     */
    private fun fetchPublicData() {
        val endpoint = "${ApiEndpoints.orgDataEndpoint()}?is_public=1"
        ApiRequester.getFromEndpoint(endpoint, LoginModel::class.java.simpleName, callback = this)
    }

    /**
     * Locations are checked first, so a response lacking both locations and a username reports
     * NO_LOCATION.
     */
    private fun validateLogin(pojoLogin: PojoLogin): Boolean {
        if (pojoLogin.locations.isNullOrEmpty()) {
            presenter.handleLoginError("NO_LOCATION")
            return false
        }

        if (pojoLogin.username.isEmpty()) {
            presenter.handleLoginError("USERNAME_NOT_FOUND")
            return false
        }
        return true
    }

    /**
     * A blank user_email leaves any earlier stored email in place, and SHARED_LOCATION_ID takes
     * the _id of the first location only.
     */
    private fun saveLoginData(pojoLogin: PojoLogin) {
        PrefsStore.putString("SHARED_USER_NAME", pojoLogin.username)
        if (pojoLogin.user_email.isNotEmpty()) {
            PrefsStore.putString("SHARED_LOGIN_EMAIL", pojoLogin.user_email)
        }
        PrefsStore.putString("SHARED_USER_NAME_FIREBASE", pojoLogin.username)
        PrefsStore.putString("SHARED_FULLNAME_FIREBASE", pojoLogin.full_name)
        PrefsStore.putString("SHARED_ORG_ID", pojoLogin.organization_id)
        PrefsStore.putString("SHARED_TOKEN_LOGIN", pojoLogin.token)
        PrefsStore.putString("SHARED_UID", pojoLogin.user_id)
        PrefsStore.putString("SHARED_FULL_NAME", pojoLogin.full_name)
        PrefsStore.putString("SHARED_ORG_NAME", pojoLogin.organization_name)
        PrefsStore.putBoolean("SHARED_PASSWORD_EXPIRED", pojoLogin.password_expired)
        pojoLogin.locations?.let {
            if (it.size > 0) PrefsStore.putString("SHARED_LOCATION_ID", it[0]._id)
        }
    }

    /**
     * Blanks the string keys written during login; SHARED_PASSWORD_EXPIRED, SHARED_FCM_TOKEN and
     * SHARED_ORGANIZATION_DATA are left as they are.
     */
    private fun clearLoginData() {
        PrefsStore.putString("SHARED_USER_DATA", "")
        PrefsStore.putString("SHARED_LOGIN_DATA", "")
        PrefsStore.putString("SHARED_USER_NAME", "")
        PrefsStore.putString("SHARED_LOGIN_EMAIL", "")
        PrefsStore.putString("SHARED_USER_NAME_FIREBASE", "")
        PrefsStore.putString("SHARED_FULLNAME_FIREBASE", "")
        PrefsStore.putString("SHARED_ORG_ID", "")
        PrefsStore.putString("SHARED_TOKEN_LOGIN", "")
        PrefsStore.putString("SHARED_UID", "")
        PrefsStore.putString("SHARED_FULL_NAME", "")
        PrefsStore.putString("SHARED_ORG_NAME", "")
        PrefsStore.putString("SHARED_LOCATION_ID", "")
    }

    /**
     * Stores the whole MFA challenge reply as the login data.
     */
    private fun saveRawLogin(loginResponse: String) {
        PrefsStore.putString("SHARED_LOGIN_DATA", loginResponse)
    }

    /**
     * Merges orgData.list into the stored login JSON as organization_data, but only when
     * org_data.total_data counts above zero.
     */
    private fun saveOrganizationData(organizationResponse: String) {
        var organizationItemsCount: Int
        val datum = ObjectMapper().readValue(organizationResponse, MutableMap::class.java) as MutableMap<String, Any?>
        val loginData = PrefsStore.getString2("SHARED_LOGIN_DATA", "")
        if (loginData.isNotEmpty() && datum["org_data"] != null) {
            val orgData = datum["org_data"] as MutableMap<String, Any?>
            organizationItemsCount = try {
                val str = "${orgData["total_data"]}"
                // total_data may arrive as "3" or "3.0", and both give 3. A missing value becomes
                // the string "null", which throws NumberFormatException and counts as 0.
                if (str.contains(".")) str.toDouble().toInt() else str.toInt()
            } catch (e: NumberFormatException) {
                0
            }

            if (organizationItemsCount > 0) {
                // The stored JSON is parsed with Jackson and written back with Gson, so the whole
                // object is re-serialized.
                val prevMap = ObjectMapper().readValue(loginData, MutableMap::class.java) as MutableMap<String, Any?>
                prevMap["organization_data"] = orgData["list"]

                val newLoginData = Gson().toJson(prevMap)
                PrefsStore.putString("SHARED_LOGIN_DATA", newLoginData)
            }
        } else {
            presenter.hideProgress()
            presenter.showMessage("Failed to load organization data")
        }
    }

    /**
     * Only the first app view is used: its template is stored as "task", passed to
     * LocationTracker, and then the organization-data step starts.
     */
    private fun saveAppViewData(appViewListJsonResponse: String) {
        try {
            val appViewList = ObjectMapper().readValue(appViewListJsonResponse, ArrayList::class.java) as MutableList<MutableMap<String, Any?>>
            val prevLoginData = PrefsStore.getString2("SHARED_LOGIN_DATA", "")

            if (prevLoginData.isNotEmpty() && appViewList.isNotEmpty()) {
                val appViewData = appViewList[0]
                val prevLoginMap = ObjectMapper().readValue(prevLoginData, MutableMap::class.java) as MutableMap<String, Any?>
                var flowNearDistanceUpdated = false

                appViewData["template"].apply {
                    if (this is ArrayList<*>) {
                        try {
                            // A ClassCastException here leaves flowNearDistanceUpdated false, so
                            // the cleanup below runs; a template that is not a list skips this
                            // call entirely.
                            LocationTracker.updateNearDistance(this as ArrayList<Map<String, Any?>>)
                            flowNearDistanceUpdated = true
                        } catch (e: ClassCastException) {
                        }
                    }
                }

                // Templates that could not be applied leave the stored near-distance data stale
                if (!flowNearDistanceUpdated) {
                    ControllerDb.clearFlowNearDistanceUpdate()
                }

                // The template is stored whether or not the near-distance update succeeded.
                prevLoginMap["task"] = appViewData["template"]
                val newLoginData = Gson().toJson(prevLoginMap)
                PrefsStore.putString("SHARED_LOGIN_DATA", newLoginData)

                presenter.showProgress("Loading Data")
                fetchPublicData()
            } else {
                // An empty view list or missing login data clears the stored session and ends the
                // login.
                clearLoginData()
                presenter.cancelLoginProcess(R.string.info_failed_to_load_task_appview)
            }
        } catch (e: JsonMappingException) {
            // A JsonMappingException, such as a reply that is not a JSON array, clears the stored
            // session in the same way.
            clearLoginData()
            presenter.cancelLoginProcess(R.string.info_failed_load_appview)
        }
    }

    /**
     * Uses the string returned by AppTools.saveUserData when it is non-null, otherwise the raw
     * response, both for parsing and for storage. Nothing is stored unless validateLogin passes.
     */
    private fun processLoginResponse(response: String)  {
        val userModelString = AppTools.saveUserData(response)
        val loginData = Gson().fromJson(userModelString ?: response, PojoLogin::class.java)
        if (validateLogin(loginData)) {
            PrefsStore.putString("SHARED_LOGIN_DATA", (if (userModelString != null) userModelString else response))
            saveLoginData(loginData)
            fetchAppViews()
        } else {
            presenter.cancelLoginProcess()
        }
    }

    /**
     * A present enable_mfa must hold a JSON boolean for the cast to succeed; an absent key means
     * false.
     */
    private fun isMfaEnabled(loginResponse: String): Boolean {
        val response = Gson().fromJson(loginResponse, HashMap::class.java) as HashMap<String, Any?>
        val status = if (response.containsKey("enable_mfa")) response["enable_mfa"] as Boolean else false

        DebugLog.logDebugWithDefault("login model", "debug mfa enabled $status")

        return status
    }

    /**
     * An empty argument falls back to the stored login data; email_sent is read the same way as
     * enable_mfa.
     */
    private fun isOtpSent(loginResponse: String): Boolean {
        val response = if (loginResponse.isEmpty()) PrefsStore.getString2("SHARED_LOGIN_DATA", "") else loginResponse
        val toMap = Gson().fromJson(response, HashMap::class.java) as HashMap<String, Any?>
        return if (toMap.containsKey("email_sent")) toMap["email_sent"] as Boolean else false
    }

    /**
     * Gson reads JSON numbers as Double, so a numeric message 5 is shown as "5.0".
     */
    private fun extractMessage(loginResponse: String, default: String = ""): String {
        val response = Gson().fromJson(loginResponse, HashMap::class.java) as HashMap<String, Any?>
        return if (response.containsKey("message")) "${response["message"]}" else default
    }

    /**
     * Returns an empty string when absent, which doLoginUser treats as no token.
     */
    private fun extractMfaToken(loginResponse: String): String {
        val response = Gson().fromJson(loginResponse, HashMap::class.java) as HashMap<String, Any?>
        return if (response.containsKey("mfa_token")) "${response["mfa_token"]}" else ""
    }

    /**
     * Defaults to "email", so any response without mfa_type is handled as an email OTP challenge.
     */
    private fun extractMfaType(loginResponse: String): String {
        val response = Gson().fromJson(loginResponse, HashMap::class.java) as HashMap<String, Any?>
        return if (response.containsKey("mfa_type")) "${response["mfa_type"]}" else "email"
    }

}
