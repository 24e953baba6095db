/*
 * Shows the driver's ongoing tasks in a draggable RecyclerView and opens one task, or a merged
 * group of tasks, in MainActivity. Tasks are read from ControllerDb on the IO dispatcher and
 * merged into taskList, using selectedTaskIds to tell new ids from known ones. taskList is sorted
 * by taskOrder and then by start time. Prefixes of it are copied into adapter.items, and these
 * share the same map objects, so editing a map updates the visible row too. Opening a task goes
 * through goToTask or onSubmitClick into openTaskDetail, which fills the AppGlobals queues that
 * the detail screen reads. isOpening and multiTaskMode are reset in onResume after each return.
 */
package app.paket.mile.activity.listtaskdraganddrop

import android.app.NotificationManager
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.TaskForceCloseMessage
import app.AppConfig
import app.paket.mile.ViewIds
import app.api.RequestCallback
import app.paket.mile.base.AppFlags
import app.paket.mile.base.BaseFragment
import app.paket.mile.dragdrop.adapter.DragListListener
import app.paket.mile.dragdrop.adapter.InfiniteScrollListener
import core.app.base.ui.dragdrop.ItemDragCallback
import app.paket.mile.dragdrop.adapter.MyListAdapterDragAndDrop
import app.paket.mile.dragdrop.adapter.TaskListListener
import app.paket.mile.dragdrop.adapter.TaskNavigator
import f.a.a.d.task.action.TaskAction
import app.sync.AppGlobals
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.TaskRepository
import app.sync.AppTools

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.zxing.integration.android.IntentIntegrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.text.ParseException
import java.util.ConcurrentModificationException
import java.util.Date

import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own coroutine scope and as the listener for the adapter's drag, selection and
 * navigation callbacks, which is why `this` is passed several times to each adapter it builds.
 */
class FListTaskViewDragAndDrop : BaseFragment() , DragListListener, TaskListListener, TaskNavigator, CoroutineScope {
    /**
     * A SupervisorJob stops one failed coroutine from cancelling the other coroutines started
     * here. Its cancellation in onDestroy ends every launch made from this fragment.
     */
    private val scopeJob = SupervisorJob()
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + scopeJob
    lateinit var mItemTouchHelper: ItemTouchHelper
    /**
     * Flipped by the position menu item and passed to the adapter as its mode argument each time
     * toggleInputPosition rebuilds the adapter.
     */
    private var inputPositionMode: Boolean = false
    /**
     * The instance is swapped by resetAdapter, so code holding an old reference, such as an
     * earlier ItemDragCallback, stops matching the RecyclerView after a swap.
     */
    var adapter = MyListAdapterDragAndDrop(ArrayList(), this, this, this, false, this)
        private set
    /**
     * Holds every task known to the fragment. adapter.items shows only a prefix of it, at most 200
     * rows per load step.
     */
    val taskList = ArrayList<MutableMap<String, Any?>>()
    /**
     * Used as a set of the task ids already in taskList, with each key mapped to itself.
     * addOrChangeItem checks it to choose between appending and updating in place, and both remove
     * methods delete from it.
     */
    val selectedTaskIds = LinkedHashMap<String, String>()
    private var multiTaskMode = false
    /**
     * Blocks a second open while one is in progress. Every early exit in goToTask and
     * openTaskDetail sets it back to false, and so does onResume.
     */
    var isOpening = false
    /**
     * When set, its perform() runs after every full adapter refresh in notifyListChanged.
     */
    var callback: TaskAction? = null
    /**
     * goToMap reads this flag. While it is false, the user must confirm before opening a map that
     * may not include every task.
     */
    var fullyLoaded = false
    /**
     * Stays null when the shared organization data is empty or has no canSeeDetail key. In that
     * case each adapter keeps the drag mode it was built with.
     */
    private var organizationDragMode: Boolean? = null

