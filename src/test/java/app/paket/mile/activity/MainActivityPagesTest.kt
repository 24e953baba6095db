/*
 * Runs MainActivity against a Backend started before each test and stopped after it. Setup gives
 * the active network internet capability, logs in through LoggedIn and fetches the app-view data
 * with SyncTools. It then waits until the login holds a template, and stores and selects seed task
 * t1. The open helper builds a page and marks sub-pages as started for a result by MainActivity.
 * Results move between pages only when a test passes them on with receiveResult. openFromList
 * instead reaches a task page through the home list, as a user's tap would.
 */
package app.paket.mile.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.more.view.MoreMenuView
import app.paket.mile.tools.ControllerDb
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.PrefsStore
import app.sync.SessionManager
import app.sync.SyncTools
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.task.list.TaskMapFragment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.ui.component.TextComponent2
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Moving between the seed's Pickup pages ("start" opens sub-page "items", which opens "summary", whose button unwinds
 * to "start"), the More tab opening a flow as a module, and the open task closed or refreshed when it changes
 * elsewhere. The session and the app-view template come from the backend stand-in as the login and SyncTools fetch them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class MainActivityPagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    private lateinit var token: String

    @Before
    fun logInAndStoreTask() {
        // Gives the active network the internet capability, so the app's connectivity checks find
        // it online.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        backend = Backend.start(0)
        // The token is kept for the direct backend call in the deletion test.
        token = LoggedIn.start(backend).token!!
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "{}")
        // Runs on a fresh activity that was never started. The wait below lasts until the fetched
        // template is in the session's login.
        SyncTools.fetchAppviewData(Robolectric.buildActivity(AppCompatActivity::class.java).get(), null, null)
        LoggedIn.await { SessionManager.getLogin()?.task != null }
        val seed = JSONObject(File("stubs/app/backend/seed.json").readText())
        // Task t1 is stored and selected. The download queue and the task data cache are then
        // cleared, so nothing queued during login carries into the test.
        ControllerDb.writeTaskToPapers(AppTools.jsonToMap(seed.getJSONArray("tasks").getJSONObject(0).toString()).toMutableMap(), "t1")
        PrefsStore.putString("SHARED_SELECTED_TASK_ID", "t1")
        AppGlobals.getDownloadQueue().clear()
        AppGlobals.taskDataById.clear()
    }

    @After
    fun stopBackend() = backend.stop()

    /** A sub-page is started for result by this app's MainActivity. */
    private fun open(intent: Intent, subPage: Boolean = true): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Sets the calling activity so that getCallingActivity returns MainActivity's component,
        // as when one page starts another for a result. Top-level pages skip this.
        if (subPage) shadowOf(controller.get()).setCallingActivity(ComponentName(app, MainActivity::class.java))
        return controller.setup().get()
    }

    /**
     * Clicks the first child of the component's view, the child that takes the click.
     */
    private fun click(page: MainActivity, name: String) =
        (page.findComponent(name)!!.createView() as ViewGroup).getChildAt(0).performClick()

    /** The home's ongoing list as after a login (today's tasks fetched): the page that the row of [taskId] opens. */
    private fun openFromList(taskId: String): MainActivity {
        // Turns automatic time on and sets SHARED_FETCH_TASK_DATA before the home is built, as
        // after a login.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
        val home = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val ongoing = (home.supportFragmentManager.findFragmentById(R.id.fragmentMain) as ListTaskView).ongoingFragment!!
        // Waits until the ongoing adapter holds the task. It then idles the looper so pending
        // updates reach the RecyclerView.
        LoggedIn.await { ongoing.adapter.items.any { it["taskId"] == taskId } }
        shadowOf(Looper.getMainLooper()).idle()
        val list = ongoing.requireView().findViewById<RecyclerView>(R.id.rvListMain)
        // Measuring and laying out at 480 by 4000 pixels binds enough rows for the task's row to
        // have a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // The row's position is the task's index in the adapter items, and its homeRowHorizontal
        // view takes the tap.
        list.findViewHolderForAdapterPosition(ongoing.adapter.items.indexOfFirst { it["taskId"] == taskId })!!.itemView
            .findViewById<View>(R.id.homeRowHorizontal).performClick()
        // The task page is started through the application, so its intent is taken from there and
        // opened as a top-level page.
        LoggedIn.await { shadowOf(app).peekNextStartedActivity() != null }
        return open(shadowOf(app).nextStartedActivity, subPage = false)
    }

    @Test
    fun subPageResultRunsTheOpenersCallback() {
        val start = open(Intent(app, MainActivity::class.java).putExtra("EXTRA_TASK_FLOW", "Pickup"), subPage = false)
        click(start, "openItems")
        val request = shadowOf(start).nextStartedActivityForResult
        // Opening "items" asks for a result with request code 2 and names the page in
        // EXTRA_PAGE_ID.
        assertEquals(2, request.requestCode)
        assertEquals("items", request.intent.getStringExtra("EXTRA_PAGE_ID"))

        // Back on "items" runs its NAVIGATE back action: the result goes to "start", whose OPEN_ACTIVITY callBack runs.
        val items = open(Intent(request.intent))
        assertNotNull(items.findComponent("itemsTitle"))
        items.onBackPressed()
        assertTrue(items.isFinishing)
        shadowOf(start).receiveResult(request.intent, shadowOf(items).resultCode, shadowOf(items).resultIntent)
        assertEquals("Items checked", (start.findComponent("status") as TextComponent2).getValue2())
    }

    /** "Back to start" on the third page (SET_PROPERTY EXTRA_PAGE_ID) closes it and each page above "start". */
    @Test
    fun backToStartOnTheThirdPageUnwindsToTheFirst() {
        // Creates a Pickup task on the backend through LoggedIn.send and takes its taskId from the
        // JSON answer, so the home list can show it.
        val pickup = JSONObject(LoggedIn.send("task", JSONObject().put("flow", "Pickup").put("taskTitle", "Pickup at Depot"))).getString("taskId")
        val start = openFromList(pickup)
        click(start, "openItems")
        val toItems = shadowOf(start).nextStartedActivityForResult
        val items = open(Intent(toItems.intent))
        click(items, "openSummary")
        val toSummary = shadowOf(items).nextStartedActivityForResult
        val summary = open(Intent(toSummary.intent))

        // Every page between "summary" and "start" must finish once it receives the result, and
        // "start" must not.
        click(summary, "backToStart")
        assertTrue(summary.isFinishing)
        // Android hands each closed page's result to the page under it.
        shadowOf(items).receiveResult(toSummary.intent, shadowOf(summary).resultCode, shadowOf(summary).resultIntent)
        assertTrue(items.isFinishing)
        shadowOf(start).receiveResult(toItems.intent, shadowOf(items).resultCode, shadowOf(items).resultIntent)
        assertFalse(start.isFinishing)
        assertNotNull(start.findComponent("openItems"))
    }

    /** A module row opened after a task ran on the list opens its flow without that task. */
    @Test
    fun moreModuleRowOpenedAfterATaskShowsNoTaskData() {
        // Opens task t2 from the list and closes it with a back press, so a task has run before
        // the module opens.
        val task = openFromList("t2")
        assertEquals("Parcel to Jl. Sudirman 5", (task.findComponent("titleText") as TextComponent2).getValue2())
        task.onBackPressed()
        assertTrue(task.isFinishing)

        LoggedIn.withOrgData()
        // The More menu fragment is hosted in a plain AppCompatActivity and committed at once, so
        // its rows exist right away.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MoreMenuView()).commitNow()
        val rows = host.findViewById<RecyclerView>(R.id.rvMoreMenu)
        // Measured with unspecified size and laid out at 480 by 800, so the first row is bound.
        rows.measure(0, 0); rows.layout(0, 0, 480, 800)
        val row = rows.getChildAt(0)
        assertEquals("New delivery", row.findViewById<TextView>(ViewIds.MENU_TV_TITLE).text.toString())
        row.performClick()

        // The module page must open without an alert, with a "-" title and an empty receiver
        // field, so nothing of the task run before reaches it.
        val module = open(shadowOf(host).nextStartedActivity, subPage = false)
        assertFalse(ShadowDialog.getShownDialogs().any { it is AlertDialog })
        assertEquals("-", (module.findComponent("titleText") as TextComponent2).getValue2())
        assertEquals("", module.window.decorView.findViewWithTag<EditText>("receiver").text.toString())
    }

    /**
     * The message of the latest shown AlertDialog. It is null when no alert is shown or the alert
     * has no message view.
     */
    private fun shownMessage() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun taskDeletedOnTheServerClosesTheOpenPageAndReturnsToTheList() {
        // A plain activity is the context that openOngoingTask runs from.
        val list = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = open(Intent(app, MainActivity::class.java).putExtra("EXTRA_TASK_FLOW", "Delivery"), subPage = false)
        // Another device deletes t1; the list's check of the server copy finds it.
        OkHttpClient().newCall(Request.Builder().url(backend.url() + "v2/task/t1").header("Authorization", "Bearer $token")
            .patch("""{"isDeleted": true}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        TaskMapFragment().openOngoingTask(list, ControllerDb.readTask("t1"), false)
        LoggedIn.await { shownMessage() != null }

        // The alert must show the deleted-task string, and the local t1 must already be gone
        // before the alert is confirmed.
        assertEquals(app.getString(R.string.info_task_already_deleted), shownMessage())
        assertTrue(ControllerDb.readTask("t1").isEmpty())
        // Confirming the alert must lead the open page to start TaskListActivity.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every activity the page started, until the queue returns null, and collects their
        // class names.
        val opened = generateSequence { shadowOf(page).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(opened.contains(TaskListActivity::class.java.name))
    }

    @Test
    fun taskChangesAreShownOnReturnAndATaskGoneOnOpenOrAnUnknownCloseShowItsMessage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("EXTRA_TASK_FLOW", "Delivery")).setup()
        // The task is rewritten while the page is paused, so resuming must re-read it and show the
        // new title.
        controller.pause()
        ControllerDb.writeTaskToPapers(ControllerDb.readTask("t1").toMutableMap().apply { put("taskTitle", "Parcel moved") }, "t1")
        controller.resume()
        assertEquals("Parcel moved", (controller.get().findComponent("titleText") as TextComponent2).getValue2())

        // A broadcast without a reason counts as a change.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("INTENT_RECEIVER_TASK_DATA_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.info_task_data_has_changed), shownMessage())

        // Once t1 is marked deleted locally, opening the same flow shows the deleted-task message
        // and removes t1 from storage.
        ControllerDb.writeTaskToPapers(ControllerDb.readTask("t1").toMutableMap().apply { put("isDeleted", true) }, "t1")
        open(Intent(app, MainActivity::class.java).putExtra("EXTRA_TASK_FLOW", "Delivery"), subPage = false)
        assertEquals(app.getString(R.string.info_task_already_deleted), shownMessage())
        assertTrue(ControllerDb.readTask("t1").isEmpty())
    }
}
