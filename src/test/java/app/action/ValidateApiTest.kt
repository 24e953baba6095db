/*
 * Opens the Manifest task page against a Backend started for this test, types two AWBs one after
 * the other and clicks validate after each. After each click it waits until the task's packageList
 * in ControllerDb has grown, then checks the status text and the fields stored for each AWB. The
 * backend is stopped in finally, even when an assertion fails.
 */
package app.action

import android.view.ViewGroup
import android.widget.EditText
import app.api.ApiRequester
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.activity.TaskPage
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerDb
import app.ui.component.TextComponent2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The page's VALIDATE_API button asks the organization's API about the typed AWB and lists it in the task. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class ValidateApiTest {
    @Test
    fun eachAwbIsListedWithItsCheckedDetails() {
        val backend = Backend.start(0)
        try {
            ApiRequester.baseUrl = backend.url()
            val page = TaskPage.open("Manifest")
            val validate = (page.findComponent("validate")!!.createView() as ViewGroup).getChildAt(0)
            // The list is read again on every call, so the wait sees each new write; a task
            // without a list counts as empty.
            val packages = { (ControllerDb.readTask("t1")["UserVar"] as Map<*, *>)["packageList"] as? List<*> ?: emptyList<Any>() }
            for ((count, awb) in listOf("AWB-1", "AWB-9").withIndex()) {
                page.window.decorView.findViewWithTag<EditText>("inputAwb").setText(awb)
                validate.performClick()
                // Waiting for the size to pass count (0, then 1) makes each AWB's entry land
                // before the next one is typed, which keeps the order AWB-1, AWB-9.
                LoggedIn.await { packages().size > count }
            }
            assertEquals("Checked", (page.findComponent("status") as TextComponent2).getValue2())
            val listed = packages().map { it as Map<*, *> }
            assertEquals(listOf("AWB-1", "AWB-9"), listed.map { it["awb"] })
            // The weight and the goods value are stored as the strings "2" and "150000".
            assertEquals(listOf("valid", "2", "CGK", "150000"), listOf("status", "weight", "dest_code", "goods_value").map { listed[0][it] })
            assertEquals("not found", listed[1]["status"])
        } finally {
            backend.stop()
        }
    }
}
