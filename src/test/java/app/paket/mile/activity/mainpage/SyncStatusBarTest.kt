/*
 * Covers the home's sync-status label over the photo upload. A done task and an unreadable photo
 * file are put in the not-uploaded folder before the home opens, so the upload fails. The label
 * becoming clickable marks the failed state with its retry text. A tap hides the label and runs
 * the upload again, which fails the same way. The home's controller is kept so stop() can take it
 * down before the backend stops.
 */
package app.paket.mile.activity.mainpage

import android.view.View
import android.widget.TextView
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.ViewIds
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The home's sync-status bar over the photo upload. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class SyncStatusBarTest {
    /**
     * Started when JUnit creates the test instance.
     */
    private val backend = Backend.start(0)

    /**
     * Stays null if the test fails before the home is built. stop() then skips the teardown
     * through the ?. calls.
     */
    private var home: ActivityController<TaskListActivity>? = null

    @After
    fun stop() {
        home?.pause()?.stop()?.destroy()
        backend.stop()
    }

    @Test
    fun aFailedUploadShowsTheRetryLabelAndATapUploadsAgain() {
        LoggedIn.start(backend)
        // A done task's photo waiting for upload whose image can't be read.
        ControllerDb.writeTaskToPapers(mutableMapOf("taskId" to "t9", "taskStatus" to "done", "taskAssignedTo" to "driver1"), "t9")
        // The file has a .jpg name but no image data, so every upload attempt fails on it.
        File(ControllerFile.getNotUploadedDailyFolder(), "photo.driver1.t9.1700000000000.jpg").writeText("not an image")

        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().also { home = it }.get()
        val label = activity.findViewById<TextView>(ViewIds.syncStatusText)
        // Clickable is the failed state, so this waits for the first upload to fail.
        LoggedIn.await { label.isClickable }
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("Sync failed. Tap to retry.", "${label.text}")

        label.performClick()
        // The tap hides the label and makes it unclickable at once, before the retried upload
        // finishes.
        assertEquals(View.GONE, label.visibility)
        assertFalse(label.isClickable)
        // The upload runs again and fails again on the same photo.
        LoggedIn.await { label.visibility == View.VISIBLE && label.isClickable }
        assertEquals("Sync failed. Tap to retry.", "${label.text}")
    }
}
