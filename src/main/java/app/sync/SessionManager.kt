package app.sync

import app.paket.mile.pojo.PojoLogin
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * The logged-in user, held in memory as the login JSON stored under SHARED_LOGIN_DATA and the
 * PojoLogin read from it. Callers restore it from the preferences; PrefsStore.clearSession
 * empties it on logout.
 */
object SessionManager {
    @get:JvmName("login")
    @set:JvmName("login")
    var login: PojoLogin? = null

    @set:JvmName("loginJson")
    var loginJson: String = ""

    @get:JvmName("username")
    val username: String
        get() = login?.username ?: ""

    fun getLogin(): PojoLogin? = login

    fun setLogin(value: PojoLogin?) {
        login = value
    }

    fun setLoginJson(json: String) {
        loginJson = json
    }

    /**
     * Brings the two forms in line after one of them was set: the JSON is read when no login is
     * held, and the login is written out when no JSON is held.
     */
    fun refreshSession() {
        val current = login
        if (current == null && loginJson.isNotEmpty()) {
            login = try {
                Gson().fromJson(loginJson, PojoLogin::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
        } else if (current != null && loginJson.isEmpty()) {
            loginJson = Gson().toJson(current)
        }
    }

    fun getToken(): String = login?.token ?: ""

    fun getUsername(): String = username

    fun getUserName(): String = username

    fun getFullName(): String = login?.full_name ?: ""

    fun getOrganizationId(): String = login?.organization_id ?: ""
}
