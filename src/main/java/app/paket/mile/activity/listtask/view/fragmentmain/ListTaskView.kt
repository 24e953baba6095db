package app.paket.mile.activity.listtask.view.fragmentmain

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.api.RequestCallback
import app.main.tasklist.TaskFragmentPagerAdapter
import app.map.task.TaskMapManager
import app.paket.mile.R
import app.paket.mile.activity.listtask.view.fragmentpage.FListTaskView
import app.paket.mile.activity.listtaskdraganddrop.FListTaskViewDragAndDrop
import app.paket.mile.pojo.PojoFragmentTitle
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.paket.mile.tools.NotifTools
import app.paket.mile.tools.SaveTools
import app.paket.mile.tools.TaskStatus
import app.sync.AppTools
import app.sync.PrefsStore
import app.sync.SessionManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.tabs.TabLayout

/**
 * The task-list tab: a pager with the ongoing (drag-and-drop) and done pages. It fetches the day's
 * tasks into the database for both pages and shows their loading and empty states.
 */
class ListTaskView : Fragment() {
    companion object {
        /** The logged-in user, as the session holds it. */
        val currentLogin: PojoLogin? get() = SessionManager.login
    }

    /** True while a task fetch is running. */
    var fetching = false
    var ongoingFragment: FListTaskViewDragAndDrop? = null
    var doneFragment: FListTaskView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pages restored by the pager after a re-creation get their container back here too.
        childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            when (fragment) {
                is FListTaskViewDragAndDrop -> { fragment.listTaskView = this; ongoingFragment = fragment }
                is FListTaskView -> { fragment.listTaskView = this; doneFragment = fragment }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_list_task, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pagerAdapter = TaskFragmentPagerAdapter(childFragmentManager)
        pagerAdapter.pages.add(PojoFragmentTitle(getString(R.string.label_tab_ongoing), FListTaskViewDragAndDrop().apply { arguments = this@ListTaskView.arguments }))
        pagerAdapter.pages.add(PojoFragmentTitle(getString(R.string.label_tab_done), FListTaskView()))
        val pager = view.findViewById<ViewPager>(R.id.viewPagerTask)
        pager.adapter = pagerAdapter
        view.findViewById<TabLayout>(R.id.tabLayoutTask).setupWithViewPager(pager)

        // Set by the splash, the login and notifications: the day's tasks are fetched once.
        if (PrefsStore.getBoolean("SHARED_FETCH_TASK_DATA", false) && AppTools.isNetworkConnected(view.context)) {
            PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", false)
            fetchTaskData(view.context)
        }
    }

    /** Fetches the day's tasks and stores them (their reminders and attachments with them), then ends a pull to refresh and reloads both pages. */
    fun fetchTaskData(context: Context) {
        fetching = true
        showLoading(true)
        SaveTools.fetchTasks(context, object : RequestCallback {
            override fun onSuccess2(clazzSimpleName: String, result: String?) {
                @Suppress("UNCHECKED_CAST")
                val data = try {
                    ObjectMapper().readValue(result ?: "{}", Map::class.java)["data"] as? ArrayList<MutableMap<String, Any?>>
                } catch (e: Exception) {
                    null
                }
                if (!data.isNullOrEmpty()) {
                    TaskMapManager().updateTasks(data)
                    // As the map's fetch does: reminders, the new-data dot, the ongoing tasks' attachments.
                    NotifTools.updateAllTaskNotifs(context)
                    NotifTools.sendRedDotBroadcast(context, false)
                    @Suppress("UNCHECKED_CAST")
                    data.filter { it["taskStatus"] == TaskStatus.ONGOING.value }.forEach { ControllerFile.handleTaskFiles(context, it as Map<String, Any>) }
                }
                // The first load after a login is done.
                PrefsStore.putBoolean("SHARED_LOAD_AFTER_LOGIN", false)
            }

            override fun onError(result: String?, clazzSimpleName: String) {
                AppTools.showToast(context, result ?: context.getString(R.string.no_internet_connection))
            }

            override fun onStart() {}

            override fun onFinish() {
                fetching = false
                showLoading(false)
                ongoingFragment?.stopRefreshing()
                doneFragment?.hideRefreshing()
                fetchItemsAndRefresh()
            }
        })
    }

    /** Reloads both pages from the database and shows which of them is empty. */
    fun fetchItemsAndRefresh() {
        // Tasks that left the day's ongoing list leave the page before it is reloaded.
        val ongoing = ControllerDb.readOngoingTasks().filter { it["isDeleted"] == false }.map { it["taskId"] }
        ongoingFragment?.run { taskList.filter { it["taskId"] !in ongoing }.forEach { removeTaskFromList(it) } }
        ongoingFragment?.takeIf { it.isAdded }?.initData()
        doneFragment?.takeIf { it.isAdded }?.initData()
        showOngoingEmpty(ControllerDb.countTasksByStatus(TaskStatus.ONGOING) == 0)
        showDoneEmpty(ControllerDb.countTasksByStatus(TaskStatus.DONE) == 0)
    }

    fun showLoading(show: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progressTaskList)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showOngoingEmpty(show: Boolean) {
        view?.findViewById<TextView>(R.id.tvOngoingEmpty)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showDoneEmpty(show: Boolean) {
        view?.findViewById<TextView>(R.id.tvDoneEmpty)?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
