/*
 * Fills in and submits CreateTaskFormView against a started backend, then checks the returned
 * result and the stored task. createOnPhone sits in the companion so it can be called without an
 * instance of this test, and it returns the finished form for its result to be read.
 */
package app.paket.mile.activity.createtaskform.view

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.tools.ControllerDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The create form of an allowed flow is fetched, filled in and posted; the new task is stored. */
@RunWith(RobolectricTestRunner::class)
class CreateTaskFormViewTest {
    private val backend = Backend.start(0)

    @After
    fun stop() = backend.stop()

    companion object {
        /** Opens the Delivery form as the Create tab does, types the title and submits it: the finished form. */
        fun createOnPhone(title: String): CreateTaskFormView {
            val intent = Intent(RuntimeEnvironment.getApplication(), CreateTaskFormView::class.java)
                .putExtra("EXTRA_TASK_FLOW", "flow1").putExtra("EXTRA_TASK_FLOW_NAME", "Delivery")
            val activity = Robolectric.buildActivity(CreateTaskFormView::class.java, intent).setup().get()
            // A lambda so each poll looks the field up again; it is null until the form has been
            // built.
            val field = { activity.findViewById<View>(R.id.formContainer).findViewWithTag<EditText>("taskTitle") }
            LoggedIn.await { field() != null }
            field().setText(title)
            activity.findViewById<View>(R.id.submitTaskButton).performClick()
            // Returns only once the activity is finishing, so its result is set by then.
            LoggedIn.await { activity.isFinishing }
            return activity
        }
    }

    @Test
    fun newTaskIsPostedStoredAndReturned() {
        LoggedIn.start(backend)
        val activity = createOnPhone("Box to Jl. Thamrin")

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result.getBooleanExtra("EXTRA_GOTO_TASK_LIST", false))
        // The returned task id must resolve to a task in ControllerDb that holds the typed title
        // and the flow name Delivery.
        val task = ControllerDb.readTask(result.getStringExtra("EXTRA_TASK_ID")!!)
        assertEquals("Box to Jl. Thamrin", task["taskTitle"])
        assertEquals("Delivery", task["flow"])
    }
}
