/*
 * Keeps the device's task and item data in step with the server through queues in ControllerDb.
 * updateTask merges a change into the stored task, saves it and broadcasts it. It then either
 * queues the task under a strictly increasing key or PATCHes it at once. startSync drains the
 * queues: it starts the image upload, whose clear callback starts the HTTP and item request
 * services, and it also starts DownloadService. uploadImage shrinks and compresses a stored photo
 * based on organization settings before sending it to S3. The fetch methods issue GET requests
 * only when the network is connected and report no_internet_connection otherwise.
 */
package app.sync

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.service.DownloadService
import app.paket.mile.service.HttpRequestService
import app.paket.mile.service.ItemRequestService
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.UploadImage
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.RangeCallback

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

object TaskRepository {
    const val TASK_PATH = "task"
    /**
     * A getter, so it picks up the current ApiRequester.baseUrl on each read instead of the value
     * present at first load.
     */
    val TASK_API_URL get() = "${ApiRequester.baseUrl}v2/task"

    /**
     * The last key handed out by nextQueueKey, shared by every caller of this object.
     */
    private var lastQueueMillis = 0L

    @Synchronized
    fun nextQueueKey(): String {
        val now = DateUtils.currentMillis()
        // Keys strictly increase even when the clock stalls or steps back. Example: last=1000 and
        // now=1000 gives 1001; if now is then 999, the result is 1002. @Synchronized keeps
        // concurrent callers from getting the same key.
        lastQueueMillis = if (now > lastQueueMillis) now else lastQueueMillis + 1
        return lastQueueMillis.toString()
    }

    /**
     * Sends a local broadcast whose action is receiverName and whose EXTRA_TASK_ID is taskId. Only
     * receivers registered with LocalBroadcastManager in this process get it.
     */
    fun broadcastTaskChange(
        context: Context,
        taskId: String,
        receiverName: String,
    ) {
        LocalBroadcastManager
            .getInstance(context)
            .sendBroadcast(
                Intent(receiverName)
                    .putExtra("EXTRA_TASK_ID", taskId),
            )
    }

    /**
     * Returns true and marks the task deleted only for a task created on mobile, never updated
     * since creation, and older than delayMillis. Otherwise it returns false and leaves the task
     * untouched.
     */
    fun removeUnusedTask(
        context: Context,
        taskOngoingPaper: MutableMap<String, Any?>,
        delayMillis: Long,
    ): Boolean {
        if (taskOngoingPaper["taskCreatedFrom"] != "Mile Mobile") return false
        // Equal timestamps mean no update has been made since creation, so the task is taken as
        // unused.
        if (taskOngoingPaper["updated_at"] != taskOngoingPaper["created_at"]) return false

        val created =
            if (taskOngoingPaper.containsKey("taskCreatedTime")) {
                // taskCreatedTime is parsed with a fixed +0700 offset appended. A missing key
                // yields "", which the next check rejects.
                DateUtils.dateToMillisString(taskOngoingPaper["taskCreatedTime"].toString() + " +0700")
            } else {
                ""
            }
        if (created.isBlank()) return false
        // Example: created=1,000,000 ms and delayMillis=60,000 means the task is left alone until
        // the clock reaches 1,060,000.
        if (DateUtils.currentMillis() < (created.toLong() + delayMillis)) return false

        // If the task queue already holds a mobile deletion for this task, offlineMode is
        // false. The change is then only saved locally and is not queued again.
        markTaskDeleted(context, taskOngoingPaper, !isTaskDeleted(taskOngoingPaper["taskId"].toString()))
        return true
    }

    /**
     * Appends a sync-history entry that records the API fetch, then saves the task under taskId.
     */
    fun refreshTask(
        task: MutableMap<String, Any?>,
        taskId: String,
    ) {
        SyncTools.appendSyncHistory(task, "fetch from API after opening app")
        ControllerDb.writeTaskToPapers(task, taskId, false)
    }

    fun cacheDownloadedTask(objDownload: Map<String, Any?>) {
        // The current time in milliseconds, moved past the previous key when needed, is the queue
        // key, so entries follow the order of arrival.
        val taskOrder = nextQueueKey()
        ControllerDb.writeDownloadQueue(taskOrder, objDownload as MutableMap<String, Any>)
        startSync(PaketDriverV2App.instance.applicationContext)
    }

    /**
     * Item fields are written to global storage before the id check, so they are stored even when
     * the item is then rejected.
     */
    fun saveItem(
        context: Context,
        item: MutableMap<String, Any?>,
    ) {
        storeItemFields(item)
        // An item that has neither itemId nor itemRefId is logged and never queued or synced.
        if (!(item.containsKey("itemId") || item.containsKey("itemRefId"))) {
            AppTools.logException("saveItem, itemId dan _id not found, item: ${JSONObject(item)}")
            return
        }
        ControllerDb.writeItemQueue(DateUtils.currentMillis().toString(), item as Map<String, Any>)
        startSync(context)
    }

