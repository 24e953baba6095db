/*
 * Tests the paths that flag an untouched, phone-created task as deleted and queue it for upload.
 * DeleteUnusedTaskReceiver works from a task id. TaskRepository.removeUnusedTask and
 * SaveTools.deleteExpiredPaperTask work from a task map and an age limit. The companion stores
 * such a task locally, checks the deleted flag together with its history note, and lists the
 * queued task ids, which is how each path's effect is read.
 */
package app.paket.mile.receiver

import android.content.Intent
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.SaveTools
import app.sync.TaskRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date

/** Unused or stale local tasks are flagged deleted by mobile and queued for the server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class UnusedTaskCleanupTest {
    /**
     * Fetches the application on each use rather than when the instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    companion object {
        /** A task made on this phone early today (server time, +0700) and not touched since, stored as the create form stores it. */
        fun mobileTask(id: String, vararg more: Pair<String, Any?>): MutableMap<String, Any?> {
            val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
            val created = "$today 00:00:00"
            // The extra pairs are spread after the defaults, so a repeated key replaces the
            // default. For example, "taskCreatedFrom" to "Web" turns it into a web task.
            val task = hashMapOf<String, Any?>("taskId" to id, "flow" to "Delivery", "taskStatus" to "ongoing", "isDeleted" to false,
                "taskCreatedFrom" to "Mile Mobile", "created_at" to created, "updated_at" to created, "taskCreatedTime" to created,
                "taskStartTime" to "$today 00:00:00", "taskEndTime" to "$today 23:59:59", *more)
            ControllerDb.writeTaskToPapers(task, id, false)
            return task
        }

        fun deletedByMobile(id: String): Boolean {
            val task = ControllerDb.readTask(id)
            // The taskhistory cast only runs once isDeleted is true, because && short-circuits. A
            // task that is not deleted needs no history.
            return task["isDeleted"] == true && (task["taskhistory"] as List<*>).any { (it as Map<*, *>)["note"] == "Deleted by mobile" }
        }

        // Returns one taskId per queue entry, so a duplicate entry would show up twice.
        fun queued() = ControllerDb.readTaskQueue().map { (it["data"] as Map<*, *>)["taskId"] }
    }

    @Test
    fun receiverFlagsTheTaskDeletedAndQueuesIt() {
        mobileTask("m1")
        DeleteUnusedTaskReceiver().onReceive(app, Intent(app, DeleteUnusedTaskReceiver::class.java).putExtra("taskId", "m1"))
        assertTrue(deletedByMobile("m1"))
        assertEquals(listOf("m1"), queued())
    }

    @Test
    fun onlyOldUntouchedMobileTasksAreRemovedAndQueuedOnce() {
        // The age limit: one hour in milliseconds.
        val hour = 3_600_000L
        // Each task that must stay differs from "old" in a single field: its source, an updated_at
        // that no longer equals created_at, or its creation time.
        assertFalse(TaskRepository.removeUnusedTask(app, mobileTask("web", "taskCreatedFrom" to "Web"), hour))
        assertFalse(TaskRepository.removeUnusedTask(app, mobileTask("edited", "updated_at" to "x"), hour))
        // A creation time seven hours ahead of the local clock counts as too recent to remove, as
        // the assertion shows.
        val justNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + 7 * hour))
        assertFalse(TaskRepository.removeUnusedTask(app, mobileTask("new", "taskCreatedTime" to justNow), hour))
        // Created at 00:00 today and never updated, this task is past the one-hour limit.
        assertTrue(TaskRepository.removeUnusedTask(app, mobileTask("old"), hour))
        // Passing the stored, already-deleted copy again still returns true, but the queue keeps a
        // single "old" entry.
        assertTrue(TaskRepository.removeUnusedTask(app, ControllerDb.readTask("old").toMutableMap(), hour))
        assertEquals(listOf("old"), queued())

        // SaveTools' sweep: a task fetched back from the server (mobileUpdatedAt) stays; one already deleted by mobile is not queued again.
        assertFalse(SaveTools.deleteExpiredPaperTask(app, mobileTask("fetched", "mobileUpdatedAt" to "x"), hour))
        // The sweep returns true for the stale copy both times, but queues it only once.
        assertTrue(SaveTools.deleteExpiredPaperTask(app, mobileTask("stale"), hour))
        assertTrue(SaveTools.deleteExpiredPaperTask(app, ControllerDb.readTask("stale").toMutableMap(), hour))
        assertEquals(1, queued().count { it == "stale" })
        // None of the tasks that were kept got flagged as deleted.
        assertFalse(deletedByMobile("web") || deletedByMobile("edited") || deletedByMobile("new") || deletedByMobile("fetched"))
    }
}