    init {
        try {
            // The pref holds organization JSON. The default empty string skips parsing, and
            // canSeeDetail is read with getBoolean, which throws if the value cannot be read as a
            // boolean.
            val shared_organization = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
            if(shared_organization.isNotEmpty()){
                val organizationObj = JSONObject(shared_organization)
                if(organizationObj.has("canSeeDetail")){
                    val mode = organizationObj.getBoolean("canSeeDetail")
                    organizationDragMode = mode
                    adapter.setDragMode(mode)
                }
            }
        }catch (e:Exception){
            throw e
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's options menu callbacks are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu
        inflater.inflate(R.menu.menu_task_list_main, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // setupSearchView runs first so the SearchView exists. setupSearchMenu then decides
        // whether the position item can be shown at all.
        setupSearchView(menu)
        setupSearchMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Only the map and position items are consumed here. Every other id falls through to the
        // base handling.
        when (item.itemId) {
            R.id.menuGoToMap -> {
                goToMap()
                return true
            }

            R.id.menuInputPosition -> {
                toggleInputPosition()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.list_main_fragment_drag_and_drop, container, false)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops initData and removeUnusedTaskInLocal from touching views or the
        // database after the fragment is gone.
        scopeJob.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from MainActivity starts in single-task mode with an empty file-name list
        // and session map. checkOpenTask may then open a newly created task straight away.
        multiTaskMode = false
        isOpening = false
        AppGlobals.fileNames.clear()
        AppGlobals.sessionData.clear()
        checkOpenTask()
        removeUnusedTaskInLocal()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fresh adapter is built before it is attached, so the RecyclerView and the
        // ItemTouchHelper both refer to the same instance, with the organization drag mode already
        // applied.
        resetAdapter()

        val linearLayoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        recyclerView.layoutManager = linearLayoutManager

        // The drag callback is bound to the adapter that exists now. toggleInputPosition has to
        // build a new helper whenever the adapter is replaced.
        val callback = ItemDragCallback(adapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(recyclerView)

        recyclerView.adapter = adapter
        // initData only schedules its coroutine on Main, so its body runs after this method
        // returns. The scroll listener created below therefore captures allLoaded before that
        // first load.
        initData()

        val rv_list = requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        setupScrollListener(rv_list, linearLayoutManager)
        setupSwipeRefresh(view)
    }

    /**
     * Reads all ongoing tasks off the main thread, then merges back on Main only those whose
     * isDeleted is exactly false. The limit passed to loadTasks is the count read, which loadTasks
     * clamps. For example, if 5 tasks are read and 2 are deleted, taskList gains 3 and the limit
     * of 5 is cut to 3.
     */
    fun initData() {
        launch {
            val allTaskOngoingPaper = ArrayList<MutableMap<String, Any?>>()
            withContext(Dispatchers.IO) {
                allTaskOngoingPaper.addAll(ControllerDb.readOngoingTasks() as List<MutableMap<String, Any?>>)
            }
            for (task in allTaskOngoingPaper) {
                if (task.containsKey("isDeleted") && task["isDeleted"] == false) {
                    dispatchTaskUpdate("edit", task)
                }
            }
            // Loads every read task at once in place of the rows shown, so `fullyLoaded` holds only
            // when at least one task exists.
            listTaskView?.showLoading(false)
            loadTasks(0, allTaskOngoingPaper.size, true)
            if (allTaskOngoingPaper.size > 0) {
                listTaskView?.showOngoingEmpty(false)
                fullyLoaded = true
            }
        }
    }

    /**
     * Each stored ongoing task is handed to TaskRepository.removeUnusedTask with a lifespan read
     * from the organization setting. A missing or non-numeric setting falls back to 90000. Context
     * is checked for each task, so a detach in mid-loop skips the remaining tasks.
     */
    private fun removeUnusedTaskInLocal() {
        launch {
            withContext(Dispatchers.IO) {
                val tasks = ControllerDb.readOngoingTasks() as List<MutableMap<String, Any?>>
                val lifeSpan = ControllerDb.readItemOrganization("life_span_unused_task").toString().toLongOrNull() ?: 90000L
                for (task in tasks) {
                    this@FListTaskViewDragAndDrop.context?.let {
                        TaskRepository.removeUnusedTask(it, task, lifeSpan)
                    }
                }
            }
        }
    }

    /**
     * The defaults give an empty, non-position adapter. toggleInputPosition passes adapter.items
     * so the visible rows survive the swap. The organization drag mode is applied again because
     * every new adapter starts with its own default.
     */
    private fun resetAdapter(mode:Boolean = false,data:MutableList<MutableMap<String, Any?>> = ArrayList<MutableMap<String, Any?>>()){
        try{
            adapter = MyListAdapterDragAndDrop(
                data,
                this,
                this,
                this,
                mode,
                this
            )
        }catch (e:NullPointerException){
        }
        organizationDragMode?.let { adapter.setDragMode(it) }
    }

    /**
     * Starts the barcode scanner from this fragment, so the result is delivered to
     * onActivityResult below.
     */
    private fun onScanClick(view: View) {
        IntentIntegrator.forSupportFragment(this).initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for requests that did not come from the scanner. Null
        // contents means the scan was cancelled.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (result != null) {
            if (result.contents == null) {
                DebugLog.logDebugContext(this.parentActivity, "Cancelled", Toast.LENGTH_LONG)
            } else {
                DebugLog.logDebugContext(
                    this.parentActivity, "Scanned: " + result.contents, Toast.LENGTH_LONG
                )

                // Putting the scanned text into the SearchView fires the text-change listener from
                // setupSearchView, so the list is filtered by the code without submitting it.
                searchView?.setQuery(result.contents, false)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * The spinner stops at once when there is no context, no network or no listTaskView. Otherwise
     * keys are fetched, a sync is started and a pull refresh is requested. When that request
     * finishes, the embedded ListTaskView refetches its data and refreshes its items if it is not
     * already fetching.
     */
    private fun onSwipeRefreshAction(view: View) {

        val context = this.context

        if (context != null) {

            if (AppTools.isNetworkConnected(context)) {
                if (listTaskView == null) {
                    stopRefreshing()
                    return
                }
                SyncTools.fetchKeys()

                TaskRepository.startSync(context)

                SyncTools.syncPullRefresh(object : RequestCallback {
                    override fun onStart() {
                    }

                    override fun onSuccess2(clazz: String, responseString: String?) {

                    }

                    // Errors are shown as toasts only in dev builds, so in other builds a failed
                    // pull is silent here.
                    override fun onError(responseString: String?, clazz: String) {
                        if (AppConfig.IS_DEV && this@FListTaskViewDragAndDrop.context != null) {
                            AppTools.showToast(
                                this@FListTaskViewDragAndDrop.context!!, responseString!!, Toast.LENGTH_LONG
                            )
                        }
                    }

                    override fun onFinish() {
                        try {
                            // When the fragment has no context, the activity's application context
                            // is used. If the activity is also gone, activity!! throws and the
                            // catch below turns onFinish into a no-op.
                            listTaskView?.fetchTaskData(this@FListTaskViewDragAndDrop.context ?: activity!!.applicationContext)
                            if (listTaskView?.fetching == false) {
                                listTaskView?.fetchItemsAndRefresh()
                            }
                        } catch (e: Exception) {
                        }
                    }
                })
            } else {
                stopRefreshing()
                AppTools.showErrorSnackbar(
                    view, this@FListTaskViewDragAndDrop.getString(R.string.no_internet_connection)
                )
            }
        } else {
            stopRefreshing()
            DebugLog.logDebug("FListTaskViewDragAndDrop", "swipeRefresh.setOnRefreshListener", "context tidak ditemukan")
        }
    }

    /**
     * Stays null until something assigns it. Every use is null-safe, and the swipe refresh path
     * stops early when it is null.
     */
    var listTaskView: ListTaskView? = null
    var searchView: SearchView? = null
    /**
     * Adds a QR scan button to the toolbar SearchView and wires the searchable config. Each query
     * change is forwarded to the adapter filter, and the map item is hidden while the query is
     * non-empty. Submitting a query is consumed and does nothing further.
     */
    fun setupSearchView(menu: Menu) {
        val searchItem = menu.findItem(R.id.menuSearchTask)
        val mapItem = menu.findItem(R.id.menuGoToMap)

        if (searchItem != null) {
            searchView =
                MenuItemCompat.getActionView(menu.findItem(R.id.menuSearchTask)) as SearchView

            // Get the SearchView and set the searchable configuration
            val searchManager =
                parentActivity.getSystemService(Context.SEARCH_SERVICE) as SearchManager

            // Tambahkan tombol scan QR ke SearchView
            val qrButton = ImageButton(parentActivity)
            qrButton.setImageResource(R.drawable.ic_scan_barcode)
            qrButton.setBackgroundColor(Color.TRANSPARENT)
            qrButton.setOnClickListener {
                onScanClick(it)
            }

            // Tambahkan tombol QR scanner ke SearchView
            val searchPlate = searchView?.getChildAt(0) as LinearLayout
            searchPlate.addView(qrButton)

            searchView?.setSearchableInfo(
                searchManager.getSearchableInfo(
                    parentActivity.componentName
                )
            )
            searchView?.queryHint = getString(R.string.search)
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }
                override fun onQueryTextChange(newText: String): Boolean {
                    mapItem.isVisible = (newText.isEmpty())
                    adapter.setSearchQuery(newText)
                    return true
                }
            })
        }
    }

    /**
     * Reordering counts as enabled only when the task_draggable setting prints as "true" in any
     * case. The position item is then hidden while search is expanded, so filtering and reordering
     * are never both active. In every other case it stays hidden.
     */
    private fun setupSearchMenu(menu:Menu){
        val isEnableReorder  =  ControllerDb.readItemOrganization("task_draggable")
        val menuPosition = menu.findItem(R.id.menuInputPosition)
        if(isEnableReorder != null && isEnableReorder.toString().equals("true", ignoreCase = true)) {
            val menuSearch = menu.findItem(R.id.menuSearchTask)
            val onActionExpandListener = object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    menuPosition.setVisible(true)
                    return true
                }
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    menuPosition.setVisible(false)
                    return true
                }
            }
            menuSearch?.setOnActionExpandListener(onActionExpandListener)
        }else{
            menuPosition.setVisible(false)
        }
    }

