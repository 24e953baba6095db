/*
 * Shows a searchable, paged list of finished tasks held in memory. Done tasks are read from the
 * local database on an IO thread and merged into taskList by taskId through applyChange. showItems
 * then sorts taskList newest first and copies a window of it into the adapter, and the scroll
 * listener extends that window by 200 rows at a time. taskList and taskIds hold every task, while
 * adapter.items holds only the rows shown, so removals reach the screen only after showItems or
 * reloadData runs again. Swipe-to-refresh pulls from the server and passes the reload to
 * listTaskView.
 */
package app.paket.mile.activity.listtask.view.fragmentpage

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.AppConfig
import app.paket.mile.R
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.api.RequestCallback
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.TaskRepository
import app.paket.mile.tools.ControllerDb
import app.paket.mile.base.BaseFragment
import app.paket.mile.dragdrop.adapter.InfiniteScrollListener
import f.a.a.d.task.action.TaskAction
import app.main.tasklist.TaskListAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

import java.util.ConcurrentModificationException

class FListTaskView : BaseFragment(),CoroutineScope {

    /**
     * This is looked up from the current view on every access, so it is null before onCreateView
     * and after the view is gone.
     */
    val swipeRefreshLayout: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.swipeRefresh)
    var presenter: TaskAction? = null
    var listTaskView: ListTaskView? = null

    private val job = Job()
    /**
     * Coroutines started here run on the main thread under job, so cancelling job in onDestroy
     * also stops an unfinished initData load.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    var endReached = false
    var adapter: TaskListAdapter = TaskListAdapter(ArrayList())
    var taskList:MutableList<MutableMap<String, Any?>> = ArrayList()
    /**
     * Works as a set of known ids, with key and value equal. addOrUpdateItem uses it to choose
     * between adding and updating, and both remove methods keep it in step with taskList.
     */
    val taskIds:MutableMap<String, String> = LinkedHashMap()

    /**
     * Runs at construction, before initAdapter swaps the adapter, which is why initAdapter copies
     * showMore across. An empty preference or a missing key leaves the default.
     */
    init {
        val json = PrefsStore.getString2("SHARED_ORGANIZATION_DATA","")
        if (json.isNotEmpty()) {
            val obj = JSONObject(json)
            if (obj.has("canSeeDetail")) {
                adapter.showMore = obj.getBoolean("canSeeDetail")
            }
        }
    }

    /**
     * Orders tasks by the string form of the completed time, or the end time when that is absent,
     * in descending order. For example, "1700" goes before "1600" because rhs.compareTo(lhs) is
     * positive when o1 is "1600".
     */
    class TaskTimeComparator : Comparator<MutableMap<String,Any?>> {
        override fun compare(o1: MutableMap<String, Any?>, o2: MutableMap<String, Any?>): Int {
            val lhs = (o1["taskCompletedTime"] ?: o1["taskEndTime"]).toString()
            val rhs = (o2["taskCompletedTime"] ?: o2["taskEndTime"]).toString()
            return rhs.compareTo(lhs)
        }
    }

    /**
     * A pull needs a context, a network connection and a listTaskView. In each case where a pull
     * is not possible, the spinner is stopped here, and the no-network case also shows a snackbar.
     */
    private fun refreshTasks(view: View) {
        val context = context
        if (context != null) {
            val appContext = context.applicationContext

            if (AppTools.isNetworkConnected(context)) {
                if (listTaskView == null) {
                    hideRefreshing()
                } else {
                    SyncTools.fetchKeys()
                    TaskRepository.startSync(context)
                    SyncTools.syncPullRefresh(object : RequestCallback {
                        override fun onSuccess2(clazzSimpleName: String, result: String?) {

                        }

                        // Server errors are shown as toasts only in dev builds. appContext is used
                        // so the toast does not need the fragment's own context.
                        override fun onError(result: String?, clazzSimpleName: String) {
                            if (AppConfig.IS_DEV && getContext() != null) {
                                AppTools.showToast(appContext, result!!, Toast.LENGTH_LONG)
                            }
                        }

                        override fun onStart() {

                        }

                        // listTaskView first refetches the data, and the list is rebuilt here only
                        // if no fetch is still running.
                        override fun onFinish() {

                            listTaskView?.fetchTaskData(appContext)

                            // Hanya reload adapter kalau tidak sedang fetch baru
                            if (listTaskView?.fetching != true) {
                                listTaskView?.fetchItemsAndRefresh()
                            }
                        }
                    })
                }
            } else {
                hideRefreshing()
                AppTools.showErrorSnackbar(
                        view,
                        getString(R.string.no_internet_connection)
                )
            }
        } else {
            hideRefreshing()
            DebugLog.logDebug("FListTaskView", "swipeRefresh.setOnRefreshListener", "context tidak ditemukan")
        }
    }

    fun hideRefreshing() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_task_list_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
        setupSearch(menu)
        hideMenuItems(menu)
    }
    /**
     * The map and position actions in the shared menu are hidden on this page.
     */
    fun hideMenuItems(menu: Menu) {
        menu.findItem(R.id.menuGoToMap).isVisible = false
        menu.findItem(R.id.menuInputPosition).isVisible = false
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.list_main_fragment, container, false)
    }

    /**
     * The database read runs on IO, while the merge and display run back on the main thread in the
     * scope's context.
     */
    fun initData() {
        launch {
            val username = PrefsStore.getString2("SHARED_USER_NAME_FIREBASE","")
            val allTaskDonePaper = ArrayList<Map<String,Any?>>()
            withContext(Dispatchers.IO) {
                allTaskDonePaper.addAll(ControllerDb.readTaskListDone(username))
            }
            // Each item goes through "edit", so a task id seen twice updates the existing map
            // instead of adding a second row.
            allTaskDonePaper.forEach { item -> applyChange("edit",item as MutableMap<String, Any?>) }
            listTaskView?.showDoneEmpty(false)
            // With a limit equal to the number of rows read and firstLoad true, the adapter is
            // cleared and refilled with every task read, for example all 80 of 80.
            showItems(0, allTaskDonePaper.size, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onResume() {
        super.onResume()
        adapter?.isNavigating = false
    }

    /**
     * initAdapter must run before the adapter is attached. initData runs after that, so its
     * showItems fills the attached adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val rvListMain = requireView().findViewById<RecyclerView>(R.id.rvListMain)
        rvListMain.layoutManager = layoutManager
        initAdapter()
        rvListMain.adapter = adapter
        initData()
        setupScrollListener(rvListMain, layoutManager)
        setupSwipeRefresh(view)
    }

    /**
     * Builds a new empty adapter and keeps the showMore flag set in init.
     */
    fun initAdapter(){
        try {
            val list = ArrayList<Map<String, Any?>>()
            adapter = TaskListAdapter(list).also { it.showMore = adapter.showMore }
        } catch (e: NullPointerException) {}
    }

    /**
     * With refresh true, the shown rows are replaced. Otherwise the rows are appended, unless the
     * first incoming taskId is already shown and both lists have the same size; in that case the
     * same page is being delivered again, so the list is cleared first to avoid doubling it.
     */
    fun replaceItems(items: List<MutableMap<String,Any?>>, refresh: Boolean) {
        if (refresh) {
            adapter!!.items.clear()
        } else {
            if (items.isNotEmpty()) {
                // Cek apakah item pertama di items sudah ada di adapter
                val existsInAdapter = adapter!!.items.any { item ->
                    item["taskId"].toString() == items[0]["taskId"].toString()
                }
                // Hanya clear jika item duplikat ada DAN jumlah persis sama
                if (existsInAdapter && items.size == adapter!!.items.size) {
                    adapter!!.items.clear()
                }
                // Kalau tidak ada item duplikat, langsung addAll tanpa clear
            }
        }
        try {
            adapter!!.items.addAll(items)
        }catch (e: ConcurrentModificationException){}
        // Every change to the shown rows ends here, which redraws the list and then runs the
        // presenter.
        notifyDataChanged()
    }

    fun sortTasks(tasks: MutableList<MutableMap<String,Any?>>) {
        tasks.sortWith(TaskTimeComparator())
    }

    fun notifyDataChanged() {
        adapter!!.notifyDataSetChanged()
        presenter?.perform()
    }

    /**
     * New ids are appended. For a known id, every map with an equal taskId is emptied and refilled
     * in place, so the adapter rows that share those map objects show the new values after the
     * next notify.
     */
    fun addOrUpdateItem(mapList: MutableMap<String,Any?>){
        DebugLog.logDebug("FListTaskView", "addOrChangeItem","masuk sini")
        val taskId = mapList["taskId"].toString()
        if (!taskIds.containsKey(taskId)) {
            taskList.add(mapList)
            DebugLog.logDebug("FListTaskView", "addOrChangeItem",taskList.size.toString())
            taskIds[taskId] = taskId
        }else{
            taskList.forEach { rawMap ->
                if (mapList["taskId"] == rawMap["taskId"]){
                    rawMap.clear()
                    rawMap.putAll(mapList)
                }

            }
        }
    }

    fun findTaskItem(mapList: Map<String,Any?>): MutableMap<String, Any?>? {
        return taskList.find { item -> item["taskId"] == mapList["taskId"] }
    }

    /**
     * Synchronized with showItems so merging and sorting do not overlap. Types other than "edit"
     * and "order" are ignored.
     */
    @Synchronized
    fun applyChange(type:String, data: Any){
        DebugLog.logDebug("FListTaskView", "orderOrEdit","type: $type")
        if (type == "edit") {
            addOrUpdateItem(data as MutableMap<String, Any?>)
        } else if (type == "order") {
            sortTasks(data as MutableList<MutableMap<String, Any?>>)
        }
    }

    /**
     * Sorts taskList first, so the window is always taken from the newest-first order.
     */
    @Synchronized
    fun showItems(start: Int = 0, limit: Int = 50, firstLoad:Boolean = false) {
        applyChange("order", taskList)
        val size = taskList.size
        var newLimit = limit
        var adapterSize = adapter!!.items.size
        if (adapterSize > size) adapterSize = size
        val newStart = start

        if (newStart < size) {
            // limit -1: ikuti jumlah item di adapter, atau maksimal 200 kalau adapter masih kosong
            newLimit = when {
                newLimit == -1 -> {
                    // For example, a limit of -1 with an empty adapter and 350 tasks gives 200
                    // rows; with 120 rows already shown, it keeps 120.
                    if (adapterSize == 0 && size > adapterSize)  (if (size > 200) 200 else size) else adapterSize
                }
                // For example, start 300 with limit 200 and 350 tasks is cut to 50, giving rows
                // 300 to 349.
                newLimit > size - newStart -> size - newStart
                else -> newLimit
            }
            val sum = newStart + newLimit
            DebugLog.logDebug("FListTaskView","showDataDone","start+newLimit : $sum" )
            // This is a view over taskList. replaceItems copies its references into adapter.items,
            // so the window does not change when taskList changes later.
            val subList = taskList.subList(newStart, sum)
            replaceItems(subList, firstLoad)
            endReached = false
        } else {
            endReached = true
        }
        // An empty store clears the screen and marks the end.
        if (size == 0) {
            replaceItems(ArrayList(), firstLoad)
            endReached = true
        }
    }

    /**
     * For example, with 50 rows shown and 120 tasks, the first 120 are reloaded. With 250 rows
     * shown, the list is reloaded at the size it already shows.
     */
    fun reloadData() {
        if (adapter!!.items.size < 200 && adapter!!.items.size < taskList.size) {
            showItems(0, 200, true)
        } else {
            showItems(0, -1,true)
        }
    }

    /**
     * If several entries share the id, the last one is removed. Only taskList and taskIds change
     * here, not the shown rows.
     */
    fun removeTaskById(key: String) {
        var index = -1
        taskList.forEachIndexed { position,item ->
            if (item["taskId"] == key) index = position
        }
        if (index > -1) {
            taskList.removeAt(index)
            taskIds.remove(key)
        }
    }

    fun removeTaskItem(item: Map<String,Any?>) {
        var index = -1
        taskList.forEachIndexed { position,itemIndex ->
            if (itemIndex["taskId"]  == item["taskId"] ) index = position
        }
        if (index > -1) {
            val id = item["taskId"].toString()
            taskList.removeAt(index)
            taskIds.remove(id)
        }
    }

    /**
     * Typed text filters the adapter on each change. Submit is consumed and does nothing more.
     */
    fun setupSearch(menu: Menu) {
        if (menu.findItem(R.id.menuSearchTask) != null) {
            val searchItem = menu.findItem(R.id.menuSearchTask)
            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            val searchManager = parentActivity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(parentActivity.componentName)
            )
            searchView.queryHint = getString(R.string.search)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    adapter!!.filter(newText)
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }
            })
        }
    }

    fun setupSwipeRefresh(view: View) {
        swipeRefreshLayout!!.setOnRefreshListener { refreshTasks(view) }
    }

    fun setupScrollListener(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        val scrollListener = object : InfiniteScrollListener(layoutManager) {
            // This copies endReached once, when the listener is built, so isLoading keeps
            // returning that value.
            val loading = endReached
            override fun isLoading() = loading
            override fun isLastPage() = false

            override fun onLoadMore(totalItemsCount: Int) {
                // Rows are appended only while no search text is active, so paging does not mix
                // into filtered results.
                if (adapter.query.isEmpty()) {
                    showItems(totalItemsCount, 200)
                }
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