    /**
     * Writes each non-null field under its own key. Null fields are skipped, so they leave any
     * earlier stored value as it was.
     */
    fun storeItemFields(item: Map<String, Any?>) {
        item.forEach { (key, value) ->
            if (value != null) {
                ControllerDb.writeGlobalItem(key, value)
            }
        }
    }

    /**
     * True only if a queued task update for this id is flagged isDeleted and its history holds the
     * note that markTaskDeleted adds.
     */
    fun isTaskDeleted(taskId: String): Boolean {
        // Scans every queued task update. Each entry's data map is the task that updateTask
        // queued.
        ControllerDb.readTaskQueue().forEach {
            val task = it["data"] as MutableMap<String, Any?>
            val currTaskId = task["taskId"]
            // A missing isDeleted becomes the string "null", which toBoolean reads as false.
            val isDeleted = (task["isDeleted"] as Boolean?).toString().toBoolean()
            if (isDeleted && taskId == currTaskId) {
                val deletedByMobile =
                    (task["taskhistory"] as MutableIterable<*>?)?.any { history ->
                        history is MutableMap<*, *> && history["note"] == "Deleted by mobile"
                    } == true
                if (deletedByMobile) return true
            }
        }
        return false
    }

    /**
     * Marks the task deleted from mobile and appends the history note that isTaskDeleted searches
     * for. It then goes through updateTask, which saves and broadcasts the task and, when
     * offlineMode is true, queues it. The callback does nothing, so no result reaches the caller.
     */
    fun markTaskDeleted(
        context: Context,
        taskOngoingPaper: MutableMap<String, Any?>,
        offlineMode: Boolean,
    ) {
        taskOngoingPaper["last_updated_from"] = "Mobile"
        taskOngoingPaper["isDeleted"] = true
        val taskhistoryList =
            if (taskOngoingPaper.containsKey("taskhistory")) {
                // The existing history list is reused and extended in place, so the caller's map
                // sees the new entry too.
                taskOngoingPaper["taskhistory"] as MutableList<MutableMap<String, Any>>
            } else {
                mutableListOf()
            }
        val objHistory =
            mutableMapOf<String, Any>().apply {
                put("note", "Deleted by mobile")
                put("time", DateUtils.formatWithTimeZone())
            }
        taskhistoryList.add(objHistory)
        taskOngoingPaper["taskhistory"] = taskhistoryList

        updateTask(
            context,
            taskOngoingPaper,
            object : RequestCallback {
                override fun onStart() {}

                override fun onError(
                    s: String?,
                    clazzSimpleName: String,
                ) {}

                override fun onFinish() {}

                override fun onSuccess2(
                    clazzSimpleName: String,
                    message: String?,
                ) {}
            },
            offlineMode = offlineMode,
        )
    }

    /**
     * Merges the given fields into the stored task, saves it and broadcasts the change.
     * Then either queues the task for sync or sends it to the API right away.
     */
    fun updateTask(
        context: Context,
        task: Map<String, Any?>,
        requestHttpListener: RequestCallback,
        offline: Boolean = true,
        offlineMode: Boolean = true,
    ) {
        // Starts from the stored copy of the task and overwrites only the keys whose new value is
        // non-null, so a null field never clears a stored one.
        val taskId = task["taskId"].toString()
        val mergedTask = ControllerDb.readTask(taskId).toMutableMap()
        task.forEach { (key, value) ->
            if (value != null) mergedTask[key] = value
        }
        // captureImageResult is never stored, queued or sent.
        mergedTask.remove("captureImageResult")
        ControllerDb.writeTaskToPapers(mergedTask, taskId, false)
        // The broadcast goes out after the local save, so receivers reading the task see the
        // merged version.
        broadcastTaskChange(context, task["taskId"].toString(), "task-changes")

        // With offline=true and offlineMode=false, the task is only saved and broadcast: nothing
        // is queued and the listener is not called.
        if (offline) {
            if (offlineMode) {
                val taskOrder = nextQueueKey()
                ControllerDb.writeTaskQueue(taskOrder, mergedTask)
                requestHttpListener.onSuccess2(
                    TaskRepository::class.java.simpleName,
                    context.getString(R.string.add_to_queue),
                )
                startSync(context)
            }
        } else {
            sendTaskUpdate(context, JSONObject(mergedTask), requestHttpListener)
        }
    }

