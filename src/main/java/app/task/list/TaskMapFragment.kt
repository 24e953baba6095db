/*
 * Shows tasks as markers on a Google map. Tapping a marker opens a bottom sheet that summarizes
 * the tasks at that point, with chips that switch between ongoing and done lists. A search view
 * can be filled from barcode scans, and one progress dialog is shared by every load. The fragment
 * is the view for MapTaskPresenter: lifecycle events and taps go to the presenter, which calls
 * back into the public methods here to draw markers, routes, summaries and lists. googleMap is set
 * only in onMapReady, and every map call uses a safe call, so drawing before then is dropped.
 * openTaskDetail stages a task in shared stores and starts MainActivity; a local receiver
 * registered in onCreate and removed in onDestroy hands "task-changes" intents to the presenter.
 */
package app.task.list

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.api.RequestCallback
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.base.BaseFragment
import app.paket.mile.customview.MyTextView
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.TaskForceCloseMessage
import app.paket.mile.tools.TaskStatus
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.PrefsStore
import app.sync.TaskRepository
import app.task.map.MapTaskPresenter

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.zxing.integration.android.IntentIntegrator

import java.text.ParseException

class TaskMapFragment : BaseFragment(),
  TaskNavigator,
  OnMapReadyCallback {
  
  /**
   * Found in onViewCreated; until then the forwarded onStart, onResume, onPause, onStop and
   * onDestroy calls are skipped because it is null.
   */
  private var mapFragment: SupportMapFragment? = null
  private var googleMap: GoogleMap? = null
  /**
   * Created lazily by showProgress and set back to null by dismissProgress when the last pending
   * load ends.
   */
  private var progressDialog: ProgressDialog? = null
  /**
   * Number of showProgress calls not yet matched by dismissProgress; it is never allowed below
   * zero.
   */
  private var progressCount: Int = 0
  /**
   * Set in setupSearchMenu; onActivityResult writes scanned barcode text into it.
   */
  private var searchView: SearchView? = null
  /**
   * Set in setupViews, where it starts hidden; a marker tap collapses it into view and refresh
   * hides it again.
   */
  private var bottomSheet: BottomSheetBehavior<LinearLayout>? = null
  private val presenter = MapTaskPresenter(this)
  /**
   * A single instance is kept so that registerReceiver and unregisterReceiver act on the same
   * receiver object.
   */
  private val receiver = createReceiver()
  
  /**
   * Done tasks open straight from the local copy, with no server check.
   */
  override fun openDoneTask(
    context: Context,
    data: Map<String, Any?>,
    isDetailOnly: Boolean
  ) {
    openTaskDetail(context, data, isDetailOnly)
  }
  
  // Opens the task at request start, then checks the server copy and
  // broadcasts a close message if it was deleted, unassigned, out of its
  // time window or changed.
  override fun openOngoingTask(
    context: Context,
    data: Map<String, Any?>,
    isDetailOnly: Boolean
  ) {
    // String templating turns a missing id into the text "null", so that value is rejected
    // together with blank ids.
    val taskId = "${data["taskId"]}"
    if (taskId.isNotBlank() && taskId != "null") {
      val errorNoInternetConnection =
        context.getString(R.string.no_internet_connection)
      TaskRepository.fetchTask(context, taskId,
        object : RequestCallback {
          override fun onError(
            error: String?,
            clazzSimpleName: String
          ) {
            // The offline case is recognized only by equality with the localized no-internet
            // message; any other error is ignored here.
            if (error == errorNoInternetConnection) {
              openTaskDetail(context, data, isDetailOnly)
            }
          }
          
          override fun onSuccess2(
            clazzSimpleName: String,
            response: String?
          ) {
            // The response is parsed with Jackson into a generic map; the cast assumes the body is
            // a JSON object.
            val newTask: MutableMap<String, Any> =
              ObjectMapper().readValue(response, Map::class.java)
                as MutableMap<String, Any>
            // isDeleted may arrive as a Boolean or in another form; a non-Boolean is parsed from
            // its text, so "true" gives true and "1" gives false.
            val isDeleted: Boolean = try {
              newTask["isDeleted"] as Boolean
            } catch (e: ClassCastException) {
              newTask["isDeleted"]?.toString()?.toBoolean() ?: true
            }
            // The checks run in order: deleted, outside the time window, not assigned or shared,
            // then changed. Each of the first three removes the local copy and broadcasts exactly
            // one close message.
            val isWithinWindow =
              DataTools.isWithinTaskWindow(newTask)
            if (isDeleted) {
              ControllerDb.removeTask(taskId)
              broadcastCloseMessage(
                TaskForceCloseMessage.TASK_DELETED
              )
            } else if (!isWithinWindow) {
              ControllerDb.removeTask(taskId)
              broadcastCloseMessage(
                TaskForceCloseMessage.TASK_TIME_UNAVAILABLE
              )
            } else {
              val currentUser =
                PrefsStore.getString("SHARED_USER_NAME", "")
              // Assignment is compared on the text form of taskAssignedTo against the stored user
              // name.
              val isAssigned =
                "${newTask["taskAssignedTo"]}" == currentUser
              var isShared = false
              // If taskSharedTo is not an ArrayList, the cast fails and isShared stays false.
              try {
                val sharedTo =
                  newTask["taskSharedTo"] as ArrayList<String>?
                isShared = sharedTo?.contains(currentUser) == true
              } catch (e: ClassCastException) {
              }
              if (!isAssigned && !isShared) {
                ControllerDb.removeTask(taskId)
                broadcastCloseMessage(
                  TaskForceCloseMessage.TASK_UNASSIGNED
                )
              } else {
                // The local updated_at is compared with the server's. isDifferent is the negation
                // of isGreaterOrEqual(old, new), and a ParseException leaves it false, so
                // unparseable dates never close the task.
                val oldTask = ControllerDb.readTask(taskId)
                val oldLastUpdated =
                  "${oldTask["updated_at"]}"
                val newLastUpdated =
                  "${newTask["updated_at"]}"
                var isDifferent = false
                try {
                  val isGreater = DateUtils.isGreaterOrEqual(
                    oldLastUpdated,
                    newLastUpdated
                  )
                  isDifferent = !isGreater
                } catch (e: ParseException) {
                }
                if (isDifferent) {
                  // If the broadcast throws IllegalStateException the method returns before the
                  // server copy is written; otherwise the newer copy replaces the local one.
                  try {
                    DebugLog.logDebug("taskdebug changed map")
                    broadcastCloseMessage(
                      TaskForceCloseMessage.TASK_CHANGED
                    )
                  } catch (e: IllegalStateException) {
                    return
                  }
                  ControllerDb.writeTaskToPapers(
                    newTask as MutableMap<String, Any?>,
                    taskId,
                    false
                  )
                }
              }
            }
          }
          
          override fun onFinish() {
          }
          
          // The detail opens as soon as the request starts, so the checks above can only close it
          // afterwards through a broadcast.
          override fun onStart() {
            openTaskDetail(context, data, isDetailOnly)
          }
        })
    } else {
      // Without a usable id no server check is made.
      openTaskDetail(context, data, isDetailOnly)
    }
  }
  
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only non-blank scan contents reach the search view, and they are submitted at once because
    // the submit flag is true.
    IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
      ?.takeIf { !it.contents.isNullOrBlank() }
      ?.let { searchView?.setQuery(it.contents, true) }
  }
  
  override fun onAttach(context: Context) {
    super.onAttach(context)
    presenter.attachView(context)
  }
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Required so that onCreateOptionsMenu is called for this fragment.
    setHasOptionsMenu(true)
    DebugLog.logDebug("taskdebug onCreate")
    // Registering here and unregistering in onDestroy keeps the receiver active for the whole
    // fragment lifetime, not only while visible.
    registerReceiver()
  }
  
  override fun onCreateOptionsMenu(
    menu: Menu,
    inflater: MenuInflater
  ) {
    inflater.inflate(R.menu.menu_task_map, menu)
    super.onCreateOptionsMenu(menu, inflater)
    // Runs after inflation because it looks up items from menu_task_map.
    setupSearchMenu(menu)
  }
  
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(
    R.layout.fragment_map_task,
    container,
    false
  )
  
  /**
   * The location layer is enabled without a permission check in this method.
   */
  @SuppressLint("MissingPermission")
  override fun onMapReady(googleMap: GoogleMap) {
    DebugLog.logDebug("taskdebug dismissProgress from initialization")
    // Balances the showProgress made in onViewCreated before getMapAsync.
    dismissProgress()
    googleMap.isMyLocationEnabled = true
    googleMap.uiSettings.isMyLocationButtonEnabled = true
    // The listener returns true, which under the GoogleMap API consumes the click and skips the
    // default marker behaviour.
    googleMap.setOnMarkerClickListener { onMarkerClicked(it) }
    // Stored before refreshMarkers so the presenter's calls into addMarker and addPolyline reach
    // the map.
    this.googleMap = googleMap
    DebugLog.logDebug("taskdebug ready")
    presenter.refreshMarkers()
  }
  
  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      R.id.menu_refresh_task -> {
        DebugLog.logDebug("taskdebug showProgress from refresh")
        // The sheet is hidden and the progress count raised before the fetch starts.
        bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
        showProgress()
        presenter.fetchTasks()
        true
      }
      R.id.menu_scan_barcode -> {
        // The scan result returns through onActivityResult.
        IntentIntegrator.forSupportFragment(this).initiateScan()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  
  override fun onPause() {
    presenter.onStop()
    mapFragment?.onPause()
    super.onPause()
  }
  
  override fun onResume() {
    mapFragment?.onResume()
    presenter.onResume()
    super.onResume()
  }
  
  override fun onStart() {
    mapFragment?.onStart()
    super.onStart()
  }
  
  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    DebugLog.logDebug("taskdebug showProgress from initialization")
    showProgress()
    setupViews()
    // The cast requires the fragment_map entry in the layout to be a SupportMapFragment.
    mapFragment = (
      childFragmentManager.findFragmentById(
        R.id.fragment_map
      ) as SupportMapFragment
    ).also {
      it.getMapAsync(this)
    }
    DebugLog.logDebug("taskdebug view created")
    presenter.refreshTaskSummaries()
    presenter.showSummary()
    // A one-shot flag: it is cleared once read, so the fetch runs once per setting. When offline
    // the flag is still cleared, and neither fetchTasks nor fetchItem runs.
    val shouldFetch = PrefsStore.getBoolean(
      "SHARED_FETCH_TASK_DATA", false
    )
    if (shouldFetch) {
      DebugLog.logDebug("taskdebug fetch")
      PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", false)
      if (AppTools.isNetworkConnected(parentActivity)) {
        DebugLog.logDebug("taskdebug showProgress from fetch task")
        showProgress()
        presenter.fetchTasks()
      }
    } else {
      presenter.fetchItem()
    }
  }
  
  override fun onStop() {
    mapFragment?.onStop()
    super.onStop()
  }
  
  override fun onDestroy() {
    unregisterReceiver()
    mapFragment?.onDestroy()
    super.onDestroy()
  }
  
  /**
   * The marker the map returns goes to the presenter; if the map is not ready nothing is added or
   * reported.
   */
  fun addMarker(marker: MarkerOptions) {
    googleMap?.run {
      addMarker(marker)
    }?.let { presenter.onMarkerSelected(it) }
  }
  
  /**
   * Sent only while the current activity is a MainActivity, and dropped otherwise. The action
   * differs from the "task-changes" filter, so this fragment's own receiver does not get it.
   */
  fun broadcastCloseMessage(message: TaskForceCloseMessage) {
    val intent = Intent("INTENT_RECEIVER_TASK_DATA_CHANGED")
    val activity = PaketDriverV2App.currentActivity
    if (activity == null || activity !is MainActivity) return
    val manager = LocalBroadcastManager.getInstance(activity.applicationContext)
    intent.putExtra("EXTRA_MESSAGE_CLOSE_TASK", message.code)
    manager.sendBroadcast(intent)
  }
  
  /**
   * As in addMarker, the returned polyline is handed to the presenter as the selected route.
   */
  fun addPolyline(polylineOptions: PolylineOptions) {
    googleMap?.run {
      addPolyline(polylineOptions)
    }?.let { presenter.setSelectedRoute(it) }
  }
  
  fun clearMap() {
    googleMap?.clear()
  }
  
  fun collapseBottomSheet() {
    bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
  }
  
  /**
   * Called from the field initializer; every received intent goes to the presenter with its
   * context.
   */
  fun createReceiver() = object : BroadcastReceiver() {
    override fun onReceive(
      context: Context?,
      intent: Intent
    ) {
      presenter.handleTaskIntent(context, intent)
    }
  }
  
  // The dialog is shared by overlapping loads and only closed by the last one.
  fun dismissProgress() {
    // Example: two showProgress calls give a count of 2. The first dismiss leaves 1 and keeps the
    // dialog. The second sees 1, closes the dialog and leaves 0. A further dismiss keeps the count
    // at 0.
    if (progressCount == 1) {
      progressDialog?.dismiss()
      progressDialog = null
    }
    progressCount = if (progressCount > 0) --progressCount else 0
    DebugLog.logDebug("taskdebug dismissProgress $progressCount")
  }
  
  /**
   * Collapsed and expanded both count as showing; hidden, dragging, settling or a missing sheet
   * give false.
   */
  fun isBottomSheetExpanded() =
    bottomSheet?.state == BottomSheetBehavior.STATE_COLLAPSED ||
      bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED
  
  fun isProgressShowing() = progressDialog?.isShowing ?: false
  
  fun moveCamera(latLng: LatLng, zoom: Float = 16f) {
    googleMap?.moveCamera(
      CameraUpdateFactory.newLatLngZoom(
        latLng, zoom
      )
    )
  }
  
  /**
   * The marker snippet goes to the presenter with the position, and true consumes the click.
   */
  fun onMarkerClicked(marker: Marker): Boolean {
    presenter.showTaskSummary(marker.position, marker.snippet)
    bottomSheet?.state = BottomSheetBehavior.STATE_COLLAPSED
    return true
  }
  
  fun onDetailChipClick(view: View) {
    presenter.clearRoutes()
    presenter.moveToDoneTask()
  }
  
  /**
   * Keeps exactly one of the two chips checked. The checked chip becomes unclickable so a tap
   * cannot uncheck it. Setting the other chip's isChecked fires its own listener synchronously, so
   * checking done first runs onOngoingChecked(false), which calls showTasksForStatus(ONGOING),
   * then this method shows DONE last.
   */
  fun onDoneChecked(view: CompoundButton, isChecked: Boolean) {
    view.isClickable = !isChecked
    requireView().findViewById<Chip>(R.id.chip_task_ongoing).isClickable =
      isChecked
    requireView().findViewById<Chip>(R.id.chip_task_ongoing).isChecked =
      !isChecked
    presenter.showTasksForStatus(TaskStatus.DONE)
  }
  
  /**
   * Mirror of onDoneChecked, with the roles of the two chips swapped.
   */
  fun onOngoingChecked(view: CompoundButton, isChecked: Boolean) {
    DebugLog.logDebug("taskdebug checked ongoing detail")
    view.isClickable = !isChecked
    requireView().findViewById<Chip>(R.id.chip_task_detail).isClickable =
      isChecked
    requireView().findViewById<Chip>(R.id.chip_task_detail).isChecked =
      !isChecked
    presenter.showTasksForStatus(TaskStatus.ONGOING)
  }
  
  fun onOngoingChipClick(view: View) {
    presenter.resetMap()
    presenter.moveToOngoingTask()
  }
  
  /**
   * Stores the status and selected id, then rebuilds the download queue with only this task. The
   * task is then saved as selected with isDetailOnly, and global and page caches are cleared
   * before MainActivity starts. An empty local task stops here only when context is not null.
   */
  fun openTaskDetail(
    context: Context?,
    data: Map<String, Any?>,
    isDetailOnly: Boolean
  ) {
    val intent = Intent(context, MainActivity::class.java).apply {
      putExtra("EXTRA_TASK_FLOW", "${data["flow"]}")
      putExtra("EXTRA_IS_DETAIL_ONLY", isDetailOnly)
    }
    // Status is matched case-insensitively; any value other than DONE is stored as an empty
    // string.
    if ("${data["taskStatus"]}".equals("DONE", true)) {
      PrefsStore.putString("SHARED_CURRENT_TASK_STATUS", "DONE")
    } else {
      PrefsStore.putString("SHARED_CURRENT_TASK_STATUS", "")
    }
    val taskId = "${data["taskId"]}"
    PrefsStore.putString("SHARED_SELECTED_TASK_ID", taskId)
    AppGlobals.downloadQueue.clear()
    val task = ControllerDb.readTask(taskId) as MutableMap<String, Any>
    if (task.isEmpty() && context != null) {
      AppTools.showMessage(context,
        getString(R.string.info_task_not_available))
      return
    }
    task["last_updated_from"] = "Mobile"
    AppGlobals.downloadQueue[taskId] = task
    // Shadows the data parameter; the task is reloaded as the selected task after being queued,
    // and the non-null assertion throws if none is found.
    val data = AppTools.getSelectedTask(taskId)!!
    data["isDetailOnly"] = isDetailOnly
    AppTools.saveSelectedTask(data)
    PaketDriverV2App.globalData.clear()
    MainActivity.pageCache.clear()
    ControllerDb.clearComponentValues()
    context?.startActivity(intent)
  }
  
  /**
   * Unregistering first means repeated calls never register the receiver twice; it does nothing
   * without a context.
   */
  fun registerReceiver() {
    context?.also {
      LocalBroadcastManager.getInstance(it).also { manager ->
        manager.unregisterReceiver(receiver)
        manager.registerReceiver(
          receiver,
          IntentFilter("task-changes")
        )
      }
    }
  }
  
  /**
   * Nothing happens if the view is gone.
   */
  fun setChipText(taskStatus: TaskStatus, text: String) {
    val chip = if (taskStatus == TaskStatus.DONE) {
      view?.findViewById<Chip>(R.id.chip_done_detail)
        ?: return
    } else {
      view?.findViewById<Chip>(R.id.chip_ongoing_detail)
        ?: return
    }
    chip.text = text
  }
  
  /**
   * The scan-barcode item is visible only while the search field is expanded.
   */
  fun setupSearchMenu(menu: Menu) {
    menu.findItem(R.id.menu_search_task)
      ?.also { item ->
        val scanBarcodeItem = menu.findItem(R.id.menu_scan_barcode)
        item.setOnActionExpandListener(
          object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(menu: MenuItem): Boolean {
              scanBarcodeItem.isVisible = false
              return true
            }
            
            override fun onMenuItemActionExpand(menu: MenuItem): Boolean {
              scanBarcodeItem.isVisible = true
              return true
            }
          }
        )
        val searchManager =
          parentActivity.getSystemService(Context.SEARCH_SERVICE) as
            SearchManager
        searchView = (MenuItemCompat.getActionView(item) as SearchView).apply {
          queryHint = getString(R.string.search)
          setSearchableInfo(
            searchManager.getSearchableInfo(
              parentActivity.componentName
            )
          )
          // Both listeners return true, so SearchView treats text changes and submits as handled
          // and skips its default behaviour.
          setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
              override fun onQueryTextChange(newText: String): Boolean {
                return true
              }
              
              override fun onQueryTextSubmit(query: String): Boolean {
                return true
              }
            }
          )
        }
      }
  }
  
  fun setupViews() {
    requireView().findViewById<Chip>(R.id.chip_ongoing_detail).apply {
      setOnClickListener { onOngoingChipClick(it) }
    }
    
    requireView().findViewById<Chip>(R.id.chip_done_detail).apply {
      setOnClickListener { onDetailChipClick(it) }
    }
    
    requireView().findViewById<Chip>(R.id.chip_task_ongoing).apply {
      setOnCheckedChangeListener { view, isChecked ->
        onOngoingChecked(view, isChecked)
      }
    }
    
    requireView().findViewById<Chip>(R.id.chip_task_detail).apply {
      setOnCheckedChangeListener { view, isChecked ->
        onDoneChecked(view, isChecked)
      }
    }
    
    requireView().findViewById<RecyclerView>(R.id.rv_task_summary).apply {
      layoutManager = LinearLayoutManager(
        this@TaskMapFragment.context, LinearLayoutManager.VERTICAL, false
      )
    }
    
    // The sheet starts hidden until a marker is tapped.
    bottomSheet = BottomSheetBehavior.from(
      requireView().findViewById<LinearLayout>(R.id.bottomSheet)
    ).also {
      it.state = BottomSheetBehavior.STATE_HIDDEN
    }
  }
  
  /**
   * Example: "3, 5" gives "contain ongoing tasks in position 3 and 5"; "1,2,4" gives "... 1, 2,
   * and 4"; "7" gives "... 7".
   */
  fun showOngoingPositions(value: String) {
    val positionItems = StringBuilder("contain ongoing tasks in position ")
    val text = value.split(",").let {
      if (it.size == 2) {
        "${positionItems.append("${it[0].trim()} and ${it[1].trim()}")}"
      } else {
        it.forEachIndexed { i, item ->
          val position = item.trim()
          when {
            i == 0 -> positionItems.append(position)
            i != it.size - 1 -> positionItems.append(", $position")
            else -> positionItems.append(", and $position")
          }
        }
        "$positionItems"
      }
    }
    requireView().findViewById<MyTextView>(R.id.tv_ongoing_positions)
      .apply {
        visibility = View.VISIBLE
        setText(text)
      }
  }
  
  // Counts the loads in progress; see dismissProgress.
  fun showProgress() {
    // The dialog is only created here; the count is raised on every call.
    if (progressDialog == null) {
      progressDialog =
        DialogHelper.createProgressDialog(
          parentActivity
        )
    }
    progressCount++
    DebugLog.logDebug("taskdebug showProgress $progressCount")
  }
  
  /**
   * Replaces the adapter each time, so the list always shows only the latest data.
   */
  fun showTaskList(data: List<Map<String, Any?>>, taskStatus: TaskStatus) {
    requireView().findViewById<RecyclerView>(R.id.rv_task_summary).adapter =
      TaskListAdapter(data, taskStatus, this)
  }
  
  /**
   * The positions text is reset and hidden first. Ongoing tasks check the ongoing chip, and the
   * positions line is shown only when there is more than one ongoing task. A done chip is added,
   * unchecked, when both counts are present. Done tasks alone show a checked, unclickable done
   * chip. With no tasks the chip group is hidden.
   */
  fun showTaskSummary(
    location: String,
    onGoingTotal: Int,
    doneTotal: Int,
    onGoingPositions: String?
  ) {
    requireView().findViewById<MyTextView>(R.id.tv_ongoing_positions).setText("")
    requireView().findViewById<MyTextView>(
      R.id.tv_point_title
    ).text = location
    requireView().findViewById<MyTextView>(
      R.id.tv_ongoing_positions
    ).visibility = View.GONE
    requireView().findViewById<ChipGroup>(
      R.id.chipgroup_summary
    ).visibility = View.VISIBLE
    if (onGoingTotal > 0) {
      requireView().findViewById<Chip>(
        R.id.chip_task_ongoing
      ).visibility = View.VISIBLE
      requireView().findViewById<Chip>(
        R.id.chip_task_ongoing
      ).isChecked = true
      requireView().findViewById<Chip>(
        R.id.chip_task_ongoing
      ).text = presenter.buildStatusText(
        TaskStatus.ONGOING,
        onGoingTotal
      )
      if (onGoingTotal > 1 && !onGoingPositions.isNullOrBlank()) {
        showOngoingPositions(onGoingPositions)
      }
      if (doneTotal > 0) {
        requireView().findViewById<Chip>(
          R.id.chip_task_detail
        ).visibility = View.VISIBLE
        requireView().findViewById<Chip>(
          R.id.chip_task_detail
        ).isChecked = false
        requireView().findViewById<Chip>(
          R.id.chip_task_detail
        ).text = presenter.buildStatusText(
          TaskStatus.DONE,
          doneTotal
        )
        requireView().findViewById<Chip>(
          R.id.chip_task_detail
        ).isClickable = true
        requireView().findViewById<Chip>(
          R.id.chip_task_ongoing
        ).isClickable = true
      } else {
        requireView().findViewById<Chip>(
          R.id.chip_task_detail
        ).visibility = View.GONE
        // With only ongoing tasks the sole chip is locked, so it cannot be unchecked.
        requireView().findViewById<Chip>(
          R.id.chip_task_ongoing
        ).isClickable = false
      }
    } else if (doneTotal > 0) {
      requireView().findViewById<Chip>(
        R.id.chip_task_ongoing
      ).visibility = View.GONE
      requireView().findViewById<Chip>(
        R.id.chip_task_detail
      ).visibility = View.VISIBLE
      requireView().findViewById<Chip>(
        R.id.chip_task_detail
      ).isChecked = true
      requireView().findViewById<Chip>(
        R.id.chip_task_detail
      ).isClickable = false
      requireView().findViewById<Chip>(
        R.id.chip_task_detail
      ).text = presenter.buildStatusText(
        TaskStatus.DONE,
        doneTotal
      )
    } else {
      requireView().findViewById<ChipGroup>(
        R.id.chipgroup_summary
      ).visibility = View.GONE
    }
  }
  
  fun showUnlocatedCount(count: Int) {
    // A zero or negative count hides the chip.
    if (count > 0) {
      requireView().findViewById<Chip>(R.id.chip_unlocated)
        .apply {
          visibility = View.VISIBLE
          text = "${getString(R.string.label_unlocated)} ($count)"
        }
    } else {
      requireView().findViewById<Chip>(R.id.chip_unlocated)
        .visibility = View.GONE
    }
  }
  
  /**
   * Does nothing without a context.
   */
  fun unregisterReceiver() {
    context?.let {
      LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
    }
  }
}
