package app.paket.mile.activity.createtaskform.view

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.api.ApiRequester
import app.backend.Backend
import app.paket.mile.R
import app.paket.mile.tools.ControllerDb
import app.sync.PrefsStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** J20: the create form of an allowed flow is fetched, filled in and posted; the new task is stored. */
@RunWith(RobolectricTestRunner::class)
class CreateTaskFormViewTest {
    private val backend = Backend.start(0)

    @After
    fun stop() = backend.stop()

    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun newTaskIsPostedStoredAndReturned() {
        val login = (URL(backend.url() + "v2/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.write(JSONObject().put("org_name", "demo").put("user", JSONObject()
                .put("email", "driver1@demo.test").put("password", "secret1")).toString().toByteArray())
            JSONObject(inputStream.reader().readText())
        }
        ApiRequester.baseUrl = backend.url()
        PrefsStore.putString("SHARED_TOKEN_LOGIN", (login.optJSONObject("data") ?: login).getString("token"))
        PrefsStore.putString("SHARED_USER_NAME", "driver1")
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")

        val intent = Intent(RuntimeEnvironment.getApplication(), CreateTaskFormView::class.java)
            .putExtra("EXTRA_TASK_FLOW", "flow1").putExtra("EXTRA_TASK_FLOW_NAME", "Delivery")
        val activity = Robolectric.buildActivity(CreateTaskFormView::class.java, intent).setup().get()
        val title = { activity.findViewById<View>(R.id.formContainer).findViewWithTag<EditText>("title") }
        awaitMain { title() != null }

        title().setText("Box to Jl. Thamrin")
        activity.findViewById<View>(R.id.submitTaskButton).performClick()
        awaitMain { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result.getBooleanExtra("EXTRA_GOTO_TASK_LIST", false))
        val task = ControllerDb.readTask(result.getStringExtra("EXTRA_TASK_ID")!!)
        assertEquals("Box to Jl. Thamrin", task["title"])
        assertEquals("Delivery", task["flow"])
    }
}
