/*
 * Hosts the main screen: it checks for a login token, builds the layout, applies organization
 * theme colours and swaps fragments in the R.id.fragmentMain container through the bottom
 * navigation buttons. onCreate sets things up and starts sync, location and service work, but only
 * when the user is logged in. It always registers the battery and connectivity receivers and calls
 * handleIntent, which creates the local broadcast manager and receiver. onResume and onPause
 * depend on handleIntent having run first. Image upload progress comes back through
 * uploadListener, which drives the sync status banner.
 */
package app.paket.mile.activity.mainpage

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.AppConfig
import app.paket.mile.ViewIds
import app.analytics.UxCamTracker
import app.callback.RangeCallback
import app.createtask.view.CreateTaskFragment
import app.map.callback.GlobalState
import app.map.callback.MapView
import app.task.list.TaskMapFragment
import app.paket.mile.fcm.FirebaseService
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.WorkerTools
import app.sync.LocationTracker
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.TaskRepository
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.activity.more.view.MoreMenuView
import app.paket.mile.customview.MyTextView
import app.paket.mile.tools.BottomNavigationButton
import app.paket.mile.tools.ConnectivityReceiver
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.TaskStatus
import app.paket.mile.tools.UploadImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class TaskListActivity : AppCompatActivity(), MapView {

    /**
     * Default theme colour. resolveThemeColor falls back to it, and applyThemeColor compares
     * against it to decide whether to recolour the toolbar, banner and header.
     */
    val primaryColor = "#02a8f3".toColorInt()
    private val secondaryColor = Color.parseColor("#b0bec5")
    /**
     * Starts as primaryColor and is replaced in setupContent by the resolved organization colour.
     * The highlight methods use it to tint whichever bottom button is active.
     */
    private var mainColor = primaryColor

    private var listTaskView: ListTaskView = ListTaskView()
    private var createTaskView: CreateTaskFragment = CreateTaskFragment.newInstance()
    /**
     * Written only by onTaskListButtonClick. Mode 3 selects the map page and any other value
     * selects the list.
     */
    private var taskViewMode: Int = 0
    /**
     * These counts are read from the database when the activity object is built, before onCreate.
     * updateTaskCounts compares new values against them, and the splash path in onCreate sends
     * them unchanged.
     */
    private var onGoingTaskCount: Int = ControllerDb.countTasksByStatus(TaskStatus.ONGOING)
    private var doneTaskCount: Int = ControllerDb.countTasksByStatus(TaskStatus.DONE)
    /**
     * Both lateinit fields are assigned in handleIntent. onResume, onPause and onDestroy use them,
     * so handleIntent must run in onCreate before any of those.
     */
    lateinit var newDataNotifLocalBroadcastManager: LocalBroadcastManager
    lateinit var newDataNotifBroadcastReceiver: BroadcastReceiver

    private val batteryReceiver = BatteryLevelReceiver()
    private val connectivityReceiver = ConnectivityReceiver()

    /**
     * Maps upload callbacks onto the sync status banner: clear hides it, setRange shows the
     * uploading text, select shows the sync-start text, and setItems shows the failure text as a
     * tappable retry. The same listener is passed to UploadImage.startUpload in onResume and on
     * retry.
     */
    private val uploadListener = object : RangeCallback {
        override fun clear() {
            findViewById<MyTextView>(ViewIds.syncStatusText)?.isClickable = false
            findViewById<MyTextView>(ViewIds.syncStatusText)?.visibility = View.GONE
        }

        override fun setRange(from: Int, to: Int) {
            findViewById<MyTextView>(ViewIds.syncStatusText)?.visibility = View.VISIBLE
            findViewById<MyTextView>(ViewIds.syncStatusText)?.text = getString(R.string.uploading_on_progress)
            findViewById<MyTextView>(ViewIds.syncStatusText)?.isClickable = false
        }

        override fun select(index: Int) {
            findViewById<MyTextView>(ViewIds.syncStatusText)?.visibility = View.VISIBLE
            findViewById<MyTextView>(ViewIds.syncStatusText)?.text = getString(R.string.sync_start)
            findViewById<MyTextView>(ViewIds.syncStatusText)?.isClickable = false
        }

        override fun setItems(listErrorMessages: List<String>) {
            findViewById<MyTextView>(ViewIds.syncStatusText)?.visibility = View.VISIBLE
            findViewById<MyTextView>(ViewIds.syncStatusText)?.text = getString(R.string.sync_failed)
            findViewById<MyTextView>(ViewIds.syncStatusText)?.isClickable = true
            // Inside this lambda, this is the anonymous RangeCallback, so a retry restarts the
            // upload with the same listener.
            findViewById<MyTextView>(ViewIds.syncStatusText)?.setOnClickListener {
                onRetryClick(this@TaskListActivity, this, it)
            }
        }

    }

    /**
     * Hides and disables the banner before restarting the upload. A gone view takes no taps, so
     * the banner stays inert until a callback shows it again.
     */
    private fun onRetryClick(activity: TaskListActivity, callback: RangeCallback, it: View) {
        activity.findViewById<MyTextView>(ViewIds.syncStatusText)?.isClickable = false
        activity.findViewById<MyTextView>(ViewIds.syncStatusText)?.visibility = View.GONE
        UploadImage.startUpload(callback)
    }

    /**
     * A MapView callback. It prepares the task label and highlights the list button, then reopens
     * the saved view mode. Only the list page receives taskId; mode 3 opens the map without it.
     */
    override fun goToTasksView(taskId: String) {
        saveTaskData(taskId)
        highlightTaskListButton()
        when (PrefsStore.getInt2("SHARED_TASK_VIEW_MODE", 1)) {
            3 -> showTaskMapFragment()
            else -> showTaskListFragment(taskId)
        }
    }

    /**
     * Sends the current ongoing and done counts, plus the current time in millis, as extra device
     * info. onCreate calls it only on the after-login path.
     */
    private fun reportTaskStats() {
        val additionalData: HashMap<String, Any> = hashMapOf(
            "task0" to onGoingTaskCount,
            "task1" to doneTaskCount,
            "lastUpdated" to DateUtils.currentMillis(),
        )
        WorkerTools.addDeviceInfo(this@TaskListActivity, additionalData)
    }

    /**
     * Only sends when a count actually changed. For example, with stored 5/2 and a call of (5, 3),
     * doneTaskCount becomes 3 and sendTasks gets (5, 3). A call of (5, 2) sends nothing.
     */
    override fun updateTaskCounts(ongoingTaskCount: Int, completedTaskCount: Int) {
        var changed = false
        if (ongoingTaskCount != onGoingTaskCount) {
            onGoingTaskCount = ongoingTaskCount
            changed = true
        }
        if (completedTaskCount != doneTaskCount) {
            doneTaskCount = completedTaskCount
            changed = true
        }

        if (changed)
            WorkerTools.sendTasks(this@TaskListActivity, ongoingTaskCount, completedTaskCount)
    }

    /**
     * The receiver built here refreshes the red dot whenever an INTENT_RECEIVED_RED_DOT broadcast
     * arrives while the activity is resumed.
     */
    private fun handleIntent(intent: Intent) {
        newDataNotifLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        newDataNotifBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context != null) updateDotNotification()
            }
        }

        // A positive notification id means the activity was opened from a notification. The flag
        // then tells later code to fetch task data; the default of 0 leaves it unset.
        if (intent.getIntExtra("EXTRA_NOTIFICATION_ID", 0) > 0) {
            PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
     * intent right away. Both receivers stay registered until onDestroy.
     */
    private fun registerReceivers() {
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        registerReceiver(
            connectivityReceiver,
            IntentFilter().apply {
                addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            }
        )
    }

    override fun onResume() {
        super.onResume()

        // Cleared on every resume, and again in onDestroy.
        PrefsStore.putString("SHARED_MAINACTIVITY_STATUS", "")

        AppTools.setCrashlyticsKey("flow", "")
        AppTools.setCrashlyticsKey("pageId", "")
        AppTools.setCrashlyticsKey("taskId", "")

        PaketDriverV2App.currentActivity = this@TaskListActivity
        // Passes isShowDialog = true, so a mocked location can be reported to the user from this
        // screen.
        AppTools.isLocationMocked(null, context = this@TaskListActivity, isShowDialog = true)

        if (!AppTools.isAutoTimeEnabled(this)) {
            AppTools.showDateWarning(this)
        }
        MainActivity.pageCache.clear()
        PrefsStore.putString("SHARED_CURRENT_TASK_STATUS", "")
        // Registered here and unregistered in onPause, so red dot broadcasts are handled only
        // while the screen is in the foreground.
        newDataNotifLocalBroadcastManager.registerReceiver(
            newDataNotifBroadcastReceiver,
            IntentFilter("INTENT_RECEIVED_RED_DOT")
        )
        // An upload is started on every resume, with results shown through the banner listener.
        UploadImage.startUpload(uploadListener)
    }


    override fun onPause() {
        super.onPause()
        newDataNotifLocalBroadcastManager.unregisterReceiver(newDataNotifBroadcastReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        PrefsStore.putString("SHARED_MAINACTIVITY_STATUS", "")
        // Pairs with registerReceivers, which runs in onCreate whether or not the user is logged
        // in.
        unregisterReceiver(batteryReceiver)
        unregisterReceiver(connectivityReceiver)
        newDataNotifLocalBroadcastManager.unregisterReceiver(newDataNotifBroadcastReceiver)
    }

    private fun updateDotNotification() {
        // Defaults to true, so the dot is visible when the preference has never been written.
        val checked: Boolean = PrefsStore.getBoolean2("SHARED_NEW_DATA_TASK_DOT_NOTIF", true)
        findViewById<ImageView>(ViewIds.newDataDot).apply { visibility = if (checked) View.VISIBLE else View.GONE }
    }

    /**
     * Runs right after setContentView, so the dot shows its saved state from the first frame.
     */
    private fun elevateBottomBar() {
        ViewCompat.setElevation(findViewById<LinearLayout>(ViewIds.bottomNavigation), 5f)
        updateDotNotification()
    }

    /**
     * Setting the status bar colour needs API 21 (LOLLIPOP) or later. Older devices keep their
     * default.
     */
    private fun applyStatusBarColor(activity: Activity, colorStr: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(colorStr)
        }
    }

    /**
     * With a custom organization colour, the toolbar, banner and header take that colour as
     * background and the list button is tinted with it. With the default colour, only the list
     * button is tinted. Either way, the create and more buttons are set to secondaryColor, so the
     * list tab starts highlighted.
     */
    private fun applyThemeColor(newColor: Int) {
        if (newColor != primaryColor) {
            findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(newColor)
            findViewById<MyTextView>(ViewIds.syncStatusText).setBackgroundColor(newColor)
            findViewById<MyTextView>(ViewIds.headerText).setBackgroundColor(newColor)
            findViewById<ImageButton>(ViewIds.taskListButton).setColorFilter(newColor)
        } else {
            findViewById<ImageButton>(ViewIds.taskListButton).setColorFilter(primaryColor)
        }
        findViewById<ImageButton>(ViewIds.createTaskButton).setColorFilter(secondaryColor)
        findViewById<ImageButton>(ViewIds.moreMenuButton).setColorFilter(secondaryColor)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false lets menu items fall through to default handling.
        return false
    }

    private fun saveTaskData(taskId: String) {
        val taskData = ControllerDb.readTaskList(taskId)
        DataTools.ensureTaskLabel(this@TaskListActivity, taskData, false)
    }

    private fun openLoginScreen() {
        startActivity(
            Intent(this, LoginOrganizationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        finish()
    }

    /**
     * The organization database wins over the JSON, and the branch is chosen by whether the key
     * exists, not by its content. For example, if the database holds a blank theme_colour, the
     * result is primaryColor even when the JSON has a colour. toColorInt throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private fun resolveThemeColor(orgJson: JSONObject): Int {
        return when {
            ControllerDb.containsItemOrganization("theme_colour") -> {
                val savedThemeColour = ControllerDb.readItemOrganization("theme_colour")?.toString()
                if (savedThemeColour.isNullOrBlank()) primaryColor else savedThemeColour.toColorInt()
            }

            orgJson.has("theme_colour") -> {
                val jsonThemeColour = orgJson.getString("theme_colour")
                if (jsonThemeColour.isNullOrBlank()) primaryColor else jsonThemeColour.toColorInt()
            }

            else -> primaryColor
        }
    }

    /**
     * Uses the same priority as resolveThemeColor. Blank values and the literal text "null" are
     * skipped, and if neither source has the key, the status bar is left unchanged.
     */
    private fun applyStatusBarSetting(orgJson: JSONObject) {
        when {
            ControllerDb.containsItemOrganization("status_bar_colour") -> {
                val statusColour = ControllerDb.readItemOrganization("status_bar_colour")?.toString()
                if (!statusColour.isNullOrBlank() && statusColour != "null") applyStatusBarColor(this@TaskListActivity, statusColour)
            }

            orgJson.has("status_bar_colour") -> {
                val jsonStatusColour = orgJson.getString("status_bar_colour")
                if (!jsonStatusColour.isNullOrBlank() && jsonStatusColour != "null") applyStatusBarColor(this@TaskListActivity, jsonStatusColour)
            }
        }
    }

    private fun setupContent() {
        // The layout has to be set before any findViewById call in this method or in
        // elevateBottomBar.
        setContentView(R.layout.activity_task_list)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        elevateBottomBar()
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        try {
            // The empty default makes the JSONObject constructor throw when no organization data
            // is saved. The catch then clears the organization cache, and this method sets no
            // button listeners and places no fragment.
            val orgJson = JSONObject(PrefsStore.getString2("SHARED_ORGANIZATION_DATA", ""))
            val currentThemeColor = resolveThemeColor(orgJson)
            applyThemeColor(currentThemeColor)
            mainColor = currentThemeColor
            applyStatusBarSetting(orgJson)
            findViewById<ImageButton>(ViewIds.taskListButton).setOnClickListener { onTaskListButtonClick(it) }
            findViewById<ImageButton>(ViewIds.createTaskButton).setOnClickListener { onCreateTaskButtonClick(it) }
            findViewById<ImageButton>(ViewIds.moreMenuButton).setOnClickListener { this.onMoreMenuButtonClick(it); }
            // On startup, mode 3 shows the map; any other mode shows the list with no task id.
            when (PrefsStore.getInt2("SHARED_TASK_VIEW_MODE", 1)) {
                3 -> showTaskMapFragment()
                else -> AppTools.replaceFragment(
                    this@TaskListActivity,
                    R.id.fragmentMain,
                    ListTaskView()
                )
            }
        } catch (e: JSONException) {
            AppTools.clearOrganizationCache(this@TaskListActivity)
        }
    }

    /**
     * Without a token, this opens the login screen and finishes, and the false return makes
     * onCreate skip all setup and sync work.
     */
    private fun checkLoginStatus(): Boolean {
        val isLoggedIn = AppTools.hasLoginToken()
        if (!isLoggedIn) openLoginScreen()
        return isLoggedIn
    }

    /**
     * After login, this path flags the after-login load, starts the server sync and reports stats.
     * Otherwise it starts GPS and local data sync, and when coming from the splash screen it sends
     * counts and fetches the minimum app version instead of checking the version.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTools.setCrashlyticsUser(this)

        val fromSplash = intent.getBooleanExtra("EXTRA_FROM_SPLASH", false)

        if (checkLoginStatus()) {
            SyncTools.fetchPrinterData(this)

            // Shared initialization
            setupContent()

            if (intent.getBooleanExtra("EXTRA_FROM_LOGIN", false)) {
                // Recording starts only in non-debug builds.
                if (!AppConfig.isDebug) if ("prod".lowercase() == "prod") UxCamTracker.startRecording()
                PrefsStore.putBoolean("SHARED_LOAD_AFTER_LOGIN", true)
                AppTools.checkAppVersion(this)
                // This scope is not tied to the activity lifecycle, so the server sync keeps
                // running on the Default dispatcher after the activity is destroyed.
                CoroutineScope(Dispatchers.Default).launch {
                    SyncTools.startServerSync()
                }
                LocationTracker.restoreLocationAlarm(this@TaskListActivity, true)
                reportTaskStats()
            } else {
                AppTools.startGpsService(applicationContext)
                LocationTracker.restoreLocationAlarm(applicationContext, true)
                startDataSync()
                if (fromSplash) {
                    if (!AppConfig.isDebug) if ("prod".lowercase() == "prod") UxCamTracker.startRecording()
                    WorkerTools.sendTasks(this, onGoingTaskCount, doneTaskCount)
                    PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)
                    SyncTools.fetchMinAppVersion(this)
                } else {
                    AppTools.checkAppVersion(this)
                }
            }

            AppTools.showPasswordExpiredDialog(this)

            // MFA Status
            if (isMfaStatusChecked()) SyncTools.fetchMfaStatus(this, !isMfaEnabled())

            TaskRepository.startSync(this)
            AppTools.startServiceSafely(this, FirebaseService::class.java)
        }

        // Runs whether or not the user is logged in, matching the unconditional unregister in
        // onDestroy.
        registerReceivers()

        handleIntent(intent)
    }

    private fun isMfaStatusChecked(): Boolean {
        // The string template turns a null value into "null", and toBoolean is true only for
        // "true" in any case. A missing or null setting therefore reads as false.
        return ("${ControllerDb.readItemOrganization("check_mfa_status")}").toBoolean()
    }

    private fun isMfaEnabled(): Boolean {
        return PrefsStore.getBoolean2("SHARED_MFA_ENABLED", false)
    }

    /**
     * Key fetching and local sync run only in the callback of fetchAppviewVersion, that is, after
     * the version fetch has reported back.
     */
    private fun startDataSync() {
        SyncTools.fetchAppviewVersion(this) {
            SyncTools.fetchKeys()
            SyncTools.startLocalSync(this@TaskListActivity)
        }
    }

    private fun onTaskListButtonClick(view: View) {
        // The mode is re-read from preferences on every tap, so a change made elsewhere takes
        // effect on the next tap.
        taskViewMode = PrefsStore.getInt2("SHARED_TASK_VIEW_MODE", 1)
        showBottomNavigationPage(
            when (taskViewMode) {
                3 -> BottomNavigationButton.TASK_MAP
                else -> BottomNavigationButton.TASK_LIST
            }
        )
    }

    private fun onCreateTaskButtonClick(view: View) {
        showBottomNavigationPage(BottomNavigationButton.CREATE_TASK)
    }

    private fun onMoreMenuButtonClick(view: View) {
        showBottomNavigationPage(BottomNavigationButton.MORE_MENU)
    }

    /**
     * The bottom bar is disabled during the swap and re-enabled in finally, even on failure.
     * Nothing happens once instance state is saved, and an IllegalStateException from a fragment
     * transaction is swallowed. The outer when has only an else branch, so it always goes to the
     * type switch.
     */
    private fun showBottomNavigationPage(type: BottomNavigationButton) {
        findViewById<LinearLayout>(ViewIds.bottomNavigation).isEnabled = false
        try {
            if (!supportFragmentManager.isStateSaved) {
                when (supportFragmentManager.findFragmentById(R.id.fragmentMain)) {
                    else -> when (type) {
                        BottomNavigationButton.TASK_LIST -> {
                            // Each branch replaces the fragment only when the current one has a
                            // different type, so tapping the active tab does nothing.
                            if (supportFragmentManager.findFragmentById(R.id.fragmentMain) !is ListTaskView) {
                                showTaskListFragment()
                                highlightTaskListButton()
                            }

                        }

                        BottomNavigationButton.TASK_MAP -> {
                            if (supportFragmentManager.findFragmentById(R.id.fragmentMain) !is TaskMapFragment) {
                                showTaskMapFragment()
                                highlightTaskListButton()
                            }
                        }

                        BottomNavigationButton.CREATE_TASK -> {
                            if (supportFragmentManager.findFragmentById(R.id.fragmentMain) !is CreateTaskFragment) {

                                showCreateTaskFragment()
                                highlightCreateTaskButton()
                            }
                        }

                        BottomNavigationButton.MORE_MENU -> {
                            if (supportFragmentManager.findFragmentById(R.id.fragmentMain) !is MoreMenuView) {
                                showMoreMenuFragment()
                                highlightMoreMenuButton()
                            }
                        }

                        else -> {
                            if (supportFragmentManager.findFragmentById(R.id.fragmentMain) !is ListTaskView) {
                                showTaskListFragment()
                                highlightTaskListButton()
                            }

                        }
                    }
                }
            }
        } catch (e: IllegalStateException) {
        } finally {
            findViewById<LinearLayout>(ViewIds.bottomNavigation).isEnabled = true
        }
    }

    private fun showTaskMapFragment() {
        AppTools.replaceFragment(
            this@TaskListActivity,
            R.id.fragmentMain,
            TaskMapFragment()
        )
    }

    private fun highlightTaskListButton() {
        findViewById<ImageButton>(ViewIds.taskListButton).setColorFilter(mainColor)
        findViewById<ImageButton>(ViewIds.createTaskButton).setColorFilter(secondaryColor)
        findViewById<ImageButton>(ViewIds.moreMenuButton).setColorFilter(secondaryColor)
    }

    /**
     * A new ListTaskView is built on every call. The default empty string means no particular task
     * is targeted.
     */
    private fun showTaskListFragment(taskId: String = "") {
        val bundle = Bundle()
        bundle.putString("EXTRA_TASK_ID", taskId)
        listTaskView = ListTaskView()
        listTaskView.arguments = bundle
        AppTools.replaceFragment(
            this@TaskListActivity,
            R.id.fragmentMain,
            listTaskView
        )
    }

    private fun highlightMoreMenuButton() {
        findViewById<ImageButton>(ViewIds.moreMenuButton).setColorFilter(mainColor)
        findViewById<ImageButton>(ViewIds.createTaskButton).setColorFilter(secondaryColor)
        findViewById<ImageButton>(ViewIds.taskListButton).setColorFilter(secondaryColor)
    }

    private fun showMoreMenuFragment() {
        AppTools.replaceFragment(
            this@TaskListActivity,
            R.id.fragmentMain,
            MoreMenuView()
        )
    }

    private fun highlightCreateTaskButton() {
        findViewById<ImageButton>(ViewIds.createTaskButton).setColorFilter(mainColor)
        findViewById<ImageButton>(ViewIds.taskListButton).setColorFilter(secondaryColor)
        findViewById<ImageButton>(ViewIds.moreMenuButton).setColorFilter(secondaryColor)
    }

    private fun showCreateTaskFragment() {
        // A fresh instance replaces the field each time, so the create page starts over instead of
        // reusing the earlier fragment.
        createTaskView = CreateTaskFragment.newInstance()
        AppTools.replaceFragment(this@TaskListActivity, R.id.fragmentMain, createTaskView)
    }

    override fun onBackPressed() {
        // Looks the map fragment up by using its simple class name as the fragment tag.
        val tag = TaskMapFragment::class.java.simpleName

        val mapFragment =
            supportFragmentManager.findFragmentByTag(tag)

        // While the map is visible with its bottom sheet expanded, back collapses the sheet
        // instead of leaving the screen.
        if (mapFragment != null && mapFragment.isVisible) {
            if ((mapFragment as TaskMapFragment).isBottomSheetExpanded()) {
                mapFragment.collapseBottomSheet()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Logs each battery level and publishes it through GlobalState.value. A missing level extra
     * reads as 0.
     */
    private class BatteryLevelReceiver : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            DebugLog.logDebug(TaskListActivity::class.java.simpleName, "mBatInfoReceiver", "battery level $level")
            GlobalState.value = level
        }
    }
}