    /**
     * Changes paramJsonObject in place. The URL is built from taskId before the two sync-only
     * fields are removed from the body.
     */
    fun sendTaskUpdate(
        context: Context,
        paramJsonObject: JSONObject,
        requestHttpListener: RequestCallback,
    ) {
        if (AppTools.isNetworkConnected(context)) {
            val url = "$TASK_API_URL/${paramJsonObject["taskId"]}"
            paramJsonObject.remove("syncError")
            paramJsonObject.remove("mobileUpdatedAt")
            // An absent location_id is filled with a one-element array holding the stored
            // SHARED_LOCATION_ID, which is "" if none was stored.
            if (!paramJsonObject.has("location_id")) {
                paramJsonObject.put(
                    "location_id",
                    JSONArray().put(PrefsStore.getString2("SHARED_LOCATION_ID", "")),
                )
            }
            ApiRequester.sendPatch(
                url,
                paramJsonObject,
                TaskRepository::class.java.simpleName,
                requestHttpListener,
            )
        } else {
            requestHttpListener.onError(
                context.getString(R.string.no_internet_connection),
                TaskRepository::class.java.simpleName,
            )
        }
    }

    /**
     * Starts the image upload first; the request services only start through its clear callback.
     * DownloadService is started straight away.
     */
    fun startSync(context: Context) {
        startUploadQueue(context)
        AppTools.startServiceSafely(context, DownloadService::class.java)
    }

    fun startUploadQueue(context: Context) {
        val listener =
            object : RangeCallback {
                override fun setItems(listErrorMessages: List<String>) {}

                override fun setRange(
                    previous: Int,
                    current: Int,
                ) {}

                // clear is the only callback that acts. It starts HttpRequestService and
                // ItemRequestService, so queued task and item requests are sent only once
                // UploadImage calls it.
                override fun clear() {
                    AppTools.startServiceSafely(context, HttpRequestService::class.java)
                    AppTools.startServiceSafely(context, ItemRequestService::class.java)
                }

                override fun select(index: Int) {}
            }
        UploadImage.startUpload(listener)
    }

    /**
     * A ready temp file is uploaded as is. Otherwise the stored image is loaded, scaled and
     * compressed into a new file first. Each failure is reported through failureListener, and
     * success through successListener with a null value.
     */
    fun uploadImage(
        directoryS3: String,
        filename: String,
        migrationProvider: String,
        successListener: OnSuccessListener<in String>?,
        failureListener: OnFailureListener,
        offline: Boolean,
    ) {
        val context = PaketDriverV2App.instance.applicationContext
        var uploadFile = ControllerFile.findFile("temp$filename")

        if (uploadFile == null || !uploadFile.exists()) {
            val original = ImageHelper.loadImageFile(filename, 1)
            if (original != null) {
                if (offline) {
                    val organizationName = DataTools.getOrganizationName().lowercase(Locale.getDefault())
                    val maxResolution =
                        if (organizationName in listOf("g4s", "brinks")) {
                            2000
                        } else {
                            val imageSize = ControllerDb.readItemOrganization("image_size").toString()
                            imageSize.toIntOrNull() ?: 1500
                        }
                    val scaled = ImageHelper.scaleToMaxSide(original, maxResolution)
                    // The offline path always compresses at quality 100.
                    uploadFile = ControllerFile.resizeBitmapIntoNewFile(scaled, filename, 100, 2500)
                    scaled.recycle()
                } else {
                    // The online path scales only when image_size parses as an Int and keeps the
                    // original size otherwise.
                    val scaledBitmap =
                        ControllerDb
                            .readItemOrganization("image_size")
                            ?.toString()
                            ?.toIntOrNull()
                            ?.let { maxSize -> ImageHelper.scaleToMaxSide(original, maxSize) }

                    val bitmap = scaledBitmap ?: original
                    val sizeObj = ControllerDb.readItemOrganization("image_quality")
                    // image_quality may be stored as a Double, so it is truncated to an Int;
                    // anything else is parsed from its text.
                    val quality =
                        if (sizeObj is Double) {
                            sizeObj.toInt()
                        } else {
                            sizeObj.toString().toIntOrNull()
                        }
                    // A quality outside 1..100 falls back to the uploaded_image_quality tier.
                    // Example: image_quality=0 with "High" gives "high", so 80; an unknown tier
                    // gives 40.
                    val qualityUpload =
                        if (quality == null || quality <= 0 || quality > 100) {
                            when (
                                ControllerDb
                                    .readItemOrganization("uploaded_image_quality")
                                    .toString()
                                    .lowercase(Locale.getDefault())
                            ) {
                                "low" -> 20
                                "high" -> 80
                                "full" -> 100
                                else -> 40
                            }
                        } else {
                            quality
                        }

                    uploadFile =
                        ControllerFile.resizeBitmapIntoNewFile(
                            bitmap,
                            filename,
                            qualityUpload,
                            2500,
                        )
                    bitmap.recycle()
                }
                original.recycle()

                // No upload is attempted in this case, because uploadFile stays null and the apply
                // block below is skipped.
                if (uploadFile == null) {
                    failureListener.onFailure(
                        KotlinNullPointerException(
                            context.getString(R.string.info_failed_to_processing_upload_image),
                        ),
                    )
                }
            } else {
                failureListener.onFailure(
                    KotlinNullPointerException(
                        context.getString(R.string.info_failed_to_get_image_in_storage),
                    ),
                )
            }
        }

        uploadFile?.apply {
            if (exists()) {
                AwsS3Util.upload(
                    this,
                    filename,
                    directoryS3,
                    migrationProvider,
                    object : TransferListener {
                        override fun onStateChanged(
                            id: Int,
                            state: TransferState,
                        ) {
                            // Only COMPLETED acts: the local file is deleted and the filename is
                            // marked uploaded before success is reported. Other states are
                            // ignored.
                            if (state == TransferState.COMPLETED) {
                                uploadFile?.delete()
                                ControllerFile.markAsUploaded(filename)
                                successListener?.onSuccess(null)
                                DebugLog.logEvent("javaClass", "uploadImage", "Completed")
                            }
                        }

                        override fun onProgressChanged(
                            id: Int,
                            bytesCurrent: Long,
                            bytesTotal: Long,
                        ) {}

                        override fun onError(
                            id: Int,
                            ex: java.lang.Exception,
                        ) {
                            failureListener.onFailure(ex)
                            DebugLog.logEvent("javaClass", "uploadImage", ex.toString())
                        }
                    },
                )
            }
        }
    }

