/*
 * Robolectric tests drive the home screen of TaskListActivity against a local Backend, with the
 * office's changes made through ApiRequester before or during a test. For each test, logIn marks
 * the network online, starts a fresh backend and login, and assigns two tasks whose ids land in t3
 * and t4; stop shuts the backend down afterwards. A test opens the home through list or
 * listWithTemplates, which block until enough rows are shown and no fetch is running. It then
 * reaches single rows through row, which lays the RecyclerView out so that view holders exist.
 * Assertions compare the order kept in ControllerDb with the order shown, and they inspect
 * dialogs, started activities and services, alarms and the clipboard through Robolectric shadows.
 */
package app.paket.mile.activity.mainpage

import android.app.Activity
import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiRequester
import app.api.RequestCallback
import app.backend.Backend
import app.backend.ObjectStore
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.tools.ControllerFile
import app.paket.mile.tools.TaskNotifAlarmReceiver
import app.sync.DateUtils
import java.util.Locale
import org.json.JSONArray
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.createtaskform.view.CreateTaskFormViewTest.Companion.createOnPhone
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.paket.mile.service.DownloadService
import app.ui.component.TextComponent2
import app.paket.mile.receiver.UnusedTaskCleanupTest.Companion.deletedByMobile
import app.paket.mile.receiver.UnusedTaskCleanupTest.Companion.queued
import app.paket.mile.tools.ControllerDb
import app.paket.mile.pojo.PojoDataOrganization
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.PrefsStore
import app.sync.SessionManager
import app.sync.SyncTools
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.json.JSONObject
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date

