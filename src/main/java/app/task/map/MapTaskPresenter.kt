/*
 * Drives the task map fragment. Today's tasks and the available item are fetched through
 * TaskRepository, and the tasks are stored in a TaskMapManager. The presenter then rebuilds
 * markers, the route polyline, status chips and the summary on the fragment. The model is the
 * shared state: tasks grouped by location, ongoing and done counts, cycling indexes, the selected
 * location and the route options. tasksListener, set by attachView, mirrors every count change to
 * the host. The expected order is fetchTasks, then updateTasks, then refreshMarkers.
 * refreshMarkers redraws the route only when the ongoing locations changed or no cached route
 * fits. Task broadcasts arriving through handleTaskIntent patch this state one task at a time.
 */
package app.task.map

import android.content.Context
import android.content.Intent
import android.location.Location
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.LifecycleCallback
import app.map.callback.MapView
import app.map.task.TaskMapManager
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.NotifTools
import app.paket.mile.tools.TaskStatus
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.ItemRepository
import app.sync.LocationCallback
import app.sync.LocationTracker
import app.sync.PrefsStore
import app.sync.TaskRepository
import app.task.list.TaskMapFragment
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import java.util.Locale

class MapTaskPresenter(
    private val view: TaskMapFragment
) {
    /**
     * Owns all map state. resetMap clears it, and loadAllLocations and updateTasks fill it again.
     */
    private val model = TaskMapManager()
    /**
     * Stays null until attachView receives a context that implements MapView; while null, counts
     * only reach the chips.
     */
    private var tasksListener: MapView? = null

    fun onStart() {
        // no-op
    }

    fun onStop() {
        // no-op
    }

    fun onResume() {
        // The stored value "-1" means no task is pending; takeIf turns it into null.
        val lastCreatedTaskId = PrefsStore.getString("SHARED_LAST_CREATED_TASK_ID", "-1")
            .takeIf { it != "-1" }

        // A freshly created task takes priority. It is opened and the method returns, so the item
        // expiry check is skipped on this resume.
        if (lastCreatedTaskId != null) {
            view.dismissProgress()
            val task = ControllerDb.readTask(lastCreatedTaskId)
            view.openOngoingTask(view.requireContext(), task)
            // Resetting to "-1" makes the task open only once, not on every later resume.
            PrefsStore.putString("SHARED_LAST_CREATED_TASK_ID", "-1")
            return
        }

        // fetch new item when item is expired
        if (!view.isProgressShowing()) {
            // The expiry check runs only when no progress dialog is visible; while one shows,
            // nothing is fetched on this resume.
            if (ItemRepository.isItemExpiredCheck()) {
                fetchItem()
            }
        }
    }

    fun onPause() {
        model.saveLocations()
    }

    fun attachView(context: Context) {
        // A safe cast: a context that is not a MapView leaves tasksListener null instead of
        // throwing.
        tasksListener = context as? MapView
    }

    fun refreshTaskSummaries() {
        // Each call pushes both counts to tasksListener, so the host receives two updates, first
        // after the ongoing chip and then after the done chip.
        updateTaskStatus(TaskStatus.ONGOING)
        updateTaskStatus(TaskStatus.DONE)
    }

    fun showSummary() {
        view.showUnlocatedCount(model.getTotalCount())
    }

    fun resetMap() {
        model.clear()
        view.clearMap()
    }

    fun clearMarkers() {
        // Only the done-task cycling index is reset; nothing is removed from the view.
        model.resetDoneIndex()
    }

    fun clearRoutes() {
        // Only the ongoing cycling index is reset; the drawn polyline stays.
        model.resetOngoingIndex()
    }

    fun fetchItem() {
        // A fragment with no context ends the fetch before any request is made.
        val activityContext: Context = view.getContext() ?: return

        DebugLog.logDebug("exacode showProgress from fetch item")
        TaskRepository.fetchAvailableItems(
            activityContext,
            object : RequestCallback {
                override fun onSuccess2(clazzSimpleName: String, jsonString: String?) {
                    jsonString?.let {
                        model.saveTaskData(it)

                        // The global item is looked up under "_id" first, then under
                        // "itemMongoId". Only when both are missing is the item posted, with a
                        // version string such as "v3" when getApiVersion gives 3.
                        val oldData = ControllerDb.readGlobalItem("_id")
                            ?: ControllerDb.readGlobalItem("itemMongoId")

                        if (oldData == null) {
                            val version = "v" + ItemRepository.getApiVersion()
                            postTaskItem(version, activityContext)
                        }
                    }

                    DebugLog.logDebug("exacode dismissProgress from fetch item")
                    // Progress is dismissed on success even when the response body was null.
                    view.dismissProgress()
                }

                override fun onError(jsonString: String?, clazzSimpleName: String) {
                    DebugLog.logDebug("exacode dismissProgress from fetch item")
                    view.dismissProgress()
                }

                // This callback's onFinish is empty, so progress is dismissed inside onSuccess2
                // and onError.
                override fun onStart() {
                    view.showProgress()
                }

                override fun onFinish() {}
            }
        )
    }


    fun fetchTasks() {
        TaskRepository.fetchTodayTasks(
            view.requireContext(),
            object : RequestCallback {
                override fun onSuccess2(clazzSimpleName: String, jsonString: String?) {
                    val mapper = ObjectMapper()
                    // A null body and a parse failure both give null, and then only progress is
                    // dismissed.
                    val responseObj = try {
                        jsonString?.let { mapper.readValue(it, Map::class.java) }
                    } catch (e: Exception) {
                        null
                    }
                    if (responseObj == null) {
                        view.dismissProgress()
                        return
                    }

                    val rawData = responseObj["data"]
                    // When data is not a list of maps, or is empty, the stored tasks stay as they
                    // were, but markers and chips below are still rebuilt from them.
                    val dataList = rawData as? ArrayList<MutableMap<String, Any?>>
                    if (dataList != null && dataList.isNotEmpty()) {
                        model.updateTasks(dataList)
                        // Notifications are updated only while the fragment still has a context.
                        view.context?.let { ctx ->
                            NotifTools.updateAllTaskNotifs(ctx)
                            NotifTools.sendRedDotBroadcast(ctx, false)
                        }
                    }
                    // The user may have left the map: the tasks are stored, the markers need its view.
                    if (view.view == null) return

                    // Runs after updateTasks, so markers, chips and the summary all read the new
                    // task data.
                    refreshMarkers()
                    refreshTaskSummaries()
                    showSummary()
                    view.dismissProgress()
                    DebugLog.logDebug("exacode dismissProgress from fetch task")
                }

                override fun onError(jsonString: String?, clazzSimpleName: String) {
                    DebugLog.logDebug("exacode dismissProgress from fetch task")
                    view.dismissProgress()
                    // The raw error body, possibly null, is shown to the user.
                    view.showToast(jsonString)
                }

                override fun onStart() {
                }

                override fun onFinish() {
                }
            }
        )

        // The item fetch starts right after the task request, without waiting for its response.
        fetchItem()
    }

    /**
     * With newCount, the matching model counter is overwritten first; without it, the stored
     * counter is shown. Example: (ONGOING, 4) sets ongoingCount to 4, builds the chip text from
     * formatStatusCount(ONGOING, 4), and sends (4, doneCount) to tasksListener.
     */
    fun updateTaskStatus(
        status: TaskStatus,
        newCount: Int? = null
    ) {
        val count = newCount ?: run {
            if (status == TaskStatus.DONE) {
                model.doneCount
            } else {
                model.ongoingCount
            }
        }

        newCount?.let {
            if (status == TaskStatus.DONE) {
                model.doneCount = it
            } else {
                model.ongoingCount = it
            }
        }

        val displayText = buildStatusText(status, count)
        view.setChipText(status, displayText)

        tasksListener?.updateTaskCounts(
            model.ongoingCount,
            model.doneCount
        )
    }

    /**
     * A null count falls back to the model counter for that status; DONE reads doneCount, and
     * every other status reads ongoingCount.
     */
    fun buildStatusText(status: TaskStatus, count: Int?): String {
        val displayCount = count ?: if (status == TaskStatus.DONE) {
            model.doneCount
        } else {
            model.ongoingCount
        }
        return model.formatStatusCount(status, displayCount)
    }

    fun showTasksForStatus(
        status: TaskStatus,
        predefinedTasks: List<Map<String, Any?>>? = null
    ) {
        // A given list wins. Otherwise the tasks at currentLocation are filtered by comparing the
        // toString of taskStatus with status.value, so a missing key becomes "null".
        val tasksList = predefinedTasks ?: model.tasksByLocation[model.currentLocation]
            ?.filter { it["taskStatus"].toString() == status.value }
        if (tasksList != null) {
            view.showTaskList(tasksList.toMutableList(), status)
        } else {
            // A location missing from the map, or no location selected, gives an empty list plus a
            // toast.
            view.showTaskList(arrayListOf(), status)
            view.showToast("There is no task data available in this location")
        }
    }

    fun getView(): TaskMapFragment = view

    fun moveToCurrentLocation() {
        // The camera moves on each fix the callback receives; the isMocked flag is not used.
        LocationTracker.startLocationUpdates(
            view.requireContext(),
            object : LocationCallback {
                override fun onSucceed(location: Location, isMocked: Boolean) {
                    val current = LatLng(location.latitude, location.longitude)
                    view.moveCamera(current)
                    DebugLog.logDebug("exacode move here")
                }

                override fun onFailed(message: String) {
                    view.showToast(message)
                }
            }
        )
    }

    fun moveToRouteStart() {
        // Both cycling indexes restart and the ongoing one is advanced once. The camera targets
        // the first ongoing location whatever the index is.
        model.resetOngoingIndex()
        model.resetDoneIndex()
        model.nextOngoingIndex()

        val locations = model.ongoingLocations
        if (locations.isNotEmpty()) {
            val start = locations.first()
            view.moveCamera(start)
        }
    }

    fun moveToDoneTask() {
        // A null from nextLocation leaves the camera where it is.
        val target = model.nextLocation(TaskStatus.DONE) ?: return
        view.moveCamera(target)
    }

    fun moveToOngoingTask() {
        val target = model.nextLocation(TaskStatus.ONGOING) ?: return
        view.moveCamera(target)
    }

    fun showTaskSummary(location: LatLng, s: String?) {
        // An unknown location shows a toast and leaves currentLocation unchanged.
        val tasksAtLocation = model.tasksByLocation[location] ?: run {
            view.showToast("There is no task data available in this location")
            return
        }

        val locationLabel = model.formatLatLng(location)
        val ongoingList = tasksAtLocation.filter { it["taskStatus"].toString() == TaskStatus.ONGOING.value }
        val doneList = tasksAtLocation.filter { it["taskStatus"].toString() == TaskStatus.DONE.value }
        val ongoingSize = ongoingList.size
        val doneSize = doneList.size

        // Storing the location lets a later showTasksForStatus call without a list filter this
        // same spot.
        model.currentLocation = location
        view.showTaskSummary(locationLabel, ongoingSize, doneSize, s)

        // Ongoing tasks are listed first. For example, 2 ongoing and 3 done show the summary with
        // 2 and 3 and list the ongoing pair.
        if (ongoingSize > 0) {
            showTasksForStatus(TaskStatus.ONGOING, ongoingList)
        } else if (doneSize > 0) {
            showTasksForStatus(TaskStatus.DONE, doneList)
        } else {
            view.showToast("There is no task data available in this location")
        }
    }

    /**
     * Reads EXTRA_TASK_ID and reloads that task from the database, where an empty map counts as
     * missing. A task still available to the user is merged into the map. Otherwise it is removed
     * and the ongoing count is recounted.
     */
    fun handleTaskIntent(contextInner: Context?, it: Intent?) {
        if (it != null) {
            val id = it.getStringExtra("EXTRA_TASK_ID")
            if (id != null) {
                val newTask = ControllerDb.readTask(id)?.takeIf { task -> task.isNotEmpty() }
                if (newTask != null) {
                    /// update selected task
                    if (DataTools.isTaskAvailableToUser(newTask)) {
                        val newTaskStatus = newTask["taskStatus"].toString()
                        // The cursor gives the task's location key and its index there. prevTask
                        // is an empty map when the task is not on the map yet.
                        val cursor = model.findCursor(id)
                        val prevTask = cursor?.let {
                            model.tasksByLocation[it.location]?.get(it.index)
                        } ?: mutableMapOf()

                        if (newTaskStatus.equals(TaskStatus.ONGOING.value, ignoreCase = true)) {
                            // Ongoing tasks get their label and files prepared before any map
                            // change.
                            DataTools.ensureTaskLabel(getView().requireContext(), newTask, false)
                            ControllerFile.handleTaskFiles(getView().context, newTask as Map<String, Any>)
                        }

                        // A task new to the map triggers a rebuild only when it has an expected
                        // location, and the method returns before handleComingSoon.
                        if (prevTask.isEmpty()) {
                            val locationExpected = newTask["taskLocationExpected"]?.toString()
                            if (!locationExpected.isNullOrBlank()) {
                                refreshMarkers()
                                refreshTaskSummaries()
                            }
                            return
                        }

                        val prevTaskStatus = prevTask["taskStatus"].toString()
                        val locationExpected = newTask["taskLocationExpected"]?.toString()
                        if (!locationExpected.isNullOrBlank()) {
                            val statusChanged = !newTaskStatus.equals(prevTaskStatus, ignoreCase = true)
                            // A changed status forces a rebuild only when the task was ongoing
                            // before. A done task that turns ongoing is left as drawn.
                            if (statusChanged) {
                                if (prevTaskStatus.equals(TaskStatus.ONGOING.value, ignoreCase = true)) {
                                    refreshMarkers()
                                    refreshTaskSummaries()
                                }
                            } else {
                                // With an unchanged status, an ongoing task with no changed fields
                                // returns early and skips handleComingSoon. A done task always
                                // redraws markers here, but not the chips.
                                val wasDone = prevTaskStatus.equals(TaskStatus.DONE.value, ignoreCase = true)
                                val changedData = DataTools.isUpdateChanged(prevTask, newTask)
                                if (!wasDone && !changedData) {
                                    return
                                }
                                refreshMarkers()
                            }
                        } else {
                            // A task that lost its expected location is dropped from the model
                            // through its cursor, with no marker redraw.
                            cursor?.let { model.removeCursorTask(it) }
                        }

                        DataTools.handleComingSoon(newTask)
                        return
                    }

                    //// update deleted task
                    val status = newTask["taskStatus"].toString().lowercase(Locale.ENGLISH)
                    if (status == TaskStatus.ONGOING.value) {
                    }
                    // Removed from both the model and the database. The ongoing chip is then set
                    // from a fresh database count, and markers are not redrawn.
                    model.removeTaskById(id)
                    ControllerDb.removeTask(id)
                    val newOngoingLeft = ControllerDb.countTasksByStatus(TaskStatus.ONGOING)
                    updateTaskStatus(TaskStatus.ONGOING, newOngoingLeft)
                }
            }
        }
    }

    fun onMarkerSelected(marker: Marker) {
        // The selected marker is handed to the model.
        model.addMarker(marker)
    }

    fun refreshMarkers() {
        // A copy is taken before resetMap clears the model, and it is compared afterwards to
        // decide whether the route must be requested again.
        val oldOngoing = model.ongoingLocations.toMutableList()

        resetMap()
        model.loadAllLocations()

        model.tasksByLocation.forEach { (position, tasks) ->
            val chosenStatus = when {
                tasks.size == 1 -> {
                    tasks.first()["taskStatus"]?.takeIf { it == TaskStatus.DONE.value }
                        ?: TaskStatus.ONGOING.value
                }

                else -> {
                    tasks.filter { it["taskStatus"] == TaskStatus.ONGOING.value }
                        .takeIf { ongoing -> ongoing.isEmpty() }
                        ?.let { TaskStatus.DONE.value }
                        ?: TaskStatus.ONGOING.value
                }
            }
            val markerStatus = if (chosenStatus == TaskStatus.DONE.value) {
                TaskStatus.DONE
            } else {
                TaskStatus.ONGOING
            }

            val markerOptions = model.buildMarkerOptions(view.context, position, markerStatus)
            view.addMarker(markerOptions)
        }

        // With no ongoing locations, the camera goes to the device position and no route is drawn.
        if (model.ongoingLocations.isEmpty()) {
            moveToCurrentLocation()
        } else {
            // A route is handled only for two or more ongoing locations; without a context nothing
            // is drawn.
            if (model.ongoingLocations.size > 1) {
                view.context?.let { ctx ->
                    if (oldOngoing.isEmpty()) {
                        val cachedOrder = ControllerDb.readMarkerOngoingOrder()
                        if (cachedOrder.isNotEmpty() && cachedOrder == model.ongoingLocations) {
                            val cachedPolyline = ControllerDb.readPolylineSource()
                            if (cachedPolyline != null) {
                                model.routeOptions = cachedPolyline
                                view.addPolyline(cachedPolyline)
                            } else {
                                drawRoute(ctx)
                            }
                        } else {
                            drawRoute(ctx)
                        }
                    } else if (oldOngoing != model.ongoingLocations) {
                        drawRoute(ctx)
                    } else {
                        // For an unchanged list, the in-memory route is used first, then the
                        // cached source, which is also kept in the model. A request is the last
                        // resort.
                        val displayPolyline = model.routeOptions
                            ?: ControllerDb.readPolylineSource()?.also { model.routeOptions = it }
                        if (displayPolyline != null) {
                            view.addPolyline(displayPolyline)
                        } else {
                            drawRoute(ctx)
                        }
                    }
                }
            }

            // The camera moves only after markers and route are placed.
            moveToRouteStart()
        }
    }

    fun drawRoute(context: Context) {
        // Offline, nothing is requested, so the map stays without a route after the reset.
        if (!AppTools.isNetworkConnected(context)) {
            return
        }

        // At least two distinct points are needed for a route request.
        if (model.distinctLocations().size > 1) {
            ApiRequester.requestRoute(
                model.distinctLocations(),
                MapTaskPresenter::class.java.simpleName,
                object : RequestCallback {
                    override fun onStart() {
                        view.showProgress()
                    }

                    override fun onSuccess2(clazzSimpleName: String, jsonString: String?) {
                        val mapper = ObjectMapper()
                        val data = mapper.readValue(jsonString, Map::class.java)
                        // applyRoute fills routeOptions from the response; the polyline is drawn
                        // only if that leaves it non-null.
                        model.applyRoute(data)
                        model.routeOptions?.let { routeOptions ->
                            view.addPolyline(routeOptions)
                        }
                    }

                    override fun onError(jsonString: String?, clazzSimpleName: String) {
                        view.showToast("Failed to generate route. ${jsonString.orEmpty()}")
                    }

                    // Runs for success and error alike, so progress closes either way.
                    override fun onFinish() {
                        view.dismissProgress()
                    }
                }
            )
        }
    }

    /**
     * Posts the model's JSON with the given version. Only progress is handled; the result of the
     * post is not read.
     */
    fun postTaskItem(version: String, context: Context) {
        DebugLog.logDebug("exacode showProgress from post item")
        ItemRepository.postItem(
            context,
            model.toJson(),
            version,
            object : LifecycleCallback {
                override fun onFinish() {
                    DebugLog.logDebug("exacode dismissProgress from post item")
                    view.dismissProgress()
                }

                override fun onStart() {
                    view.showProgress()
                }
            }
        )
    }

    fun setSelectedRoute(polyline: Polyline) {
        // Styling of the tapped route is left to the model.
        model.styleRoute(polyline)
    }
}
