/*
 * Checks ControllerDb's file-backed stores in a Robolectric app. A task is written, initialize is
 * called again, and the task is read back in its full form and its list form. A queue entry is
 * listed and then removed by its key. Old-style paper books are seeded with write2, and migrateAll
 * then moves them into the readers' stores. Every call goes straight to ControllerDb's static
 * methods, so the tests share whatever state it holds.
 */
package app.paket.mile.tools

import app.paket.mile.PaketDriverV2App
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The stores the jobs rest on, through ControllerDb as the app starts it (PaketDriverV2App.onCreate
 * runs initialize and migrateAll): documents live in files, so they outlast a new start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PaketDriverV2App::class)
class ControllerDbStoreTest {
    /**
     * A getter, so each use returns the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun taskWrittenIsReadBackAfterRestart() {
        // The empty "note" and the nested UserVar map are chosen to show how the two read paths
        // below treat empty values and nested data differently.
        ControllerDb.writeTaskToPapers(
            mutableMapOf("flow" to "delivery", "note" to "", "UserVar" to mutableMapOf("ref" to "A1")), "T1"
        )

        // Calling initialize again acts as a new start, so the reads that follow show what
        // survived it.
        ControllerDb.initialize(app)

        val task = ControllerDb.readTask("T1")
        assertEquals("delivery", task["flow"])
        // taskId was never in the written map, so readTask must take it from the key "T1" given to
        // writeTaskToPapers.
        assertEquals("T1", task["taskId"])
        assertEquals(mapOf("ref" to "A1"), task["UserVar"])
        assertFalse(task.containsKey("note"))
        // The list copy drops UserVar and keeps empty values.
        val listed = ControllerDb.readTaskList("T1")
        assertFalse(listed.containsKey("UserVar"))
        assertEquals("", listed["note"])
        // An unknown id yields an empty map, not null or an exception.
        assertTrue(ControllerDb.readTask("T2").isEmpty())
    }

    @Test
    fun queueEntryIsListedAndRemoved() {
        ControllerDb.writeTaskQueue("Q1", mapOf("taskId" to "T1", "taskStatus" to "done"))

        // Each listed entry is a map whose "key" holds the queue key and whose "data" holds the
        // map that was written.
        val queue = ControllerDb.readTaskQueue()
        assertEquals(1, queue.size)
        assertEquals("Q1", queue[0]["key"])
        assertEquals("done", (queue[0]["data"] as Map<*, *>)["taskStatus"])

        // Removal goes by the queue key "Q1", not by the taskId inside the data.
        ControllerDb.removeTaskQueue("Q1")
        assertTrue(ControllerDb.readTaskQueue().isEmpty())
    }

    @Test
    fun migrationMovesPaperBooksToDocumentsOnce() {
        // The books are written after the app's start, so the start-up migration has already run
        // and cannot pick them up; migrateAll is called by hand below.
        ControllerDb.openBook("task").write2("T2", hashMapOf("flow" to "pickup"))
        ControllerDb.openBook("taskList").write2("T2", hashMapOf("flow" to "pickup"))
        // The old queue book holds a JSONObject under "task", while the new queue holds a plain
        // map.
        ControllerDb.openBook("DB_TASK_QUEUE").write2("Q2", hashMapOf("task" to JSONObject().put("taskId", "T2")))

        ControllerDb.migrateAll()

        assertEquals("pickup", ControllerDb.readTask("T2")["flow"])
        assertEquals("pickup", ControllerDb.readTaskList("T2")["flow"])
        val entry = ControllerDb.readTaskQueue().single()
        assertEquals("Q2", entry["key"])
        // The migrated entry's data is the content of the old "task" JSONObject turned into a map,
        // so taskId sits at the top level.
        assertEquals("T2", (entry["data"] as Map<*, *>)["taskId"])
        // The old books end up empty, so a later migrateAll finds nothing left to move again.
        assertTrue(ControllerDb.openBook("task").getAllKeys2().isEmpty())
        assertTrue(ControllerDb.openBook("DB_TASK_QUEUE").getAllKeys2().isEmpty())
    }
}
