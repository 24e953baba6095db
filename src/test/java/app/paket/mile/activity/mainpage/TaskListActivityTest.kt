package app.paket.mile.activity.mainpage

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.backend.Backend
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.MainActivity
import app.paket.mile.tools.ControllerDb
import app.paket.mile.activity.listtaskdraganddrop.FListTaskViewDragAndDrop
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.sync.PrefsStore
import app.paket.mile.LoggedIn
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config

/** Home and task list: the home screen after a login against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class TaskListActivityTest {
    private lateinit var backend: Backend

    /** The session as the organization and login screens store it. */
    @Before
    fun logIn() {
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        backend = Backend.start(0)
        LoggedIn.start(backend)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun homeShowsBottomNavigationAndTaskPages() {
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.supportFragmentManager.findFragmentById(R.id.fragmentMain)
        assertTrue(list is ListTaskView)
        val pages = list!!.requireView().findViewById<ViewPager>(R.id.viewPagerTask).adapter!!
        assertEquals(listOf("Ongoing", "Done"), (0 until pages.count).map { pages.getPageTitle(it).toString() })
    }

    /** Splash and login set SHARED_FETCH_TASK_DATA: the home fetches today's tasks into the list. */
    private fun homeWithTodaysTasks(): FListTaskViewDragAndDrop {
        PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val ongoing = (activity.supportFragmentManager.findFragmentById(R.id.fragmentMain) as ListTaskView).ongoingFragment!!
        val list = ongoing.requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        LoggedIn.await { (list.adapter?.itemCount ?: 0) > 0 }
        return ongoing
    }

    @Test
    fun ongoingTasksFromTheBackendAreListedAndSearched() {
        val ongoing = homeWithTodaysTasks()
        val list = ongoing.requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        val listed = list.adapter!!.itemCount
        assertTrue(listed > 0)
        // t2 is open all day; t1's window (08:00-12:00) decides whether it shows now.
        ongoing.searchView!!.setQuery("no such parcel", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter!!.itemCount)
        ongoing.searchView!!.setQuery("", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listed, list.adapter!!.itemCount)
    }

    /**
     * The home's fetch asks for today and gets the whole day, not the present minute: a task
     * of later today that the office already marked done is listed on the Done page. (The ongoing
     * page shows the tasks open now: the app's own store keeps a later one back until it starts.)
     */
    @Test
    fun theHomeFetchesEveryTaskOfTheDay() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val later = format.format(Date(System.currentTimeMillis() + 60_000))
        LoggedIn.send("task", JSONObject().put("flow", "Delivery").put("taskTitle", "Parcel to Jl. Thamrin 3").put("taskStatus", "done")
            .put("taskStartTime", later).put("taskEndTime", later.substring(0, 10) + " 23:59:59"))
        val done = (homeWithTodaysTasks().parentFragment as ListTaskView).doneFragment!!
        LoggedIn.await { done.adapter.itemCount > 0 }
        assertEquals(listOf("Parcel to Jl. Thamrin 3"), done.adapter.items.map { it["taskTitle"] })
    }

    /** The seed org lets its drivers see a task's detail: each row of the ongoing list shows its More button. */
    @Test
    fun ongoingRowsShowTheirMoreButton() {
        val list = homeWithTodaysTasks().requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnMore).visibility)
    }

    @Test
    fun openingATaskStartsItsFlowInMainActivity() {
        val ongoing = homeWithTodaysTasks()
        val task = ControllerDb.readOngoingTasks().first { it["taskId"] == "t2" } as MutableMap<String, Any?>
        ongoing.goToTask(ongoing.requireContext(), task, false)
        LoggedIn.await { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }

        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("t2", PrefsStore.getString("SHARED_SELECTED_TASK_ID", ""))
    }
}