/** Home and task list: done list, pull to refresh, reorder, multi-select, route, scan, clean-up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class TaskListWorkTest {
    /**
     * Created anew in logIn for every test and stopped in stop, so no test sees another test's
     * server state.
     */
    private lateinit var backend: Backend
    /**
     * Read from RuntimeEnvironment on each access, so it is always the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * controller, activity and home are set only by list, so a test must call list or
     * listWithTemplates before it touches them.
     */
    private lateinit var controller: ActivityController<TaskListActivity>
    private lateinit var activity: TaskListActivity
    private lateinit var home: ListTaskView
    /**
     * Ids the backend returned when logIn assigned the delivery and the pickup task; unlike "t1"
     * and "t2", they are not fixed strings.
     */
    private lateinit var t3: String
    private lateinit var t4: String

    @Before
    fun logIn() {
        // The active network is given internet capability before anything starts, so code that
        // checks ConnectivityManager sees the phone as online.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        // The order matters: LoggedIn.start needs the running backend, and assign posts through
        // ApiRequester, so it runs after the login.
        backend = Backend.start(0)
        LoggedIn.start(backend)
        // Only t3 carries an expected location, which the route test reads back as the route's
        // destination.
        t3 = assign("flow" to "Delivery", "taskTitle" to "Parcel to Jl. Thamrin 3", "title" to "Parcel to Jl. Thamrin 3", "taskLocationExpected" to "-6.23,106.83")
        t4 = assign("flow" to "Pickup", "taskTitle" to "Pickup at Depot")
    }

    /** A change the office makes on the backend: the answer. */
    private fun office(send: (RequestCallback) -> Unit): JSONObject {
        // answer stays null until one of the callbacks fires. onError stores an empty object, so a
        // failed request shows up later as a JSON lookup failure, such as the missing taskId in
        // assign, rather than here.
        var answer: String? = null
        send(object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, response: String?) { answer = response }
            override fun onError(error: String?, clazzSimpleName: String) { answer = "{}" }
        })
        // Waits until either callback has set answer; without the wait, the parse below would meet
        // null.
        LoggedIn.await { answer != null }
        return JSONObject(answer!!)
    }

    /** The office assigns the driver a task for today (taskOrder 3, then 4, ...): its id. */
    private fun assign(vararg fields: Pair<String, String>) =
        office { ApiRequester.postToEndpoint("task", JSONObject(mapOf(*fields)), "task", it) }.getString("taskId")

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun stop() = backend.stop()

    /** Opens the home as after a login (today's tasks fetched; [fromLogin]: as the login screen starts it) and waits until the page (0 ongoing, 1 done) lists [rows]. */
    private fun list(rows: Int, page: Int = 0, fromLogin: Boolean = false): RecyclerView {
        // The flag is written before buildActivity, so the activity finds it when it is created.
        PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
        // setup() takes the activity through create, start and resume; the extra tells it whether
        // it was opened from the login screen.
        controller = Robolectric.buildActivity(TaskListActivity::class.java, Intent(app, TaskListActivity::class.java).putExtra("EXTRA_FROM_LOGIN", fromLogin)).setup()
        activity = controller.get()
        // The cast fails if the fragment in R.id.fragmentMain is not a ListTaskView.
        home = activity.supportFragmentManager.findFragmentById(R.id.fragmentMain) as ListTaskView
        // A page of 0 picks the ongoing fragment, and any other value picks the done fragment.
        val list = (if (page == 0) home.ongoingFragment!! else home.doneFragment!!).requireView().findViewById<RecyclerView>(R.id.rvListMain)
        // Waits for both enough rows and no running fetch. A check on the count alone could return
        // while a fetch is still changing the list.
        LoggedIn.await { (list.adapter?.itemCount ?: 0) >= rows && !home.fetching }
        return list
    }

    /** The home with 3 rows, once it has stored the organization's page templates (it does with the phone's time automatic). */
    private fun listWithTemplates(fromLogin: Boolean = false): RecyclerView {
        // Automatic time is switched on in the system settings before the home opens, and the
        // templates are then awaited through the login's task field.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        return list(3, fromLogin = fromLogin).also { LoggedIn.await { SessionManager.getLogin()?.task != null } }
    }

    private fun row(list: RecyclerView, position: Int, id: Int): View {
        // Runs pending main-thread work first, so adapter updates are applied before the layout.
        shadowOf(Looper.getMainLooper()).idle()
        // A fixed measure and layout of 480 by 4000 pixels makes the RecyclerView bind its rows.
        // Without it, findViewHolderForAdapterPosition returns null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // position is an adapter position. Callers find it through shown().indexOf, because t1 may
        // or may not be in the list.
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /** The ongoing rows' task ids as shown. t1 is listed only inside its 08:00-12:00 window. */
    private fun shown() = home.ongoingFragment!!.adapter.items.map { it["taskId"] }

    /** The order kept in the database and the order shown, leaving t1 aside. */
    private fun order() = ControllerDb.readOngoingTasks().map { it["taskId"] }.minus("t1") to shown().minus("t1")

    @Test
    fun doneTaskShowsItsSyncErrorAndCopiesIt() {
        // The end time is set to 23:59 today. The task is written only to the local database,
        // never to the backend.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        ControllerDb.writeTaskToPapers(hashMapOf("taskId" to "d1", "flow" to "Delivery", "taskTitle" to "Delivered", "taskStatus" to "done",
            "taskAssignedTo" to "driver1", "taskEndTime" to "$today 23:59:59"), "d1", false)
        // Records a failed sync for d1, with a title and a detail, which the row's error icon then
        // reveals.
        SyncTools.finishTaskSync(app, true, "d1", "Sync failed", "HTTP 500")
        // Page 1 is the done list, where d1 is the only row awaited.
        val list = list(1, page = 1)
        val error = row(list, 0, R.id.imageSyncError)
        assertEquals(View.VISIBLE, error.visibility)
        error.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message starts with the title followed by a full stop and ends with the detail after
        // a "Detail:" line.
        assertTrue(message, message.startsWith("Sync failed.") && message.endsWith("Detail:\nHTTP 500"))
        // The negative button copies the text. The clip is the message plus the task id and a
        // taskRefId, which is null here because d1 was written without one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("$message\n\ntaskId: d1\ntaskRefId: null", copied)
    }

    /** Pulls the ongoing list down and waits until the refresh has ended and done(). */
    private fun pullToRefresh(done: () -> Boolean = { true }) {
        // This is the ongoing fragment's own SwipeRefreshLayout, so only that page refreshes.
        val swipe = home.ongoingFragment!!.requireView().findViewById<SwipeRefreshLayout>(R.id.taskViewSwipeRefreshLayout)
        // Set by hand because the listener is called directly below. If isRefreshing stayed false,
        // the wait would pass at once with the default done().
        swipe.isRefreshing = true
        // The listener is read by reflection from SwipeRefreshLayout's private mListener field,
        // which a swipe gesture would otherwise call.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        LoggedIn.await { done() && !swipe.isRefreshing }
    }

    /** With the org's task_draggable: rows show the drag handle, in Position mode the position box; the new order reaches the server. */
    @Test
    fun tasksAreReorderedByDragAndByTypedPosition() {
        // The organization flag is written only to the local database, and the home reads it when
        // it opens.
        ControllerDb.writeItemOrganization("task_draggable", "true")
        val list = list(3)
        val handle = row(list, shown().indexOf("t2"), R.id.btnDrag)
        // In drag mode, the handle shows and the position box is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(handle.visibility, row(list, shown().indexOf("t2"), R.id.tvp1positionInput).visibility))
        // The ACTION_DOWN on the handle stands for the press. The move itself is driven through
        // the helper's callback below.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // mCallback is ItemTouchHelper's private field holding the callback that performs moves.
        val drag = ReflectionHelpers.getField<ItemTouchHelper.Callback>(home.ongoingFragment!!.mItemTouchHelper, "mCallback")
        // Moving t2 onto t3's place swaps them. From t2, t3, t4, both the database and the list
        // become t3, t2, t4.
        drag.onMove(list, list.findViewHolderForAdapterPosition(shown().indexOf("t2"))!!, list.findViewHolderForAdapterPosition(shown().indexOf(t3))!!)
        assertEquals(listOf(t3, "t2", t4) to listOf(t3, "t2", t4), order())

        shadowOf(activity).clickMenuItem(R.id.menuInputPosition)
        // The RecyclerView is looked up again after the menu switches to Position mode, instead of
        // reusing list.
        val typed = home.ongoingFragment!!.requireView().findViewById<RecyclerView>(R.id.rvListMain)
        val box = row(typed, shown().indexOf(t4), R.id.tvp1positionInput)
        // In Position mode, the box shows and the drag handle is hidden, the reverse of drag mode.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(box.visibility, row(typed, shown().indexOf(t4), R.id.btnDrag).visibility))
        box.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // indexOf + 1 turns the 0-based index into the 1-based position the box takes. With t3,
        // t2, t4 and no t1 shown, that is 1, so t4 moves to the top, giving t4, t3, t2.
        dialog.findViewById<EditText>(R.id.userInputDialog)!!.setText((shown().indexOf(t3) + 1).toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(t4, t3, "t2") to listOf(t4, t3, "t2"), order())

        // Each moved task was queued as a task change: once sent, the order survives a refresh.
        LoggedIn.awaitWithServices { ControllerDb.readTaskQueue().isEmpty() }
        // The refresh replaces the list with the server's tasks, so the same order after it shows
        // that the moves were stored there.
        pullToRefresh()
        assertEquals(listOf(t4, t3, "t2") to listOf(t4, t3, "t2"), order())
    }

    @Test
    fun pullToRefreshCallsTheOrgHookFetchesTodaysTasksAndStartsSync() {
        // The home is opened first, so the new task and the deletion below happen after the first
        // load and only the refresh can pick them up.
        list(3)
        // The organization's data as the login stores it, the pull-refresh hook among it.
        val orgData = office { ApiRequester.getFromEndpoint("org-data?is_public=1", "t", callback = it) }.getJSONObject("org_data").getJSONArray("list")
        // Gson maps the JSON list into PojoDataOrganization objects, which saveOrganizationData
        // keeps for the refresh to use.
        AppTools.saveOrganizationData(Gson().fromJson(orgData.toString(), Array<PojoDataOrganization>::class.java).toList())
        val t5 = assign("flow" to "Delivery", "taskTitle" to "Parcel to Jl. Gatot Subroto 7")
        // t4 is deleted on the server, so after the refresh the list holds t2, t3 and t5 and no
        // longer t4.
        office { ApiRequester.sendPatch("task/$t4", JSONObject().put("isDeleted", true), "task", it) }
        // Clearing the started services first means the check below sees only the services the
        // refresh started.
        shadowOf(app).clearStartedServices()
        // Waiting for t5 to show proves that today's tasks were fetched again.
        pullToRefresh { t5 in shown() }

        assertEquals(listOf("t2", t3, t5), shown().minus("t1"))
        // single() also asserts that the hook was called exactly once for the one pull.
        val hook = backend.received("pull-refresh").single()
        assertEquals(listOf("POST", "driver1", "mobile"), listOf(hook.get("method"), hook.get("username"), hook.get("source")))
        // Drains the shadow's queue of started services into class names. nextStartedService
        // returns null once the queue is empty, which ends the sequence.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), DownloadService::class.java.name in started)
    }

    /** Strict tasks open in order: the last one never, another only with no strict task above it. */
    @Test
    fun strictTasksOpenOnlyInOrder() {
        val list = list(3)
        // All three tasks are flagged strict directly in the local database, and initData makes
        // the fragment read them again.
        for (id in listOf("t2", t3, t4)) ControllerDb.writeTaskToPapers(ControllerDb.readTask(id).toMutableMap().apply { put("isStrict", true) }, id, false)
        home.ongoingFragment!!.initData()
        // Waits until the adapter holds all three strict flags, so the taps below see the new
        // state.
        LoggedIn.await { home.ongoingFragment!!.adapter.items.count { it["isStrict"] == true } == 3 }
        // t4 is the last strict task, and t3 has the strict t2 above it, so neither tap starts an
        // activity.
        row(list, shown().indexOf(t4), R.id.homeRowHorizontal).performClick()
        row(list, shown().indexOf(t3), R.id.homeRowHorizontal).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        // t2 has no strict task above it (t1 was not flagged), so this tap opens the task page.
        row(list, shown().indexOf("t2"), R.id.homeRowHorizontal).performClick()
        LoggedIn.await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A single opened task is remembered as the selected task id.
        assertEquals("t2", PrefsStore.getString("SHARED_SELECTED_TASK_ID", ""))
    }

    /** The page opens with the chosen tasks' merged data (t2's receiver, t3's title), not as a deleted task. */
    @Test
    fun severalTasksOfOneFlowOpenAsOneSession() {
        // t2 gets a user variable on the server before the home opens, so it is part of the
        // fetched data that the session merges.
        office { ApiRequester.sendPatch("task/t2", JSONObject().put("UserVar", JSONObject().put("receiver", "Ani")), "task", it) }
        val list = listWithTemplates()
        // The long press starts selection with t2, and the tap adds t3. t4 is a Pickup and so not
        // of t2's Delivery flow, which is why the count is 2.
        row(list, shown().indexOf("t2"), R.id.homeRowHorizontal).performLongClick()
        row(list, shown().indexOf(t3), R.id.homeRowHorizontal).performClick()
        row(list, shown().indexOf(t4), R.id.homeRowHorizontal).performClick()
        val page = home.ongoingFragment!!.requireView()
        assertEquals("2", page.findViewById<TextView>(R.id.tvSelectedCount).text.toString())
        page.findViewById<View>(R.id.btnSubmit).performClick()

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("Delivery", opened.getStringExtra("EXTRA_TASK_FLOW"))
        assertEquals(listOf("t2", t3), AppGlobals.getSessionData()["listOfTaskId"])
        // Opening several tasks clears the single selected id. The default "-" tells a stored
        // empty value apart from a missing one.
        assertEquals("", PrefsStore.getString("SHARED_SELECTED_TASK_ID", "-"))

        // MainActivity is built from the intent the home started, as the system would start it.
        val session = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val deleted = app.getString(R.string.info_task_already_deleted)
        // No shown dialog carries the deleted-task message.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == deleted })
        assertEquals("Parcel to Jl. Thamrin 3", (session.findComponent("titleText") as TextComponent2).getValue2())
        assertEquals("Ani", session.window.decorView.findViewWithTag<EditText>("receiver").text.toString())
    }

    /** In the org's list view (rows) a long press and a tap on another row of the same flow select both; no task opens. */
    @Test
    fun listViewRowsOfOneFlowAreSelectedByLongPressAndTap() {
        // View mode 2 gives the list-view rows, whose clickable view is viewParentRow rather than
        // homeRowHorizontal.
        PrefsStore.putInt("SHARED_TASK_VIEW_MODE", 2)
        val list = list(3)
        row(list, shown().indexOf("t2"), R.id.viewParentRow).performLongClick()
        row(list, shown().indexOf(t3), R.id.viewParentRow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2", home.ongoingFragment!!.requireView().findViewById<TextView>(R.id.tvSelectedCount).text.toString())
        // nextStartedActivity is null, so the selection taps opened nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The list's fetch sets a fetched task's reminder, downloads its attachment and clears the new-data dot. */
    @Test
    fun listFetchSetsRemindersAndDownloadsAttachments() {
        // AwsS3Util is pointed at a local object store that holds the file named by the task's
        // attachment URL.
        val store = ObjectStore.start(0)
        AwsS3Util.endpoint = store.url()
        AwsS3Util.bucket = "mile"
        AwsS3Util.clearClients()
        store.objects["mile/tasks/t2/label.pdf"] = "%PDF-1.4 label".toByteArray()
        val format = SimpleDateFormat(DateUtils.PATTERN_ZONE, Locale.getDefault())
        // The reminder is one hour (3,600,000 ms) ahead, formatted with PATTERN_ZONE so that parse
        // gives back the same instant for the alarm check.
        val soon = format.format(Date(System.currentTimeMillis() + 3_600_000))
        office { ApiRequester.sendPatch("task/t2", JSONObject()
            .put("taskNotificationTimes", JSONArray().put(JSONObject().put("time", soon).put("message", "Call the receiver")))
            .put("files", JSONArray().put(JSONObject().put("url", "${store.url()}/mile/tasks/t2/label.pdf"))), "task", it) }
        // The new-data dot is set first, so the test can see the fetch clear it.
        PrefsStore.putBoolean("SHARED_NEW_DATA_TASK_DOT_NOTIF", true)
        list(3)

        // Only alarms whose PendingIntent targets TaskNotifAlarmReceiver count, and exactly one
        // must be set, at the reminder's time.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == TaskNotifAlarmReceiver::class.java.name }
        assertEquals(listOf(format.parse(soon)!!.time), alarms.map { it.triggerAtTime })
        assertFalse(PrefsStore.getBoolean("SHARED_NEW_DATA_TASK_DOT_NOTIF", true))
        // The attachment is stored under the task id and the file name joined by an underscore, so
        // t2's label.pdf becomes t2_label.pdf.
        LoggedIn.awaitWithServices { ControllerFile.getDownloadedFile("t2_label.pdf").exists() }
        assertEquals("%PDF-1.4 label", ControllerFile.getDownloadedFile("t2_label.pdf").readText())
        store.stop()
    }

    /** After a login the list's first load ends the after-login state, so RETRIEVE_ITEM posts today's item. */
    @Test
    fun retrieveItemAfterALoginAndTheFirstLoadPostsTodaysItem() {
        // ITEM-1 is closed on the server first, so the item the page retrieves must be another
        // one.
        office { ApiRequester.sendPatch("item/ITEM-1", JSONObject().put("itemStatus", "closed"), "item", it) }
        val list = listWithTemplates(fromLogin = true)
        // Tapping t4 opens its page in MainActivity once the home has loaded after the login.
        row(list, shown().indexOf(t4), R.id.homeRowHorizontal).performClick()
        LoggedIn.await { shadowOf(app).peekNextStartedActivity() != null }
        val page = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        (page.findComponent("retrieve")!!.createView() as ViewGroup).getChildAt(0).performClick()
        LoggedIn.await { (page.findComponent("status") as TextComponent2).getValue2() == "Item ready" }

        assertEquals("Item ready", (page.findComponent("status") as TextComponent2).getValue2())
        val item = ControllerDb.readGlobalItem("itemRefId").toString()
        // The stored item is a new one: it starts with ITEM- but is not the closed ITEM-1.
        assertTrue(item, item.startsWith("ITEM-") && item != "ITEM-1")
        // The item's start time is the start of today as DateUtils formats it.
        assertEquals(DateUtils.startOfDayString(), ControllerDb.readGlobalItem("itemStartTime"))
    }

    @Test
    fun allStopsOpenAsARouteInTheMapsApp() {
        list(3)
        shadowOf(activity).clickMenuItem(R.id.menuGoToMap)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm dialog lists the stops, and t4's title is checked among them.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Pickup at Depot"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val route = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        assertEquals("com.google.android.maps.MapsActivity", route.component!!.className)
        // t3's expected location is the route's destination.
        assertEquals("-6.23,106.83", route.data!!.getQueryParameter("destination"))
        // Waypoints are joined with "|". t1's location is included only while t1 is shown, so
        // outside its window the value is the single remaining stop.
        val waypoints = listOfNotNull("-6.21,106.81".takeIf { "t1" in shown() }, "-6.22,106.82").joinToString("|")
        assertEquals(waypoints, route.data!!.getQueryParameter("waypoints"))
    }

    /**
     * A task made on the Create form shows its title; on return to the home it stays while
     * younger than the org's life span, and once older it is deleted by mobile, on the server too.
     */
    @Test
    fun homeRemovesAnUnusedPhoneMadeTaskOnceOlderThanTheLifeSpan() {
        // The life span is 5000, and the test later sleeps 5500 ms, just past it.
        ControllerDb.writeItemOrganization("life_span_unused_task", "5000")
        // The Create form is shown through Robolectric, and its result intent carries the new
        // task's id.
        val made = shadowOf(createOnPhone("Box to Jl. Thamrin")).resultIntent.getStringExtra("EXTRA_TASK_ID")!!
        // Four rows are awaited: the phone-made task plus the three others.
        val list = list(4)
        assertEquals("Box to Jl. Thamrin", (row(list, shown().indexOf(made), R.id.tvP1Title) as TextView).text.toString())
        // A pause and a resume runs the home's clean-up while the task is still younger than the
        // life span.
        controller.pause().resume()
        Thread.sleep(5500)
        // After the sleep, before any new resume, the task is neither deleted nor queued, so the
        // check runs only when the home resumes.
        assertFalse(deletedByMobile(made) || made in queued())

        controller.pause().resume()
        LoggedIn.await { made in queued() }
        assertTrue(deletedByMobile(made))
        // t2, which was not made on the phone, is not deleted.
        assertFalse(ControllerDb.readTask("t2")["isDeleted"] as Boolean)
        LoggedIn.awaitWithServices { ControllerDb.readTaskQueue().isEmpty() }
        // Once the queue has drained, the server's copy shows the deletion and its history note.
        val server = JSONObject(LoggedIn.send("task/$made", null))
        assertEquals(true to "Deleted by mobile", server.getBoolean("isDeleted") to server.getJSONArray("taskhistory").getJSONObject(0).getString("note"))
    }

    @Test
    fun scannedBarcodeFillsTheSearch() {
        val list = list(3)
        val ongoing = home.ongoingFragment!!
        // The search view's first child is a LinearLayout, and its last child is the scan button.
        val plate = ongoing.searchView!!.getChildAt(0) as LinearLayout
        plate.getChildAt(plate.childCount - 1).performClick()

        // The scan is started for a result with a scan action.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        // The scan result is fed back as if the scanner had returned it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "jl. sudirman"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("jl. sudirman", ongoing.searchView!!.query.toString())
        // The lower-case query leaves exactly one row, whose title differs in case, so the filter
        // ignores case.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Parcel to Jl. Sudirman 5", (row(list, 0, R.id.tvP1Title) as TextView).text.toString())
    }
}
