/*
 * Each test gets a fresh Backend, and ApiRequester.baseUrl points at it from @Before until @After
 * stops it. Requests report to a Recorder; awaitMain idles Robolectric's main looper until finish
 * has arrived, so callbacks posted to the main thread get to run. The recorded list then shows
 * both the order and the thread of start, success or error, and finish. login() writes the
 * returned token to the app's preferences before any call that needs it.
 */
package app.api

import android.os.Looper
import app.backend.Backend
import app.password.change.ChangePasswordContract
import app.task.create.TaskCreateModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ApiRequester against the backend stand-in: URL building, the session token, and the callback paths. */
@RunWith(RobolectricTestRunner::class)
class ApiRequesterTest {
    private lateinit var backend: Backend

    /** The callbacks in the order they arrived, each marked with whether it ran on the main thread. */
    private class Recorder : RequestCallback {
        /**
         * An entry looks like "success:PojoLogin"; a callback run off the main thread gets a
         * suffix, so the exact list comparisons fail.
         */
        val events = mutableListOf<String>()
        var body: String? = null
        var error: String? = null
        /**
         * True only while finish is the latest event.
         */
        val finished get() = events.lastOrNull()?.startsWith("finish") == true
        private fun record(name: String) {
            events += name + if (Looper.myLooper() == Looper.getMainLooper()) "" else "(off main)"
        }

        override fun onStart() = record("start")
        override fun onSuccess2(clazzSimpleName: String, response: String?) {
            body = response
            record("success:$clazzSimpleName")
        }

        override fun onError(error: String?, clazzSimpleName: String) {
            this.error = error
            record("error:$clazzSimpleName")
        }

        override fun onFinish() = record("finish")
    }

    /**
     * Polls every 5 ms for at most 10 s and returns quietly on timeout, so the assertion that
     * follows is what reports the failure.
     */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun call(request: (RequestCallback) -> Unit): Recorder {
        val recorder = Recorder()
        request(recorder)
        awaitMain { recorder.finished }
        return recorder
    }

    private fun login(): Recorder {
        val credentials = JSONObject().put("org_name", "demo")
            .put("user", JSONObject().put("email", "driver1@demo.test").put("password", "secret1"))
        val login = call { ApiRequester.postToEndpoint("login", credentials, "PojoLogin", it) }
        // The login body is read as JSON, and only its token is kept.
        storeToken(JSONObject(login.body!!).getString("token"))
        return login
    }

    private fun storeToken(token: String) {
        // Mode 0 is MODE_PRIVATE; commit writes at once, before the next request is made.
        RuntimeEnvironment.getApplication().getSharedPreferences("paket_mile_preference", 0)
            .edit().putString("SHARED_TOKEN_LOGIN", token).commit()
    }

    @Before
    fun startBackend() {
        backend = Backend.start(0)
        ApiRequester.baseUrl = backend.url()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun loginTokenAuthorizesAVersionedGet() {
        assertEquals(listOf("start", "success:PojoLogin", "finish"), login().events)

        // v2 answers a single item in "data" (v1 would use "collection"); without the token it would be refused.
        val item = call { ApiRequester.getWithListener("item/ITEM-1", "TaskRepository", requestHttpListener = it, version = "v2") }
        assertEquals(listOf("start", "success:TaskRepository", "finish"), item.events)
        assertEquals("driver1", JSONObject(item.body!!).getJSONObject("data").getString("itemBelongsTo"))
    }

    /** The change-password model (TaskCreateModel) shows the server's message for a refused request. */
    @Test
    fun serverMessageOfA4xxReachesTheCallersErrorPath() {
        login()
        // Error messages and "closed" go into one list, so the single-element assertion also shows
        // that close was never called.
        val shown = mutableListOf<String?>()
        val model = TaskCreateModel()
        model.attachView(object : ChangePasswordContract {
            override fun showError(message: String?) { shown += message }
            override fun showLoading() {}
            override fun hideLoading() {}
            override fun submit() {}
            override fun close() { shown += "closed" }
        })
        model.createTask(JSONObject().put("current_password", "wrong").put("password", "new1").put("password_confirmation", "new1"))
        awaitMain { shown.isNotEmpty() }
        assertEquals(listOf<String?>("Current password is wrong"), shown)
    }

    @Test
    fun notFoundWithoutAMessageReadsDataNotFound() {
        // sendPatch takes a full URL, so the base URL is added here; no login comes before this
        // request.
        val missing = call { ApiRequester.sendPatch(backend.url() + "gone/task/t1", JSONObject(), "TaskRepository", it) }
        assertEquals(listOf("start", "error:TaskRepository", "finish"), missing.events)
        assertEquals("Data not found", missing.error)
    }
}
