/*
 * Tests the "Delivery" page of task t1, which TaskPage.open builds before each test with UserVar
 * "receiver" set to "Ani". The receiver field is found by its view tag. Input counts as submitted
 * only on the Done editor action, which writes it to the stored task's UserVar. The push test
 * stops the page through TaskPage.page, hands a task update to the messaging service, then
 * restarts and resumes the page.
 */
package app.paket.mile.activity

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import app.paket.mile.fcm.MyFirebaseMessagingService
import app.sync.PrefsStore
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerDb
import app.ui.component.ButtonComponent
import app.ui.component.InputComponent
import app.ui.component.TextComponent2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The task page as the list opens it (TaskPage): the login holds the backend seed's app-view template (as
 * LoginModel stores it), the seed's task t1 is stored and selected, and MainActivity starts with
 * the task's flow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class MainActivityTaskFormTest {
    private lateinit var activity: MainActivity

    @Before
    fun openTask() {
        activity = TaskPage.open("Delivery")
    }

    /**
     * The input component's EditText carries the component name as its tag.
     */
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
        // The Done action submits the text, and the value only reaches the stored task after it.
        receiverField().onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals("Budi", (ControllerDb.readTask("t1")["UserVar"] as Map<*, *>)["receiver"])
    }

    @Test
    fun listWithoutItsOwnRowShowsItsItemsInTheDefaultRow() {
        // Idles the looper so the list's default row is bound before its "label" text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Box 1", activity.window.decorView.findViewWithTag<TextView>("label").text.toString())
    }

    @Test
    fun taskChangedByAPushWhileAwayShowsItsNewTitleOnReturn() {
        // The push handler runs with the user name "driver1", the login's username.
        PrefsStore.putString("SHARED_USER_NAME", "driver1")
        TaskPage.page.pause().stop()
        // The pushed task is the stored t1 with only its title changed.
        val pushed = JSONObject(ControllerDb.readTask("t1")).put("taskTitle", "Parcel to Jl. Thamrin 9").toString()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("notification_type" to "task-update", "task" to pushed)).build())
        TaskPage.page.restart().resume()

        assertEquals("Parcel to Jl. Thamrin 9", (activity.findComponent("titleText") as TextComponent2).getValue2())
    }

    @Test
    fun buttonRunsTheCallbackOrTheElseCallbackByItsCondition() {
        // The click target is the first child of the confirm component's view.
        val confirm = (activity.findComponent("confirm")!!.createView() as ViewGroup).getChildAt(0)
        val status = activity.findComponent("status") as TextComponent2

        confirm.performClick()
        assertEquals("Received by Ani", status.getValue2())

        // Clearing and submitting the receiver makes the button's condition fail, so the else
        // callback sets the status.
        receiverField().setText("")
        receiverField().onEditorAction(EditorInfo.IME_ACTION_DONE)
        confirm.performClick()
        assertEquals("Receiver missing", status.getValue2())
    }
}
