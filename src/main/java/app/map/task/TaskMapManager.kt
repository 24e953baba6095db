/*
 * Keeps the in-memory state behind a task map: task records grouped by parsed coordinates, ordered
 * ongoing and done location lists, the markers placed for those coordinates and the route
 * polyline. loadLocationsByStatus fills tasksByLocation and the two lists from ControllerDb, then
 * saveLocations compares the ongoing order with the persisted one and drops the cached route when
 * it differs. buildMarkerOptions numbers ongoing markers by their positions in ongoingLocations,
 * and nextLocation cycles through a list using doneIndex or ongoingIndex. saveTaskData and
 * updateTasks push server data into the local store, and applyRoute turns a routing response into
 * PolylineOptions. findCursor and removeCursorTask keep tasksByLocation, markers and the lists in
 * step when a task is removed.
 */
package app.map.task

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.paket.mile.R
import app.paket.mile.pojo.PojoTaskDataMapViewCursor
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.TaskStatus

import app.sync.DateUtils
import app.sync.ItemRepository
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.TaskRepository
import app.sync.AppTools

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import org.json.JSONObject

/**
 * Holds task locations, markers and the route for the task map view.
 */
class TaskMapManager {
    /**
     * Keyed by marker position, so a second marker added at the same coordinate replaces the first
     * entry.
     */
    val markers = LinkedHashMap<LatLng, Marker>()
    /**
     * One entry per distinct coordinate, holding its task records in load order; a cursor's index
     * points into one of these lists.
     */
    val tasksByLocation = linkedMapOf<LatLng, MutableList<MutableMap<String, Any?>>>()
    /**
     * Holds one entry per task, so a coordinate shared by several tasks appears several times;
     * positions here become the 1-based marker numbers.
     */
    val ongoingLocations = mutableListOf<LatLng>()
    val doneLocations = mutableListOf<LatLng>()

    /**
     * Wrapped back to 0 by nextDoneIndex and nextOngoingIndex after the last position, and read by
     * nextLocation.
     */
    var doneIndex = 0
    var ongoingIndex = 0

    /**
     * Set to the number of records read by loadLocationsByStatus, including records without a
     * usable location, or from the database by refreshCounts.
     */
    var doneCount = 0
    var ongoingCount = 0

    /**
     * Read once when the manager is created and then changed in place by saveLocations.
     */
    val savedLocations = ControllerDb.readMarkerOngoingOrder()

    var routeOptions: PolylineOptions? = null
    var currentLocation: LatLng? = null