    /**
     * Asks for tasks shared to the stored user whose start and end fall on today, ordered by
     * taskOrder ascending, at most 2000.
     */
    fun fetchTodayTasks(
        context: Context,
        requestHttpListener: RequestCallback,
    ) {
        val userName = PrefsStore.getString2("SHARED_USER_NAME", "")
        val today = DateUtils.formatNowDateTime()
        // The user name and date go into the query without encoding, so their characters reach the
        // URL as stored.
        val url =
            "$TASK_PATH?taskSharedTo[]=$userName" +
                "&taskStartTime=$today" +
                "&taskEndTime=$today" +
                "&orderBy=taskOrder&orderType=asc&limit=2000"

        if (AppTools.isNetworkConnected(context)) {
            ApiRequester.getWithListener(
                url,
                TaskRepository::class.java.simpleName,
                requestHttpListener = requestHttpListener,
                version = "v2",
            )
        } else {
            requestHttpListener.onError(
                context.getString(R.string.no_internet_connection),
                TaskRepository::class.java.simpleName,
            )
        }
    }

    /**
     * Asks for the stored user's available items active today, newest itemEndTime first.
     */
    fun fetchAvailableItems(
        context: Context,
        requestHttpListener: RequestCallback,
    ) {
        val userName = PrefsStore.getString2("SHARED_USER_NAME", "")
        val today = DateUtils.formatNowDateTime()
        val url =
            "item?itemBelongsTo=$userName" +
                "&itemStatus=available&active_time=$today" +
                "&sortBy=itemEndTime&orderType=desc"
        if (AppTools.isNetworkConnected(context)) {
            ApiRequester.getWithListener(
                url,
                TaskRepository::class.java.simpleName,
                requestHttpListener = requestHttpListener,
                version = "v2",
            )
        } else {
            requestHttpListener.onError(
                context.getString(R.string.no_internet_connection),
                TaskRepository::class.java.simpleName,
            )
        }
    }

    fun fetchTask(
        context: Context,
        taskId: String,
        requestHttpListener: RequestCallback,
    ) {
        val url = "$TASK_PATH/$taskId"
        if (AppTools.isNetworkConnected(context)) {
            ApiRequester.getWithListener(
                url,
                TaskRepository::class.java.simpleName,
                requestHttpListener = requestHttpListener,
                version = "v2",
            )
        } else {
            requestHttpListener.onError(
                context.getString(R.string.no_internet_connection),
                TaskRepository::class.java.simpleName,
            )
        }
    }

    /**
     * Shows a short toast. A null message shows "Error", the no-internet message is not shown, and
     * a null context shows nothing.
     */
    fun showError(
        context: Context?,
        string: String?,
    ) {
        if (context == null) return
        (
            when {
                // The no-internet case maps to null, which the let below skips.
                string == null -> {
                    "Error"
                }
                string == context.getString(R.string.no_internet_connection) -> {
                    null
                }
                else -> {
                    string
                }
            }
        )?.let { AppTools.showToast(context, it, Toast.LENGTH_SHORT) }
    }
}