    /**
     * The view passed in is kept for onSwipeRefreshAction, which uses it as the anchor for the
     * no-network snackbar.
     */
    fun setupSwipeRefresh(view:View){
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            onSwipeRefreshAction(view)
        }
    }

    /**
     * Removes the selection flags from every item that has isSelected. The selection bar, info,
     * submit button and label are hidden only when at least one item had that flag. Reattaching
     * the adapter and a full notify redraw the rows, and pull to refresh is enabled again.
     */
    public fun clearSelection(listItems:List<MutableMap<String, Any?>>){
        for( i in 0..listItems.size-1){
            if(!listItems[i].containsKey("isSelected")) continue
            listItems[i].remove("isSelected")
            listItems[i].remove("isSelectable")
            this@FListTaskViewDragAndDrop.requireView()
                .findViewById<LinearLayout>(ViewIds.layoutSelectionBar).visibility =
                LinearLayout.GONE
            this@FListTaskViewDragAndDrop.requireView()
                .findViewById<LinearLayout>(ViewIds.layoutSelectionInfo).visibility =
                LinearLayout.GONE
            this@FListTaskViewDragAndDrop.requireView().findViewById<Button>(ViewIds.btnSubmit).visibility =
                Button.GONE
            this@FListTaskViewDragAndDrop.requireView().findViewById<TextView>(ViewIds.tvSelectedLabel).visibility =
                TextView.GONE
        }
        requireView().findViewById<RecyclerView>(ViewIds.rvListMain).adapter = adapter
        adapter.notifyDataSetChanged()
        setRefreshEnabled(true)
    }
    /**
     * Called by the adapter whenever the selection changes. The selection UI is shown and the
     * count is written. A count of 0 clears everything, and any other count disables pull to
     * refresh so the list is not reloaded while a selection exists.
     */
    override fun onSelectionChanged(
        total_items: Int, showRefreshTask: Boolean,listItems: List<MutableMap<String, Any?>>
    ) {
        this@FListTaskViewDragAndDrop.requireView()
            .findViewById<LinearLayout>(ViewIds.layoutSelectionBar).visibility =
            LinearLayout.VISIBLE
        this@FListTaskViewDragAndDrop.requireView()
            .findViewById<LinearLayout>(ViewIds.layoutSelectionInfo).visibility =
            LinearLayout.VISIBLE
        this@FListTaskViewDragAndDrop.requireView().findViewById<Button>(ViewIds.btnSubmit).visibility =
            Button.VISIBLE
        this@FListTaskViewDragAndDrop.requireView().findViewById<TextView>(ViewIds.tvSelectedLabel).visibility =
            TextView.VISIBLE

        this@FListTaskViewDragAndDrop.requireView().findViewById<TextView>(ViewIds.tvSelectedCount).text =
            total_items.toString()

        if (this@FListTaskViewDragAndDrop.requireView().findViewById<TextView>(ViewIds.tvSelectedCount).text == "0") {
            clearSelection(listItems)
        } else {
            setRefreshEnabled(false)
        }
        // The submit listener is replaced on every change, so a tap always sees the latest total
        // and item list.
        this@FListTaskViewDragAndDrop.requireView().findViewById<Button>(ViewIds.btnSubmit)
            .setOnClickListener { view ->
                onSubmitClick(total_items,listItems, view)
            }
    }

    /**
     * Each selected task is read again from the database, and every one must have a non-null flow.
     * The first task without one clears the selection and the download queue, shows a toast and
     * stops. When all pass, the session map is built according to the shared organization name,
     * and multiTaskMode makes openTaskDetail follow the multi-task path.
     */
    private fun onSubmitClick(total_items: Int,listItems:List<MutableMap<String, Any?>>, view: View) {
        if (total_items != 0) {
                AppGlobals.downloadQueue.clear()
                val listAddedTask = filterSelected(listItems)
                val sessionData = ArrayList<MutableMap<String, Any?>>()
                var createSessionDataIsSuccess    = true
                for (selected in listAddedTask) {
                    val taskId = selected["taskId"] as String
                    // The database copy is used instead of the list row, so the session is built
                    // from stored data. Only that copy gets isSelected set.
                    val task = ControllerDb.readTask(taskId) as MutableMap<String, Any?>
                    if (task.containsKey("flow") && task["flow"] != null) {
                        task["isSelected"] = true
                        sessionData.add(task)
                        AppGlobals.downloadQueue[taskId] = task as MutableMap<String, Any>
                    }else{
                        clearSelection(listItems)
                        AppGlobals.downloadQueue.clear()
                        Toast.makeText(
                            this@FListTaskViewDragAndDrop.activity,"Terdapat task yang tidak valid, Harap pull refresh untuk memperbarui data",
                            Toast.LENGTH_LONG,
                        ).show()
                        createSessionDataIsSuccess = false
                        break
                    }
                }
                if (createSessionDataIsSuccess) {
                    val mode = DataTools.getSharedOrgName().lowercase();
                    var sessionDataMap = if(mode == "jne"){
                        buildCombinedOrder(sessionData)
                    }else{
                        mergeTaskItems(sessionData)
                    }

                    AppGlobals.sessionData = sessionDataMap
                    multiTaskMode = true
                    openTaskDetail(
                       this@FListTaskViewDragAndDrop.getContext(), sessionDataMap, false
                    )
                }
        }else{
            Toast.makeText(
                this@FListTaskViewDragAndDrop.activity,
                "Please select task",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Only items whose isSelected is the Boolean true are kept. A string "true" does not match.
     */
    private fun filterSelected(listItems: List<MutableMap<String, Any?>>):MutableList<MutableMap<String, Any?>>{
        val list = mutableListOf<MutableMap<String, Any?>>()

        listItems.forEachIndexed { index, task ->
            if (task.containsKey("isSelected") && task["isSelected"] == true) {
                list.add(task)
            }
        }

        return list
    }

    /**
     * Matches with Kotlin equality, so a taskId stored as a different type from the one in mapList
     * never matches.
     */
    fun findTaskById(mapList: Map<String, Any?>): MutableMap<String, Any?>? {
       return taskList.firstOrNull { it["taskId"] == mapList["taskId"] }
    }
    /**
     * The setting's text is parsed with toBoolean, so a missing value, printed as "null", gives
     * false.
     */
    private fun isMfaChecked(): Boolean {
        return ControllerDb.readItemOrganization("check_mfa_status").toString().toBoolean()
    }

    private fun isMfaEnabled(): Boolean {
        return PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false)
    }


    /**
     * onStart opens the detail screen at once. The fetched copy is then checked in order: deleted,
     * outside its time window, no longer assigned to this user, or newer than the stored copy. The
     * first check that fails removes the local task where needed and broadcasts a force-close code
     * to MainActivity. If every check passes and nothing changed, isOpening stays true until
     * onResume.
     */
    override fun goToTask(
        context: Context, item: MutableMap<String, Any?>, isDetailOnly: Boolean
    ) {
        if (!isOpening) {
            isOpening = true
            val taskId = item["taskId"].toString()
            // A blank id, or one that prints as "null", cannot be fetched, so the detail is opened
            // straight from the list item.
            if (!taskId.isBlank() && taskId != "null") {
                val errorMessage = context.getString(R.string.no_internet_connection)

                TaskRepository.fetchTask(context, taskId,

                    object : RequestCallback {
                        override fun onStart() {
                            openTaskDetail(context, item, isDetailOnly)
                        }

                        override fun onSuccess2(clazz: String, responseString: String?) {
                            val mapperTask = ObjectMapper()
                            val newTask: MutableMap<String, Any?> = mapperTask.readValue(
                                responseString, MutableMap::class.java
                            ) as MutableMap<String, Any?>

                            // A value that is not a Boolean, such as the string "false", fails the
                            // cast and is parsed instead, so only "true" in any case counts as
                            // deleted.
                            val taskDeleted = try {
                                newTask["isDeleted"] as Boolean
                            } catch (e: ClassCastException) {
                                newTask["isDeleted"]?.toString()?.toBoolean() ?: true
                            }

                            val isWithinWindow = DataTools.isWithinTaskWindow(newTask)

                            if (taskDeleted) {
                                ControllerDb.removeTask(taskId)
                                broadcastForceClose(TaskForceCloseMessage.TASK_DELETED)
                                isOpening = false
                                return
                            }

                            if (!isWithinWindow) {
                                ControllerDb.removeTask(taskId)
                                broadcastForceClose(TaskForceCloseMessage.TASK_TIME_UNAVAILABLE)
                                isOpening = false
                                return
                            }

                            // Cek assignment
                            val userName = PrefsStore.getString2("SHARED_USER_NAME", "")

                            val matchUserName = newTask["taskAssignedTo"].toString() == userName
                            // The user counts as assigned when taskAssignedTo prints exactly as
                            // the stored user name, or when taskSharedTo is a list that contains
                            // it. A taskSharedTo that is not a list counts as not shared.
                            val sharedToContainsUser = try {
                                (newTask["taskSharedTo"]?.let { it as ArrayList<*> })?.contains(userName) ?: false
                            } catch (e: ClassCastException) {
                                false
                            }

                            if (!matchUserName && !sharedToContainsUser) {
                                ControllerDb.removeTask(taskId)
                                broadcastForceClose(TaskForceCloseMessage.TASK_UNASSIGNED)
                                isOpening = false
                                return
                            }

                            // Cek update
                            val currentTask = ControllerDb.readTask(taskId)
                            // isGreaterOrEqual(current, new) being false means the server copy is
                            // newer. A date that cannot be parsed counts as no update.
                            val isNewUpdate = try {
                                !DateUtils.isGreaterOrEqual(currentTask["updated_at"].toString(), newTask["updated_at"].toString())
                            } catch (e: ParseException) { false }

                            if (isNewUpdate) {
                                isOpening = false
                                try {
                                    // If the broadcast throws IllegalStateException, the method
                                    // returns before the newer task is written.
                                    broadcastForceClose(TaskForceCloseMessage.TASK_CHANGED)
                                } catch (e: IllegalStateException) {
                                    return
                                }

                                ControllerDb.writeTaskToPapers(newTask, taskId, false)
                            }
                        }

                        override fun onError(responseString: String?, clazz: String) {
                            // Only the no-internet error text opens the detail here, so the task
                            // can still be worked on offline.
                            if (responseString == errorMessage) {
                                openTaskDetail(context, item, isDetailOnly)
                            }
                        }

                        override fun onFinish() {}
                    })
            } else {
                openTaskDetail(context, item, isDetailOnly)
            }
        }
    }

    /**
     * Refuses to open when the organization requires an MFA check and the MFA pref is off, but
     * only if there is a context for the dialog. In single mode the stored task is queued with
     * last_updated_from set to Mobile and its images are preloaded. In multi mode the merged task
     * ids become the file-name list. Shared page caches are then cleared before MainActivity
     * starts.
     */
    fun openTaskDetail(context: Context?, item: MutableMap<String, Any?>, isDetailOnly : Boolean = false) {
        val isCheckMfa = this.isMfaChecked()
        val isEnableMfa = this.isMfaEnabled()

        // If MFA is being checked and is not enabled
        if (context != null && isCheckMfa && !isEnableMfa) {
            // Create an AlertDialog to inform the user
            val message = "MFA tidak aktif. Silakan aktifkan MFA dahulu untuk melanjutkan."
            DialogHelper.createAlertDialog("Info", message, context)
            isOpening = false
            return
        }

        var intent = Intent(context, MainActivity::class.java)
        intent.putExtra("EXTRA_TASK_FLOW", item["flow"].toString())
        intent.putExtra("EXTRA_IS_DETAIL_ONLY", isDetailOnly)

        PrefsStore.putString("SHARED_CURRENT_TASK_STATUS", "")

        // In single mode the stored task must not be empty. When the context is null the check is
        // skipped and the empty map is queued.
        if (!multiTaskMode) {
            PrefsStore.putString("SHARED_SELECTED_TASK_ID", item["taskId"].toString())
            AppGlobals.downloadQueue.clear()
            val taskId = item["taskId"].toString()
            val task = ControllerDb.readTask(taskId) as MutableMap<String, Any>
            if (task.isEmpty() && context != null) {
                val text =
                    getString(R.string.info_task_not_available)
                AppTools.showToast(context, text)
                isOpening = false
                return
            }
            task["last_updated_from"] = "Mobile"
            AppGlobals.downloadQueue[taskId] = task
            val selectedTask = AppTools.getSelectedTask(taskId)
            // getSelectedTask is expected to find the task just queued, and the !! throws if it
            // returns null.
            selectedTask!!["isDetailOnly"] = isDetailOnly
            AppTools.preloadImages(
                selectedTask
            )

        } else {
            PrefsStore.putString("SHARED_SELECTED_TASK_ID", "")
            // item must hold listOfTaskId as a mutable list of strings, which both session
            // builders store.
            AppGlobals.fileNames = (item["listOfTaskId"] as MutableList<String>)
        }

        PaketDriverV2App.globalData.clear()
        MainActivity.pageCache.clear()
        ControllerDb.clearComponentValues()

        val mode = DataTools.getSharedOrgName().lowercase()
        // For the organization name checked here, UserVar and cod are moved from sessionData to
        // globalData. The key is removed from sessionData, so the detail screen reads them from
        // globalData only.
        if (multiTaskMode) {
            when (mode.lowercase()) {
                "jne" -> {
                    val userVar = AppGlobals.sessionData["UserVar"]
                    val cod = AppGlobals.sessionData["cod"]

                    AppGlobals.sessionData.remove("UserVar")
                    AppGlobals.sessionData.remove("cod")

                    PaketDriverV2App.globalData["UserVar"] = userVar
                    PaketDriverV2App.globalData["cod"] = cod
                }

                else -> {}
            }
        }

        // With no context, nothing is started and the open guard is released.
        if (context != null) {
            AppFlags.needsRefresh = false
            context.startActivity(intent)
        } else {
            isOpening = false
        }
    }

    /**
     * Sorts the list in place by numeric taskOrder and then by taskStartTime as text. A missing
     * taskOrder makes the key null, and compareBy places nulls first. Text that cannot be parsed
     * as a number becomes 0.0. For example, orders [2, missing, "x"] sort as missing, "x", 2.
     */
    private fun orderDataOngoing(data:MutableList<MutableMap<String, Any?>>) {
        data.sortWith(compareBy<MutableMap<String, Any?>>({
            try {
                when (it["taskOrder"] ?: 0) {
                    is Double -> it["taskOrder"]?.toString()?.toDouble()
                    is Int -> it["taskOrder"]?.toString()?.toInt()?.toDouble()
                    is Long -> it["taskOrder"]?.toString()?.toDouble()
                    is Float -> it["taskOrder"]?.toString()?.toDouble()
                    else -> it["taskOrder"]?.toString()?.toDouble()
                }
            } catch (e: NumberFormatException) {
                0.0
            }
        }, {
            // Start times are compared as strings, so this tie-break is chronological only if the
            // stored format sorts lexically. A missing time compares as "null".
            it["taskStartTime"].toString()
        }))
    }

    /**
     * Sets the enabled state of both this fragment's refresher and the one in doneFragment, so
     * selection mode locks pull to refresh on both lists.
     */
    fun setRefreshEnabled(enable: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isEnabled = enable
        listTaskView?.doneFragment?.swipeRefreshLayout?.isEnabled = enable
    }

    /**
     * Synchronized on the fragment, so an edit and a sort on taskList cannot interleave through
     * this method. Any type other than edit or order is ignored.
     */
    @Synchronized
    fun dispatchTaskUpdate(type: String, data: Any) {
        DebugLog.logDebug("FListTaskViewDragAndDrop", "orderOrEdit", "type: $type")
        when (type) {
            "edit" -> {
                val task = data as MutableMap<String, Any?>
                addOrChangeItem(task)
            }
            "order" -> orderDataOngoing(data as MutableList<MutableMap<String, Any?>>)
        }
    }

    /**
     * A new id is appended and recorded. For a known id, the matching map object is cleared and
     * refilled in place, keeping its selection flags, so adapter.items, which holds the same
     * object, shows the new data. Ids are compared as text, so a missing taskId is recorded as
     * "null".
     */
    fun addOrChangeItem(mapList:MutableMap<String, Any?>){
        DebugLog.logDebug("FLIstTaskViewDragAndDrop", "addOrChangeItem", "masuk sini")
        val taskId = mapList["taskId"].toString()

        if(!selectedTaskIds.containsKey(taskId)) {
            taskList.add(mapList)
            DebugLog.logDebug("FListTaskViewDragAndDrop", "addOrChangeItem", taskList.size.toString())
            selectedTaskIds[taskId] = taskId
        }else{
            for ((i, value) in taskList.withIndex()) {

                val newTaskId = mapList["taskId"]
                val existingTaskId = value["taskId"]
                val isSelected = value["isSelected"]
                val isSelectable = value["isSelectable"]

                if (newTaskId == existingTaskId) {
                    // Set the properties to the new mapList before modifying taskList
                    if (isSelected != null) {
                        mapList["isSelected"] = isSelected
                    }
                    if (isSelectable != null) {
                        mapList["isSelectable"] = isSelectable
                    }

                    // Update the existing task with the new data from mapList
                    value.clear() // Clear the old data
                    value.putAll(mapList) // Put the new data into the existing task
                }
            }
        }
    }

    /**
     * Called by the adapter when a drag handle is touched, handing the row to the current
     * ItemTouchHelper.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        mItemTouchHelper.startDrag(viewHolder)
    }

    /**
     * While fewer than 200 rows are shown and more tasks exist, the first 200 are reloaded.
     * Otherwise -1 reloads the number of rows already shown. For example, with 150 of 400 shown,
     * rows 0 to 199 replace them.
     */
    fun loadMoreTasks() {
        if (adapter.items.size < 200 && adapter.items.size < taskList.size) {
            loadTasks(0, 200,true)
        }else{
            loadTasks(0, -1,true)
        }
    }

    /**
     * Set true when a load starts at or past the end of taskList, or when taskList is empty.
     */
    var allLoaded = false
    /**
     * Sorts taskList, then takes a slice from index. A limit of -1 means the number of rows
     * already shown, or min(200, total) when nothing is shown yet. Any other limit is cut to what
     * remains. For example, with 350 tasks, index 200 and limit 200, the limit becomes 150 and
     * rows 200 to 349 are passed on.
     */
    @Synchronized
    fun loadTasks(index: Int = 0, newLimit: Int = 50, isForceLoad:Boolean = false) {

        dispatchTaskUpdate("order", taskList)
        val totalTask = taskList.size
        var limited = adapter.items.size
        if (limited > totalTask) {
            limited = totalTask
        }

        if (index < totalTask) {
            var limitToUse = newLimit

            if (limitToUse == -1) {
                limitToUse = if (limited == 0 && totalTask > limited) {
                    if (totalTask > 200) {
                        200
                    } else {
                        totalTask
                    }
                } else {
                    limited
                }
            }else if (limitToUse > totalTask - index) {
                limitToUse = totalTask - index
            }
            val start2 = index + limitToUse

            DebugLog.logDebug("FListTaskViewDragAndDrop", "showDataOngoing", "start+newLimit : $start2")

            // subList is a view of taskList. Its maps are copied into adapter.items by reference,
            // so later in-place edits to taskList maps also show in the adapter.
            val listItemModel = taskList.subList(index, start2)
            updateAdapterItems(listItemModel,isForceLoad)

            allLoaded = false
        } else {
            allLoaded = true
        }

        // With no tasks, the adapter is emptied only when the load is forced. An unforced call
        // adds nothing and just notifies.
        if(totalTask == 0){
            updateAdapterItems(ArrayList(),isForceLoad)
            allLoaded = true
        }
    }

    /**
     * A forced load replaces the shown rows. Without force, a batch the same size as the shown
     * list whose first id is already shown also replaces them, so the same page is not added
     * twice. Any other batch is appended. A concurrent change to taskList during addAll is caught,
     * and that batch is skipped.
     */
    fun updateAdapterItems(items:List<MutableMap<String, Any?>>, isForceLoad: Boolean) {

        if(isForceLoad){
            adapter.items.clear()
        }else if(items.isNotEmpty() &&
            adapter.items.filter { (it["taskId"].toString() == items[0]["taskId"].toString()) }.isNotEmpty() &&
            items.size == adapter.items.size){
            adapter.items.clear()
        }

        // Add new items in bulk if there are multiple
        try {
            adapter.items.addAll(items)
        }catch(e: ConcurrentModificationException){

        }

        // Notify the adapter of the changes once
        notifyListChanged()
    }

    /**
     * Rebuilds the adapter around the same visible rows with the new position mode, then attaches
     * a new ItemTouchHelper and the new adapter so dragging reaches the current instance.
     */
    private fun toggleInputPosition() {
        inputPositionMode = !inputPositionMode
        resetAdapter(inputPositionMode,adapter.items)

        val callback = ItemDragCallback(adapter)
        mItemTouchHelper = ItemTouchHelper(callback)

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        mItemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
    }

    /**
     * A full data-set change is used because loads and reorders replace whole ranges. The callback
     * runs after each refresh.
     */
    fun notifyListChanged() {
        adapter.notifyDataSetChanged()
        callback?.perform()
    }

    fun stopRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = false
    }

    /**
     * The sort is applied to a local copy, so the field taskList keeps its order. The first 200
     * sorted tasks replace the shown rows. When more than one row was shown, a row whose id
     * matches the row previously at the same position gets its selection flags. That map is also
     * shared with taskList, so the flags are set there as well.
     */
    fun reorderTaskList() {
        val taskList: MutableList<MutableMap<String, Any?>> = taskList.toMutableList()
        val adapterList: MutableList<MutableMap<String, Any?>> = adapter.items.toMutableList()

        val adapterSize = adapterList.size
        var taskListSize = taskList.size

        if (taskListSize >= 200) taskListSize = 200

        dispatchTaskUpdate("order", taskList)

        val listDisplayed = taskList.subList(0, taskListSize)

        if (adapterSize > 1) {
            for (i in listDisplayed.indices) {
                val taskFromDisplayed = listDisplayed[i]

                if (i < adapterSize) {
                    val taskFromAdapter = adapterList[i]

                    // Check if taskId matches and copy 'isSelected' and 'isSelectable' from adapter to listDisplayed
                    if (taskFromAdapter["taskId"] == taskFromDisplayed["taskId"]) {
                        taskFromAdapter["isSelected"]?.let {
                            taskFromDisplayed["isSelected"] = it
                        }
                        taskFromAdapter["isSelectable"]?.let {
                            taskFromDisplayed["isSelectable"] = it
                        }
                    }

                    // Update the displayed item in listDisplayed
                    listDisplayed[i] = taskFromDisplayed
                }
            }
        }

        adapter.items.clear()
        adapter.items.addAll(listDisplayed)

        notifyListChanged()
    }

    /**
     * The last matching index is removed from taskList and the id set, and the index is returned,
     * or -1 if there was no match. adapter.items is not changed here.
     */
    fun removeTaskById(key: String): Int {
        var index = -1
        taskList.forEachIndexed { i, items ->
            if (items["taskId"] == key) index = i
        }

        if (index > -1) {
            taskList.removeAt(index)
            selectedTaskIds.remove(key)
        }
        return index
    }

    /**
     * Same removal as removeTaskById, keyed by the item's taskId, without returning the index.
     */
    fun removeTaskFromList(item: Map<String, Any?>) {
        var index = -1
        taskList.forEachIndexed { i, items ->
            if (items["taskId"] == item["taskId"]) index = i
        }

        if (index > -1) {
            val taskId = item["taskId"].toString()
            taskList.removeAt(index)
            selectedTaskIds.remove(taskId)
        }
    }

    /**
     * notFound must print as an integer, or toInt throws. When it is positive, a dialog lists the
     * tasks without waypoints and its confirm button opens the map. If the window is gone,
     * BadTokenException is caught and the map opens directly.
     */
    private fun showNotFoundTasks(responseJson: JSONObject, uri: String) {
        val taskCount = responseJson.get("notFound").toString().toInt()
        val listTaskNotfound = responseJson.get("notFoundTaskTitle").toString()
        if (taskCount > 0) {

            try {
                val title = getString(R.string.information)
                val template = getString(R.string.task_without_waypoint)
                val finalMessage = template.format(taskCount,listTaskNotfound)

                DialogHelper.createAlertDialog(title, finalMessage, getActivity()!!, { dialog, _ ->
                    openMapUri(uri)
                }, true)
            } catch (e: WindowManager.BadTokenException) {
                openMapUri(uri)
            }
        } else {
            openMapUri(uri)
        }
    }

    /**
     * The item must be a HashMap at runtime, or the cast throws before anything opens.
     */
    fun openTask(item:MutableMap<String, Any?>) {
        openTaskDetail(this.parentActivity, item as HashMap<String, Any?>)
    }
    /**
     * "-1" marks that no newly created task is pending. The related notification is cancelled, the
     * task is opened, and the marker is reset so the next onResume does not open it again.
     */
    private fun checkOpenTask() {
        val lastCreatedTaskId = PrefsStore.getString2("SHARED_LAST_CREATED_TASK_ID", "-1")
        DebugLog.logDebug(
            "FLIstTaskViewDragAndDrop", "checkOpenTask", lastCreatedTaskId
        )
        if (lastCreatedTaskId != "-1") {
            if(context != null){
                val notificationManager = context!!.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
                notificationManager.cancel(123222)
            }
            val task = ControllerDb.readTask(lastCreatedTaskId) as MutableMap<String, Any?>
            openTask(task)

            PrefsStore.putString("SHARED_LAST_CREATED_TASK_ID", "-1")
        }
    }

    /**
     * Merges several tasks into one session map. Each UserVar list value is appended under its
     * key, with every entry tagged with its taskId and given originId and id. Other UserVar values
     * take the last task's value. Labels are concatenated in the same way. Each input task is
     * saved after its nested entries have been changed. Top-level keys of the last task, except
     * UserVar and taskLabel, are copied over the result. The list must not be empty, since last()
     * throws.
     */
    fun mergeTaskItems(listItems: List<MutableMap<String,Any?>>):MutableMap<String,Any?>{
        val mapCombined:MutableMap<String,Any?> = mutableMapOf()
        fun createList(key: String): MutableList<MutableMap<String, Any?>> {
            return mapCombined.getOrPut(key) { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>
        }
        fun buildMapCollection(key: String) = mapCombined.getOrPut(key) { mutableMapOf<String,Any?>() } as MutableMap<String,Any?>

        var index = 0
        listItems.forEach { value ->
            val mapUserVar = value["UserVar"] as MutableMap<String, Any?>? ?: mutableMapOf()
            val taskLabels = value["taskLabel"] as MutableList<MutableMap<String, Any?>>? ?: mutableListOf()
            val labelList = createList("taskLabel")
            val listOfTaskId = mapCombined.getOrPut("listOfTaskId") { mutableListOf<String>() } as MutableList<String>
            val userVarCombined = buildMapCollection("UserVar")

            mapCombined["flow"] = value["flow"] as String
            listOfTaskId.add(value["taskId"] as String)

            // list values are collected per key inside the combined UserVar, other values overwrite it
            mapUserVar.forEach { (key, userVarValue) ->
                when (userVarValue) {

                    is MutableList<*> -> {
                        val listFromUserVar = userVarCombined.getOrPut(key) { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>
                        for (resultUserVar in userVarValue as MutableList<MutableMap<String, Any?>>) {
                            resultUserVar["taskId"] = value["taskId"] as String
                            if (!resultUserVar.containsKey("originId")) {
                                // index counts entries across all tasks. For example, an entry
                                // with id "5" keeps "5" and moves index to 1, and the next entry
                                // without an id gets "generatedId_" plus the current milliseconds
                                // plus "1".
                                val uniqueId = Date().time
                                val id =
                                    if (resultUserVar["id"] != null && resultUserVar["id"]
                                            .toString()
                                            .isNotBlank()
                                    ) resultUserVar["id"]
                                        .toString() else "generatedId_" + uniqueId + index
                                resultUserVar["originId"] = id
                                resultUserVar["id"] = id
                                index++
                            }
                            listFromUserVar.add(resultUserVar)
                        }
                    }

                    else -> {
                        userVarCombined[key] = userVarValue
                    }
                }
            }

            for (label in taskLabels) {
                label["taskId"] = value["taskId"] as String
                // A label without an id gets an empty string as both id and originId. No id is
                // generated for labels.
                if (!label.containsKey("originId")) {
                    val uniqueId = Date().time
                    val id =
                        if (label["id"] != null && label["id"]
                                .toString()
                                .isNotEmpty()
                        ) label["id"]
                            .toString() else ""
                    label["originId"] = id
                    label["id"] = id
                }
                labelList.add(label)
            }

            //save each task that on merged
            ControllerDb.writeTaskToPapers(value, value["taskId"] as String,false)
        }
        val lastTask = (listItems.last())
        lastTask.forEach {
            if(it.key != "UserVar" && it.key != "taskLabel") mapCombined[it.key] = it.value
        }
        return mapCombined
    }

    /**
     * Builds one order from several tasks, using a deep copy of the first task as the base. Each
     * task adds a row of waybill, name, address, service, COD and quantity, and the totals are
     * added up. For example, COD 10000 and 5000 with quantities 1 and 2 give cod amount 15000 and
     * totalQty 3. The list must not be empty, since index 0 is read.
     */
    fun buildCombinedOrder(listItems: List<MutableMap<String, Any?>>): MutableMap<String, Any?> {
        val mapCombined = mutableMapOf<String, Any?>()
        val taskItemCopy = AppTools.copyCollectionsDeep(listItems[0]) as MutableMap<String,Any?>
        var taskOrderData = (taskItemCopy["UserVar"] ?: mutableMapOf<String,Any?>()) as MutableMap<String,Any?>
        val codData = (taskItemCopy["cod"] ?: mutableMapOf<String,Any?>()) as MutableMap<String,Any?>
        val taskOrderItems = mutableListOf<MutableMap<String,Any?>>()

        var totalQty = 0L
        var totalCODAmount = 0L

        listItems.forEachIndexed { index, value ->
            val taskTitle = value["taskTitle"].toString()
            // Adds an empty UserVar to the caller's task map when it has none, so the reads below
            // work. The receiver fields then print as "null".
            if (!value.containsKey("UserVar")) value["UserVar"] = mutableMapOf<String, Any?>()
            val taskOrderItem = value["UserVar"] as MutableMap<String, Any?>
            val receiverName = taskOrderItem["receiver_name"].toString()
            val service = taskOrderItem["service"].toString()
            //cod price
            val codItem = value["cod"] as MutableMap<String, Any?>?
            val currentCODAmount = codItem?.get("amount") ?: 0
            val codAmount = AppTools.convertToType("long",currentCODAmount) as Long
            // quantity
            val qty = AppTools.convertToType("long", taskOrderItem["qty"] ?: 0) as Long
            val taskId = value["taskId"].toString()
            val id = "generatedId_" + Date().time + index

            fun buildReceiverAddress(task: MutableMap<String, Any?>): String {
                val addr1 = (task["receiver_addr1"] ?: "").toString().trim()  // Default to empty string and trim whitespace
                // Parts are joined with single spaces and trimmed, so a missing addr2 leaves no
                // double space. For example, addr1 "A", no addr2 and city "C" give "A C".
                val addr2 = (addr1 + " " + (task["receiver_addr2"] ?: "")).trim()
                val address = (addr2 + " " + (task["receiver_city"] ?: "")).trim()
                return address
            }
            val finalAddress = buildReceiverAddress(taskOrderItem)

            totalCODAmount += codAmount
            totalQty += qty

            //order data
            if (codItem != null) {
                val brivivanPayment = mutableMapOf<String, Any?>()
                brivivanPayment["price"] = codAmount
                // COD fields are put after price, so a price key inside cod replaces the converted
                // amount. This map is stored in the caller's own UserVar.
                brivivanPayment.putAll(codItem)
                taskOrderItem["brivivanPayment"] = brivivanPayment
                if (codData.size == 0) codData.putAll(AppTools.copyCollectionsDeep(codItem) as MutableMap<String,Any?>)
            }
            // If the first task had no UserVar data, the first later task with some becomes the
            // base for UserVar.
            if (taskOrderItem.size > 0 && taskOrderData.size == 0) taskOrderData = AppTools.copyCollectionsDeep(taskOrderItem) as MutableMap<String,Any?>
            // Task ids are appended to the shared global list, and that same list object is
            // returned as listOfTaskId. onResume clears it between sessions.
            AppGlobals.fileNames.add(taskId)
            taskOrderItems.add(mutableMapOf(
                "awb" to taskTitle,
                "name" to receiverName,
                "address" to finalAddress,
                "service" to service,
                "cod" to codAmount,
                "qty" to qty,
                "id" to id,
                "originId" to id,
                "taskId" to taskId,
            ))
        }
        codData["amount"] = totalCODAmount
        taskOrderData["data"] = taskOrderItems
        taskOrderData["totalQty"] = totalQty
        taskItemCopy.remove("taskId")
        taskItemCopy.remove("taskRefId")
        mapCombined.putAll(taskItemCopy)
        mapCombined["UserVar"] = taskOrderData
        mapCombined["cod"] = codData
        mapCombined["listOfTaskId"] = AppGlobals.fileNames

        return mapCombined
    }

    /**
     * With no rows shown, an info dialog is displayed. Otherwise the maps URI is built from the
     * whole taskList. An empty URI gives a no-waypoint dialog. When not fully loaded, the user
     * must confirm with the positive button before the not-found check runs and the map opens.
     */
    private fun goToMap() {
        try {
            if (this@FListTaskViewDragAndDrop.getActivity() != null) {

                if (adapter.items.size == 0) {
                    val info = getString(R.string.information)
                    val msg = getString(R.string.no_task_waypoint)
                    DialogHelper.createAlertDialog(
                        info, msg, this@FListTaskViewDragAndDrop.getActivity()!!
                    )
                } else {
                    val response = AppTools.buildMapsUri(context,taskList)
                    val uri = response.get("uri").toString()
                    if (uri.isNotEmpty()) {
                        if (fullyLoaded) {
                            showNotFoundTasks(response, uri)
                        } else {
                            if (context != null) DialogHelper.createYesNoDialog(
                                getString(R.string.label_message_tasks_is_not_loaded_all),
                                context!!,
                                getString(R.string.btn_positive_yes),
                                getString(R.string.wait),
                                { _, which ->
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        showNotFoundTasks(response, uri)
                                    }
                                }
                            )
                        }
                    } else {
                        val info = getString(R.string.information)
                        val msg = getString(R.string.no_tasklocationexpected_waypoint)
                        DialogHelper.createAlertDialog(
                            info, msg, this@FListTaskViewDragAndDrop.getActivity()!!
                        )
                    }
                }
            }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * A load is requested only while no search query is active, and each one appends up to 200
     * rows starting at the current count. Neither loading nor lastPage changes after the listener
     * is created.
     */
    private fun setupScrollListener(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        recyclerView.addOnScrollListener(object : InfiniteScrollListener(layoutManager) {
            var loading = false
            // allLoaded is read once, when the listener is created
            val lastPage = allLoaded

            override fun isLastPage() = lastPage

            override fun isLoading() = loading


            override fun onLoadMore(totalItemCount: Int) {
                if (adapter.searchQuery.isEmpty()) {
                    loadTasks(totalItemCount, 200,false)
                }
            }
        })
    }

    /**
     * First tries the maps app's explicit activity. If that is not found, the store listing is
     * opened, then the web store page if no store app handles it. Any other exception is caught
     * and nothing opens.
     */
    private fun openMapUri(uri:String) {
        try {
            val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            mapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Try Google Maps
            val packageName = "com.google.android.apps.maps"

            mapIntent.setClassName(packageName, "com.google.android.maps.MapsActivity")
            startActivity(mapIntent)
        } catch (e: Exception) {
            if (e is PackageManager.NameNotFoundException || e is ActivityNotFoundException) {

                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.maps")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.maps")))
                }
            }
        }
    }

    /**
     * Sends a local broadcast only while MainActivity is the current activity. Otherwise the
     * force-close code is not delivered.
     */
    private fun broadcastForceClose(message: TaskForceCloseMessage) {
        val intent = Intent("INTENT_RECEIVER_TASK_DATA_CHANGED")
        val currentActivity = PaketDriverV2App.currentActivity

        if (currentActivity != null && currentActivity is MainActivity) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(currentActivity.getApplicationContext())
            intent.putExtra("EXTRA_MESSAGE_CLOSE_TASK", message.code)
            localBroadcastManager.sendBroadcast(intent)
        }
    }
}
