package app.paket.mile.activity

import android.content.Intent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.PrefsStore
import app.sync.SessionManager
import app.ui.component.ButtonComponent
import app.ui.component.InputComponent
import app.ui.component.TextComponent2
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The task page as the list opens it: the login holds the backend seed's app-view template (as
 * LoginModel stores it), the seed's task t1 is stored and selected, and MainActivity starts with
 * the task's flow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class MainActivityTaskFormTest {
    private lateinit var activity: MainActivity

    @Before
    fun openTask() {
        val app = RuntimeEnvironment.getApplication()
        val seed = JSONObject(File("stubs/app/backend/seed.json").readText())
        val login = JSONObject().put("username", "driver1").put("token", "token-1")
            .put("task", seed.getJSONArray("app_view").getJSONObject(0).getJSONArray("template")).toString()
        PrefsStore.putString("SHARED_LOGIN_DATA", login)
        SessionManager.setLoginJson(login)
        SessionManager.setLogin(Gson().fromJson(login, PojoLogin::class.java))
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")

        AppGlobals.taskDataById.clear()
        AppGlobals.getDownloadQueue().clear()
        val task = AppTools.jsonToMap(seed.getJSONArray("tasks").getJSONObject(0).toString()).toMutableMap()
        task["UserVar"] = mutableMapOf("receiver" to "Ani")
        ControllerDb.writeTaskToPapers(task, "t1")
        PrefsStore.putString("SHARED_SELECTED_TASK_ID", "t1")

        val intent = Intent(app, MainActivity::class.java)
            .putExtra("EXTRA_TASK_FLOW", "Delivery").putExtra("EXTRA_IS_DETAIL_ONLY", false)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun receiverField() = activity.window.decorView.findViewWithTag<EditText>("receiver")

    @Test
    fun pageIsBuiltFromTheTemplateWithTheTaskValues() {
        assertEquals("Parcel to Jl. Merdeka 1", (activity.findComponent("titleText") as TextComponent2).getValue2())
        assertTrue(activity.findComponent("receiver") is InputComponent)
        assertTrue(activity.findComponent("confirm") is ButtonComponent)
        assertEquals("Ani", receiverField().text.toString())
    }

    @Test
    fun submittedInputIsStoredInTheTask() {
        receiverField().setText("Budi")
        receiverField().onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals("Budi", (ControllerDb.readTask("t1")["UserVar"] as Map<*, *>)["receiver"])
    }

    @Test
    fun buttonRunsTheCallbackOrTheElseCallbackByItsCondition() {
        val confirm = (activity.findComponent("confirm")!!.createView() as ViewGroup).getChildAt(0)
        val status = activity.findComponent("status") as TextComponent2

        confirm.performClick()
        assertEquals("Received by Ani", status.getValue2())

        receiverField().setText("")
        receiverField().onEditorAction(EditorInfo.IME_ACTION_DONE)
        confirm.performClick()
        assertEquals("Receiver missing", status.getValue2())
    }
}
