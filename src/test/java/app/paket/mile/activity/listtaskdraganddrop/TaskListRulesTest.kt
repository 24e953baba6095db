/*
 * Checks two list rules without a server. The first is TaskFilter.filterTasks, run over task maps
 * parsed from JSON with Gson. The second is the paging of an FListTaskViewDragAndDrop that is
 * built directly and filled through dispatchTaskUpdate. Paging is driven by loadTasks with an
 * offset and a count, and the test reads both the adapter's items and allLoaded after each step.
 */
package app.paket.mile.activity.listtaskdraganddrop

import app.paket.mile.dragdrop.adapter.TaskFilter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the ongoing list rests on: search matching and paging in task order. */
@RunWith(RobolectricTestRunner::class)
class TaskListRulesTest {
    @Test
    fun searchMatchesShownFieldsAndLabelsIgnoringCase() {
        // Gson turns each object into a map and the taskLabel array into a list of maps, the same
        // shape the filter gets from the app.
        val tasks = Gson().fromJson<List<MutableMap<String, Any?>>>("""[
            {"taskId": "a", "taskTitle": "Parcel to Jl. Merdeka", "listItemTitle": "AWB-100"},
            {"taskId": "b", "taskTitle": "Parcel to Jl. Sudirman", "taskSubContent": "Fragile"},
            {"taskId": "c", "taskTitle": "Pickup", "taskLabel": [{"labelName": "Urgent COD"}]}]""",
            object : com.google.gson.reflect.TypeToken<List<MutableMap<String, Any?>>>() {}.type)
        // Results are mapped to taskId so each assertion compares which tasks matched and in what
        // order.
        fun search(query: String) = TaskFilter.filterTasks(Gson(), query, tasks).map { it["taskId"] }

        // A list-item field replaces the task field it stands for.
        assertEquals(listOf("a"), search("awb-1"))
        // Only a's taskTitle holds "merdeka". a's listItemTitle takes that title's place, so
        // nothing matches.
        assertEquals(listOf<String>(), search("merdeka"))
        assertEquals(listOf("b"), search("FRAGILE"))
        assertEquals(listOf("c"), search("urgent"))
        // Both a and b have "Parcel" in taskTitle, but only b matches, because a is searched by
        // its list-item title.
        assertEquals(listOf("b"), search("parcel"))
        // An empty query returns the very same list object (===), not a filtered copy.
        assertTrue(TaskFilter.filterTasks(Gson(), "", tasks) === tasks)
    }

    @Test
    fun pagesOfTheOngoingListFollowTaskOrder() {
        val list = FListTaskViewDragAndDrop()
        // Orders come as numbers and as text; 2 sorts before 10.
        for (i in 260 downTo 1) list.dispatchTaskUpdate("edit", hashMapOf<String, Any?>("taskId" to "t$i", "taskOrder" to if (i % 2 == 0) i else "$i"))
        // The lambda reads the adapter anew on each call, so every assertion sees the list as it
        // is at that moment.
        val shown = { list.adapter.items.map { it["taskId"] } }

        // With its defaults, loadTasks shows the first 50 tasks in order: t1 to t50.
        list.loadTasks()
        assertEquals((1..50).map { "t$it" }, shown())
        // Starting at offset 50 with a count of 200 appends 200 more, giving 250.
        list.loadTasks(50, 200)
        assertEquals(250, shown().size)
        // Only 10 tasks remain, so all 260 are now shown. allLoaded is still false even though
        // this page was short.
        list.loadTasks(250, 200)
        assertEquals((1..260).map { "t$it" }, shown())
        assertEquals(false, list.allLoaded)
        // allLoaded turns true only once a load starting at the end (offset 260) finds nothing
        // more.
        list.loadTasks(260, 200)
        assertEquals(true, list.allLoaded)

        // A reload keeps what is shown; a task edited in place keeps its row.
        list.dispatchTaskUpdate("edit", hashMapOf<String, Any?>("taskId" to "t7", "taskOrder" to 7, "taskTitle" to "edited"))
        // loadMoreTasks must keep all 260 rows in order. t7 stays at index 6 and carries the
        // edited title.
        list.loadMoreTasks()
        assertEquals((1..260).map { "t$it" }, shown())
        assertEquals("edited", list.adapter.items[6]["taskTitle"])
    }
}
