package app.paket.mile

import android.app.Service
import android.os.Looper
import app.api.ApiRequester
import app.api.RequestCallback
import app.backend.Backend
import app.paket.mile.pojo.PojoLogin
import app.sync.AppTools
import app.sync.PrefsStore
import app.sync.SessionManager
import com.google.gson.Gson
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Logs in at the backend stand-in through ApiRequester and keeps the session as LoginModel and LoginActivity store it. */
object LoggedIn {
    /** Idles the main looper until done() holds or 10 s pass. */
    fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A GET (no body) or POST to the backend as the logged-in user: the answer, "" on an error. */
    fun send(path: String, body: JSONObject?): String {
        var answer: String? = null
        val callback = object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, response: String?) { answer = response }
            override fun onError(error: String?, clazzSimpleName: String) { answer = "" }
        }
        if (body == null) ApiRequester.getFromEndpoint(path, path, callback = callback) else ApiRequester.postToEndpoint(path, body, path, callback)
        await { answer != null }
        return answer!!
    }

    /** What an authenticator app shows for the secret now (RFC 6238, 30 s steps). */
    fun totp(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
        val key = Backend::class.java.getDeclaredMethod("unbase32", String::class.java).apply { isAccessible = true }.invoke(null, secret) as ByteArray
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        return "%06d".format((ByteBuffer.wrap(hash, hash[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
    }

    /** Runs the services the app started, as Android would, until done() holds or 10 s pass. */
    fun awaitWithServices(done: () -> Boolean) = await {
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<out Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
        done()
    }

    /** Logs in as driver1, or as another seed user; an authenticator user (driver3) answers the challenge with the seed secret's code. */
    fun start(backend: Backend, email: String = "driver1@demo.test", password: String = "secret1", org: String = "demo"): PojoLogin {
        ApiRequester.baseUrl = backend.url()
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", send("org_login", JSONObject().put("org_name", org)))
        val user = JSONObject().put("email", email).put("password", password)
        var response = send("login", JSONObject().put("org_name", org).put("user", user))
        JSONObject(response).optString("mfa_token").takeIf { it.isNotEmpty() }?.let {
            response = send("login", JSONObject().put("org_name", org).put("user", user.put("mfa_token", it).put("mfa_code", totp("JBSWY3DPEHPK3PXP"))))
        }
        val login = Gson().fromJson(response, PojoLogin::class.java)
        PrefsStore.putString("SHARED_LOGIN_DATA", response)
        PrefsStore.putString("SHARED_LOGIN_PASSWORD", password)
        PrefsStore.putString("SHARED_USER_NAME", login.username)
        PrefsStore.putString("SHARED_USER_NAME_FIREBASE", login.username)
        PrefsStore.putString("SHARED_FULLNAME_FIREBASE", login.full_name)
        PrefsStore.putString("SHARED_ORG_ID", login.organization_id)
        PrefsStore.putString("SHARED_TOKEN_LOGIN", login.token)
        PrefsStore.putString("SHARED_UID", login.user_id)
        PrefsStore.putString("SHARED_FULL_NAME", login.full_name)
        PrefsStore.putString("SHARED_LOCATION_ID", login.locations!![0]._id)
        SessionManager.setLoginJson(response)
        SessionManager.setLogin(login)
        return login
    }

    /** The organization's data (org-data), kept in the stored login and the organization items as the login and the org-data sync keep it. */
    fun withOrgData() {
        val list = JSONObject(send("org-data", null)).getJSONObject("org_data").getJSONArray("list")
        PrefsStore.putString("SHARED_LOGIN_DATA", JSONObject(PrefsStore.getString("SHARED_LOGIN_DATA", "")).put("organization_data", list).toString())
        AppTools.saveOrganizationData(Gson().fromJson(PrefsStore.getString("SHARED_LOGIN_DATA", ""), PojoLogin::class.java).organization_data)
    }
}