    // Returns the next location in the route, advancing the status-specific index.
    fun nextLocation(taskStatus: TaskStatus): LatLng? {
        // Runs of equal neighbours are returned once, and the list is treated as a cycle. With [A,
        // A, B] and index 0, A differs from the last element B, so A is returned and the index
        // becomes 1. The next call sees A equal to A, advances and recurses to return B, wrapping
        // the index to 0. The recursion ends because more than one distinct value exists. If every
        // entry is equal, the current entry is returned without advancing. An empty list or a
        // stale index throws, which gives null.
        return try {
            when (taskStatus) {
                TaskStatus.DONE -> {
                    if (doneLocations.size == 1) doneLocations[doneIndex]
                    else if (!isSameAsPrevious(doneLocations, doneIndex)) {
                        val value = doneLocations[doneIndex]
                        nextDoneIndex()
                        value
                    } else if (doneLocations.toSet().size > 1) {
                        nextDoneIndex()
                        nextLocation(taskStatus)
                    } else doneLocations[doneIndex]
                }

                else -> {
                    if (ongoingLocations.size == 1) ongoingLocations[ongoingIndex]
                    else if (!isSameAsPrevious(ongoingLocations, ongoingIndex)) {
                        val value = ongoingLocations[ongoingIndex]
                        nextOngoingIndex()
                        value
                    } else if (ongoingLocations.toSet().size > 1) {
                        nextOngoingIndex()
                        nextLocation(taskStatus)
                    } else ongoingLocations[ongoingIndex]
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    // Passes on the available, unexpired items and clears the global items when the stored item is no longer among them.
    fun saveTaskData(rawData: String) {
        // The stored global item id is read before the list is filtered, and it falls back to
        // itemMongoId when _id is absent.
        val id = ControllerDb.readGlobalItem("_id") ?: ControllerDb.readGlobalItem("itemMongoId")
        // Expects a JSON object whose data field is a list of item objects.
        val dataMap: Map<*, *> = ObjectMapper().readValue(rawData, Map::class.java)
        @Suppress("UNCHECKED_CAST")
        val data = dataMap["data"] as MutableList<MutableMap<String, Any>>
        // Latest itemEndTime comes first, and ties are ordered by creation time, oldest first.
        // Both are compared as strings, so the order follows time only when the values sort that
        // way as text.
        val treeMap = data.sortedWith(CreatedAtComparator(ItemEndTimeComparator()))
        val itemList = mutableListOf<MutableMap<String, Any>>()
        for (item in treeMap) {
            if (item["itemStatus"] == "available"
                && !ItemRepository.isItemExpiredCheck(item["itemEndTime"] as String?)
            ) {
                itemList.add(item)
            }
        }
        // Stays true unless a kept item's _id equals the stored id, so a null stored id or an
        // empty list always clears the global items.
        var itemIdOutOfSync = true
        itemList.forEach {
            if (it["_id"].toString() == id) itemIdOutOfSync = false
        }
        if (itemIdOutOfSync) ControllerDb.clearGlobalItems()
        // Uploads run in the sorted order, each with its _id converted to a string.
        for (item in itemList) {
            val itemId = item["_id"].toString()
            SyncTools.uploadItem(item, itemId)
        }
    }

    // Applies task changes and cleans up stale local ongoing tasks.
    fun updateTasks(data: ArrayList<MutableMap<String, Any?>>) {
        val loginName = PrefsStore.getString2("SHARED_USER_NAME", "")
        // Collects the id of every ONGOING entry in data; the cleanup after the loop keeps only
        // these.
        val task = mutableListOf<String>()
        data.forEach {
            val taskId = it["taskId"].toString()
            val status = it["taskStatus"].toString()
            // Computed before any write for this task, so it compares the incoming status with
            // what was stored earlier.
            val statusChanged = DataTools.isTaskIdStatusChanged(status, taskId)

            when {
                status == TaskStatus.DONE.value -> {
                    // Done tasks are only kept for the signed-in user, so a blank user name skips
                    // all of them. Statuses other than DONE and ONGOING are ignored.
                    if (!loginName.isNullOrBlank() && it["taskAssignedTo"] == loginName) {
                        // A task not yet stored is fetched, a stored one is replaced only when its
                        // status changed, and an unchanged one is left alone.
                        if (!ControllerDb.containsTaskList(taskId)) TaskRepository.refreshTask(it, taskId)
                        else if (statusChanged) {
                            ControllerDb.removeTask(taskId)
                            TaskRepository.refreshTask(it, taskId)
                        }
                    }
                }

                status == TaskStatus.ONGOING.value -> {
                    // The new-task flag is true only when the last update came from "Mobile", and
                    // it is only passed in the unchanged-status branch.
                    val isNewTask = it["last_updated_from"].toString() == "Mobile"
                    task.add(taskId)
                    // On a status change the stored copy is rewritten only when isResetByChanged
                    // reports a difference, and the rewrite always uses false as the flag.
                    if (statusChanged) {
                        val taskFile = ControllerDb.readTask(taskId)
                        if (DataTools.isResetByChanged(it, taskFile)) {
                            ControllerDb.removeTask(taskId)
                            ControllerDb.writeTaskToPapers(it, taskId, false)
                        }
                    } else ControllerDb.writeTaskToPapers(it, taskId, isNewTask)
                }
            }
        }

        // Drops every locally stored ongoing task whose id is not in task. This runs
        // once, after the outer loop.
        ControllerDb.readTaskListOngoing(false).forEach { taskId ->
            val id = taskId["taskId"].toString()
            // An empty data list leaves this list empty, so every locally stored ongoing task is
            // removed.
            if (!task.contains(id)) ControllerDb.removeTask(id)
        }
    }

    // Writes the route geometry to the cache and stores it as polyline options.
    fun applyRoute(data: Map<*, *>) {
        // Only the first route is used, and a missing routes or legs field leaves the cache and
        // routeOptions untouched.
        val routes = data["routes"] as MutableList<Map<*, *>>? ?: return
        if (routes.isNotEmpty()) {
            val legs = routes[0]["legs"] as MutableList<Map<*, *>>? ?: return
            if (legs.isNotEmpty()) {
                val polylineOptions = PolylineOptions()
                legs.forEach { leg ->
                    val steps = leg["steps"] as MutableList<MutableMap<String, Any?>>
                    steps.forEach { step ->
                        val intersections = step["intersections"] as MutableList<MutableMap<String, Any?>>
                        intersections.forEach { intersection ->
                            val location = intersection["location"] as MutableList<Double>
                            // Each location is ordered longitude then latitude, hence the swapped
                            // indices: [13.4, 52.5] becomes LatLng(52.5, 13.4). Points from all
                            // legs, steps and intersections are appended in response order.
                            polylineOptions.add(LatLng(location[1].toDouble(), location[0].toDouble()))
                        }
                    }
                }

                // The cache is written before the in-memory field is set; empty routes or legs
                // write neither.
                ControllerDb.writePolylineSource(polylineOptions)
                routeOptions = polylineOptions
            }
        }
    }

    // Loads the ongoing and done task locations from the local database.
    fun loadAllLocations() {
        // Ongoing locations are loaded first, so the saveLocations call inside the done pass sees
        // a complete ongoing list. The lists are appended to rather than replaced, so clear() is
        // needed before reloading.
        loadLocationsByStatus(TaskStatus.ONGOING)
        loadLocationsByStatus(TaskStatus.DONE)
    }

    // Loads the task locations of one status from the local database.
    fun loadLocationsByStatus(taskStatus: TaskStatus) {
        // Done records are read for the signed-in user name, and ongoing records are read without
        // it.
        val taskItems = if (taskStatus == TaskStatus.DONE) {
            val loginName = PrefsStore.getString2("SHARED_USER_NAME", "")
            ControllerDb.readTaskListDone(loginName).also { doneCount = it.size }
        } else {
            ControllerDb.readTaskListOngoing().also { ongoingCount = it.size }
        }

        taskItems.forEach { taskData ->
            if (taskData.containsKey("taskLocationExpected")) {
                // Text such as "52.5, 13.4" is parsed. Blank or unparsable values are skipped, but
                // such records still count towards doneCount or ongoingCount.
                val locationText = taskData["taskLocationExpected"].toString().takeIf { it.isNotBlank() }
                val location = locationText?.let { parseLatLng(it) }

                if (location != null) {
                    // Tasks at the same coordinate share one group but each adds its own entry to
                    // the location list.
                    tasksByLocation.getOrPut(location) { mutableListOf() }.add(taskData as MutableMap<String, Any?>)
                    if (taskStatus == TaskStatus.DONE) doneLocations.add(location)
                    else ongoingLocations.add(location)
                }
            }
        }
        // Updates the saved ongoing order and clears the cached route when it changed.
        saveLocations()
    }

    /**
     * Removes the marker from the map view as well as from markers. The tasksByLocation entry is
     * left to the caller.
     */
    fun removeLocation(location: LatLng) {
        markers.remove(location)?.remove()
        // Every occurrence of the location is dropped from both lists.
        ongoingLocations.removeAll { it == location }
        doneLocations.removeAll { it == location }
    }

    /** Removes one task from the indexed location group and prunes empty location markers. */
    fun removeCursorTask(cursor: PojoTaskDataMapViewCursor): Boolean {
        // Returns false when the cursor's location has no group. The cursor index must be in range
        // for that group.
        val tasks = tasksByLocation[cursor.location] ?: return false
        tasks.removeAt(cursor.index)
        // A whole location is dropped only when the cursor marks its task as the last one there,
        // and removeLocation then clears every list entry for that coordinate.
        if (cursor.isLastTaskDataOnLocation) {
            tasksByLocation.remove(cursor.location)
            removeLocation(cursor.location)
        }
        return true
    }

    fun removeTaskById(taskId: String): Boolean {
        // findCursor sets index and isLastTaskDataOnLocation only for groups of more than one
        // task. A lone task's cursor keeps whatever its constructor gives.
        val cursor = findCursor(taskId) ?: return false
        return removeCursorTask(cursor)
    }

    fun styleRoute(polyline: Polyline) {
        // Alpha 128 makes the line about half transparent; the width is in screen pixels with
        // rounded joints.
        polyline.color = Color.argb(128, 242, 138, 114)
        polyline.width = 7f
        polyline.jointType = JointType.ROUND
    }

    // Refreshes the done and ongoing task counters from the database.
    fun refreshCounts() {
        // Counts come from the database rather than from the loaded lists, so they can differ from
        // the list sizes.
        doneCount = ControllerDb.countTasksByStatus(TaskStatus.DONE)
        ongoingCount = ControllerDb.countTasksByStatus(TaskStatus.ONGOING)
    }

    /**
     * Stores the current ongoing marker order when it differs from the saved one, or when none is saved,
     * and then clears the cached route.
     */
    fun saveLocations() {
        // Any change in ongoing order, not only in content, rewrites the saved order and drops the
        // cached route, so the route has to be fetched again.
        if (ongoingLocations != savedLocations) {
            savedLocations.clear()
            savedLocations.addAll(ongoingLocations)
            ControllerDb.writeMarkerOngoingOrder(savedLocations)
            ControllerDb.removePolylineSource()
        } else if (savedLocations.isEmpty()) {
            savedLocations.addAll(ongoingLocations)
            ControllerDb.writeMarkerOngoingOrder(savedLocations)
            ControllerDb.removePolylineSource()
        }
    }

    fun addMarker(marker: Marker) {
        markers[marker.position] = marker
    }

    /**
     * The Marker objects are not removed from the map view here. The indexes, counts,
     * savedLocations and routeOptions keep their values.
     */
    fun clear() {
        tasksByLocation.clear()
        ongoingLocations.clear()
        doneLocations.clear()
        markers.clear()
    }

    fun resetDoneIndex() {
        doneIndex = 0
    }

    fun resetOngoingIndex() {
        ongoingIndex = 0
    }

    /**
     * "52.5, 13.4" gives LatLng(52.5, 13.4), and a part that is not a number gives null. LatLng
     * clamps latitude to -90..90 and wraps longitude into -180..180.
     */
    fun parseLatLng(text: String): LatLng? {
        return try {
            val locationSplitObj1 = text.substringBefore(",").trim().toDouble()
            val locationSplitObj2 = text.substringAfter(",").trim().toDouble()
            LatLng(locationSplitObj1, locationSplitObj2)
        } catch (none: NumberFormatException) {
            null
        }
    }

    private fun createMarkerIcon(status: TaskStatus): BitmapDescriptor = when (status) {
        // Done tasks get a green default pin and every other status gets azure.
        TaskStatus.DONE -> BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)
        else -> BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)
    }

    /**
     * Used directly when no context is available, so the result falls back to the default pin. A
     * null snippet leaves the info window without text.
     */
    fun createMarkerOptions(
        status: TaskStatus,
        location: LatLng,
        icon: BitmapDescriptor = createMarkerIcon(status),
        snippet: String? = null,
    ): MarkerOptions {
        return MarkerOptions()
            .position(location)
            .icon(icon)
            .snippet(snippet)
    }

    // Renders the marker bubble layout with the given text into a bitmap.
    private fun createMarkerBitmap(context: Context, status: TaskStatus, text: String): Bitmap {
        // Before API 21 the drawable is loaded through the deprecated Resources.getDrawable.
        val level21plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val markerLayouts = inflater.inflate(R.layout.item_marker_map, null)
        val linearLayout: LinearLayout = markerLayouts.findViewById(R.id.layout_marker)
        val textView: TextView = markerLayouts.findViewById(R.id.text_marker)
        if (status == TaskStatus.DONE) {
            if (level21plus) linearLayout.background = context.getDrawable(R.drawable.bg_map_bubble_green)
            else linearLayout.background = context.resources.getDrawable(R.drawable.bg_map_bubble_green)
        } else if (level21plus) linearLayout.background = context.getDrawable(R.drawable.bg_map_bubble_blue)
        else linearLayout.background = context.resources.getDrawable(R.drawable.bg_map_bubble_blue)
        textView.text = text
        // Measuring with UNSPECIFIED lets the layout take its natural size. layout() must run
        // before draw(), and the bitmap matches the measured size.
        markerLayouts.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        markerLayouts.layout(0, 0, markerLayouts.measuredWidth, markerLayouts.measuredHeight)
        val result = Bitmap.createBitmap(markerLayouts.measuredWidth, markerLayouts.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        paint.textSize = AppTools.dpToPx(14).toFloat()
        val x: Float = canvas.width / 2 - 1f
        // Ascent is negative, so the baseline moves down by about half the text height: height 90,
        // ascent -13 and descent 4 give 30 + 9 = 39.
        val y: Float = canvas.height / 3f - (paint.descent() + paint.ascent())
        markerLayouts.draw(canvas)
        // The text is drawn in white bold after the inflated view, which also shows it in its
        // TextView.
        canvas.drawText(text, x, y, paint)
        return result
    }

    fun buildMarkerOptions(context: Context?, location: LatLng, taskStatus: TaskStatus): MarkerOptions {
        // A null context yields the default pin without a snippet.
        return context?.let {
            val markerText = buildMarkerText(lng = location, status = taskStatus)
            // Falls back to "-" when buildMarkerText returns no text, for example for a done
            // location whose first task has no title.
            val mapText = markerText["text"] ?: "-"
            val infoWindowSnippet = markerText["snippet"].takeIf { !it.isNullOrBlank() }
            val markerIcon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(it, taskStatus, mapText))
            createMarkerOptions(status = taskStatus, location = location, icon = markerIcon, snippet = infoWindowSnippet)
        } ?: createMarkerOptions(status = taskStatus, location = location)
    }

    /**
     * Only consecutive repeats are collapsed: [A, A, B, A] gives [A, B, A].
     */
    fun distinctLocations(): List<LatLng> = buildList {
        ongoingLocations.forEach { location ->
            if (isEmpty() || last() != location) add(location)
        }
    }

    /**
     * Produces the "lat, lng" form that parseLatLng reads back.
     */
    fun formatLatLng(latLng: LatLng): String =
        "${latLng.latitude}, ${latLng.longitude}"

    // Builds the marker label ("text") and the info window text ("snippet") for a location.
    private fun buildMarkerText(lng: LatLng, status: TaskStatus): MutableMap<String, String> {
        var taskClients = ""
        var currentMarkerNumber = -1
        var markerInfoWindowText = ""
        // Done markers show the title of the first task at the location only.
        if (status == TaskStatus.DONE) {
            taskClients = tasksByLocation[lng]?.takeIf { it.isNotEmpty() }?.get(0)?.get("taskTitle")?.toString().orEmpty()
        } else {
            val matchedLocations = mutableListOf<LatLng>()
            ongoingLocations.forEachIndexed { index, ongoingLocation ->
                val markerNumber = index + 1
                if (lng == ongoingLocation) {
                    // The first match sets the label number and title, and later matches add their
                    // positions to the snippet. With ongoingLocations [A, B, A] and A titled
                    // "Shop", the snippet is "1,3" and the text is "1. Shop,...".
                    if (currentMarkerNumber < 1) {
                        taskClients = tasksByLocation[lng]?.takeIf { it.isNotEmpty() }?.get(0)?.get("taskTitle")?.toString().orEmpty()
                        markerInfoWindowText = markerNumber.toString()
                        currentMarkerNumber = markerNumber
                    } else markerInfoWindowText += ",$markerNumber"
                    matchedLocations += ongoingLocation
                }
            }
            if (matchedLocations.isNotEmpty()) {
                val mapMarkerText = when {
                    matchedLocations.size == 1 && taskClients.isNotBlank() -> "$currentMarkerNumber. $taskClients"
                    matchedLocations.size == 1 -> currentMarkerNumber.toString()
                    taskClients.isNotBlank() -> "$currentMarkerNumber. $taskClients,..."
                    else -> "$currentMarkerNumber,..."
                }
                return mutableMapOf(
                    "text" to mapMarkerText,
                    "snippet" to markerInfoWindowText,
                )
            }
        }
        // Reached for done locations and for ongoing ones not found in ongoingLocations. The title
        // fills both fields, or the map stays empty.
        return mutableMapOf<String, String>().apply {
            if (taskClients.isNotEmpty()) {
                this["text"] = taskClients
                this["snippet"] = taskClients
            }
        }
    }

    fun toJson() = JSONObject().apply {
        // The user name falls back to "" when none is stored. The time bounds come from DateUtils
        // for the current day.
        put("itemBelongsTo", PrefsStore.getString2("SHARED_USER_NAME", ""))
        put("itemStartTime", DateUtils.startOfDayString())
        put("itemEndTime", DateUtils.endOfDayString())
    }

    // Orders items by end time, latest first.
    private class ItemEndTimeComparator : Comparator<Map<String, Any?>> {
        override fun compare(first: Map<String, Any?>, second: Map<String, Any?>): Int {
            val secondEndTime = second["itemEndTime"].toString()
            val firstEndTime = first["itemEndTime"].toString()
            // Arguments are swapped to get descending order. A missing end time becomes the text
            // "null".
            return compareValues(secondEndTime, firstEndTime)
        }
    }

    // Breaks ties of the given comparator by creation time, oldest first.
    private class CreatedAtComparator(private val delegate: Comparator<Map<String, Any?>>) : Comparator<Map<String, Any?>> {
        override fun compare(first: Map<String, Any?>, second: Map<String, Any?>): Int {
            var result = delegate.compare(first, second)
            if (result == 0) {
                // Falls back from created_at to createdAt, and then to "", so records without
                // either sort first among ties.
                val firstCreatedAt = first["created_at"]?.toString() ?: first["createdAt"]?.toString() ?: ""
                val secondCreatedAt = second["created_at"]?.toString() ?: second["createdAt"]?.toString() ?: ""
                result = compareValues(firstCreatedAt, secondCreatedAt)
            }
            return result
        }
    }

    fun findCursor(taskId: String): PojoTaskDataMapViewCursor? {
        // Returns the first match in group insertion order. The index is the task's position
        // within its location group.
        tasksByLocation.forEach { (location, tasks) ->
            val taskIndex = tasks.indexOfFirst { it["taskId"].toString() == taskId }
            if (taskIndex >= 0) {
                val dataCursor = PojoTaskDataMapViewCursor(taskId, location)
                if (tasks.size > 1) {
                    dataCursor.index = taskIndex
                    dataCursor.isLastTaskDataOnLocation = false
                }
                return dataCursor
            }
        }
        return null
    }

    /**
     * Shows the status value followed by the count in parentheses, for example "X (3)" for a value
     * X and a count of 3.
     */
    fun formatStatusCount(status: TaskStatus, count: Int): String =
        "${status.value} ($count)"

    /**
     * Comes straight from the database, not from the loaded lists.
     */
    fun getTotalCount(): Int = ControllerDb.countTasksWithoutLocation()

    private fun nextDoneIndex(): Int {
        // Wraps to 0 after the last position; otherwise returns the old value while incrementing.
        // nextLocation ignores the return value.
        return if (doneIndex == doneLocations.size - 1) {
            resetDoneIndex()
            doneIndex
        } else doneIndex++
    }

    fun nextOngoingIndex(): Int {
        return if (ongoingIndex == ongoingLocations.size - 1) {
            resetOngoingIndex()
            ongoingIndex
        } else ongoingIndex++
    }

    private fun isSameAsPrevious(list: List<LatLng>, index: Int): Boolean {
        // Index 0 is compared with the last element, so the list is treated as a cycle. An index
        // outside the list throws, and nextLocation turns that into null.
        return list[index] == list[(if (index == 0) list.size else index) - 1]
    }
}
