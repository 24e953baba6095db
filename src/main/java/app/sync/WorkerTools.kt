/*
 * Reports the signed-in worker's data to the server. addDeviceInfo, sendTasks and
 * sendCurrentLocation each build a map and pass it to sendLocation. sendLocation adds the stored
 * location id, fills in the last stored position when the map lacks one, turns the map into JSON
 * and posts it to the worker's location endpoint on API v2. LocationReportCallback only logs the
 * result. refreshTaskList stands apart and reloads the list fragment when it is the one in front.
 */
package app.sync

import android.content.Context
import android.os.Build
import app.api.ApiRequester
import app.api.RequestCallback
import app.paket.mile.R
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.paket.mile.activity.mainpage.TaskListActivity
import com.google.gson.Gson
import org.json.JSONObject
import java.util.HashMap

object WorkerTools {

    /**
     * Logs each outcome of the location post. A body with skipped=true logs its reason, and a body
     * that does not parse as a JSON object still logs as success, with the raw response attached.
     */
    class LocationReportCallback(private val workerId: String) : RequestCallback {
        override fun onSuccess2(clazzSimpleName: String, response: String?) {
            try {
                // A null response becomes "", which JSONObject rejects, so control goes to the
                // catch branch.
                val json = JSONObject(response ?: "")
                if (json.optBoolean("skipped", false)) {
                    val reason = json.optString("reason", "")
                    DebugLog.logDebug("WorkerTools", "patchWorkerData", "skipped: $reason")
                } else {
                    DebugLog.logDebug("WorkerTools", "patchWorkerData", "success")
                }
            } catch (e: Exception) {
                DebugLog.logDebug("WorkerTools", "patchWorkerData", "success: $response")
            }
        }

        override fun onError(error: String?, clazzSimpleName: String) {
            DebugLog.logDebug("WorkerTools", "patchWorkerData", "error: $error")
        }

        override fun onStart() {
            DebugLog.logDebug("WorkerTools", "patchWorkerData", "POST uid=$workerId")
        }

        override fun onFinish() {}
    }

    /**
     * Returns without sending anything when SHARED_UID is blank. It writes into the caller's own
     * map instead of a copy.
     */
    fun sendLocation(context: Context, data: HashMap<String, Any>) {
        val workerId = PrefsStore.getString("SHARED_UID", "")
        if (workerId.isBlank()) return

        // Added only when the stored id is non-blank, and then it overwrites any location_id the
        // caller already put in.
        val locationId = PrefsStore.getString("SHARED_LOCATION_ID", "")
        if (locationId.isNotBlank()) {
            data["location_id"] = locationId
        }

        // Without a full position in the data, fall back to the last stored one
        if (!data.containsKey("lat") || !data.containsKey("lon") || !data.containsKey("timestamp")) {
            val lastLat = PrefsStore.getDouble("SHARED_LAST_LAT_DATA", 0.0)
            val lastLon = PrefsStore.getDouble("SHARED_LAST_LON_DATA", 0.0)
            // A stored coordinate of exactly 0.0 counts as no stored position, so nothing is sent
            // at all.
            if (lastLat != 0.0 && lastLon != 0.0) {
                data["lat"] = lastLat
                data["lon"] = lastLon
                data["timestamp"] = DateUtils.currentMillis()
            } else {
                return
            }
        }

        // Going through Gson and back into JSONObject turns the HashMap, including the nested
        // phone_detail map, into the JSONObject that ApiRequester takes.
        val jsonString = Gson().toJson(data)
        val jsonObject = JSONObject(jsonString)

        val endpoint = "workers/$workerId/location"
        ApiRequester.postToEndpoint(
            endpoint,
            jsonObject,
            WorkerTools::class.java.simpleName,
            LocationReportCallback(workerId),
            "v2"
        )
    }

    /**
     * The default creates a fresh map, while a map passed in gets modified. The device info is
     * sent only if sendLocation finds a position.
     */
    fun addDeviceInfo(context: Context, data: HashMap<String, Any> = HashMap()) {
        data["app_version_name"] = AppTools.getAppVersionName()
        data["appview_version"] = PrefsStore.getString("SHARED_APPVIEW_VERSION", "")
        val phoneDetail = HashMap<String, Any>()
        phoneDetail["brand"] = Build.BRAND
        phoneDetail["model"] = Build.MODEL
        phoneDetail["os_version_code"] = Build.VERSION.RELEASE
        data["phone_detail"] = phoneDetail
        sendLocation(context, data)
    }

    /**
     * The map has no lat, lon or timestamp, so the stored position is always used. If no position
     * is stored, the counts are not sent.
     */
    fun sendTasks(context: Context, pendingTasks: Int, completedTasks: Int) {
        val data = HashMap<String, Any>()
        data["task0"] = pendingTasks
        data["task1"] = completedTasks
        sendLocation(context, data)
    }

    /**
     * Both currentLat and currentLon must be non-null, and they are passed on as they are, without
     * type conversion. The timestamp is the time of this call.
     */
    fun sendCurrentLocation(context: Context, locationData: HashMap<String, Any?>) {
        val currentLat = locationData["currentLat"]
        val currentLon = locationData["currentLon"]
        if (currentLat != null && currentLon != null) {
            val locationMap = HashMap<String, Any>()
            locationMap["lat"] = currentLat
            locationMap["lon"] = currentLon
            locationMap["timestamp"] = DateUtils.currentMillis()
            sendLocation(context, locationMap)
        }
    }

    /**
     * Makes the task list in front fetch its tasks again; any other page in front is left alone.
     */
    fun refreshTaskList(activity: TaskListActivity) {
        (activity.supportFragmentManager.findFragmentById(R.id.fragmentMain) as? ListTaskView)?.fetchTaskData(activity)
    }
}
