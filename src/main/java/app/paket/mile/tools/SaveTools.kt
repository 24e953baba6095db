/*
 * Syncs delivery tasks, items and their photos between the device's local store and the task API.
 * Task edits are merged into the stored copy, broadcast locally, then queued for the background
 * services or sent straight to the server. Photos are loaded, scaled, re-encoded to a temporary
 * file and uploaded to S3; upload results go back to callers through success or failure listeners.
 * The re-upload path uses those listeners to work through cached picture lists one image at a
 * time, removing a cache entry once its images are settled. Every network fetch checks
 * connectivity first and reports the localized no-connection string through onError.
 */
package app.paket.mile.tools

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.handler.ActionHandler
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.service.HttpRequestService
import app.paket.mile.service.ItemRequestService
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import core.driver.app.listener.CacheListener
import app.action.CompletionListener
import app.api.ApiRequester
import app.api.RequestCallback
import app.sync.SyncTools
import app.sync.AppTools
import app.sync.ImageHelper
import app.sync.DateUtils
import app.sync.TaskRepository
import app.sync.DebugLog
import app.sync.PrefsStore
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton; the only state these methods share lives in ControllerDb, PrefsStore and
 * the local broadcast bus.
 */
object SaveTools {

    const val taskPath = "task"
    /**
     * Re-read on each access, so a change to ApiRequester.baseUrl is picked up by the next
     * updateTaskOnServer call.
     */
    val taskApiUrl get() = "${app.api.ApiRequester.baseUrl}v2/$taskPath"
    /**
     * Discards every callback; markTaskDeleted passes it to saveTask, so the queue confirmation
     * from an automatic deletion reaches no one.
     */
    private object NoOpRequestListener : RequestCallback {
        override fun onStart() {}
        override fun onSuccess2(clazzSimpleName: String, message: String?) {}
        override fun onError(message: String?, clazzSimpleName: String) {}
        override fun onFinish() {}
    }

    /**
     * Receivers registered for the receiverName action get the task id under EXTRA_TASK_ID;
     * saveTask sends on the "task-changes" action after every local write.
     */
    fun broadcastTaskChange(context: Context, taskId: String, receiverName: String) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(receiverName).apply {
            putExtra("EXTRA_TASK_ID", taskId)
        })
    }

    fun fetchAvailableItems(context: Context, requestHttpListener: RequestCallback) {
        val sharedUserName = PrefsStore.getString("SHARED_USER_NAME", "")
        // Limits items to the shared user with available status, active at the current time and
        // newest end time first; an empty user name still sends the parameter, just empty.
        val path = "item?itemBelongsTo=$sharedUserName&itemStatus=available&active_time=${DateUtils.now()}&sortBy=itemEndTime&orderType=desc"

        // Offline callers get onError with the no_internet_connection string, which
        // showToastMessage recognises and does not display.
        if (AppTools.isNetworkAvailable(context)) {
            ApiRequester.getWithListener(path, SaveTools::class.java.simpleName, requestHttpListener = requestHttpListener, version = "v2")
        } else {
            requestHttpListener.onError(context.getString(R.string.no_internet_connection), SaveTools::class.java.simpleName)
        }
    }

    fun fetchTasks(context: Context, requestHttpListener: RequestCallback) {
        val sharedUserName = PrefsStore.getString("SHARED_USER_NAME", "")
        val todayDate = DateUtils.now()
        // Start and end time are both set to the same current value, with tasks ordered by
        // taskOrder ascending and at most 2000 returned in one request.
        val path = "$taskPath?taskSharedTo[]=$sharedUserName&taskStartTime=$todayDate&taskEndTime=$todayDate&orderBy=taskOrder&orderType=asc&limit=2000"

        if (AppTools.isNetworkAvailable(context)) {
            ApiRequester.getWithListener(path, SaveTools::class.java.simpleName, requestHttpListener = requestHttpListener, version = "v2")
        } else {
            requestHttpListener.onError(context.getString(R.string.no_internet_connection), SaveTools::class.java.simpleName)
        }
    }

    fun fetchTaskById(context: Context, taskId: String, requestHttpListener: RequestCallback) {
        val path = "$taskPath/$taskId"

        if (AppTools.isNetworkAvailable(context)) {
            ApiRequester.getWithListener(path, SaveTools::class.java.simpleName, requestHttpListener = requestHttpListener, version = "v2")
        } else {
            requestHttpListener.onError(context.getString(R.string.no_internet_connection), SaveTools::class.java.simpleName)
        }
    }

    /**
     * Scans every stored taskList document, so cost grows with the local task count; a match needs
     * both the isDeleted flag and a history entry with the exact note that markTaskDeleted writes.
     */
    fun isTaskDeleted(taskId: String): Boolean {
        ControllerDb.getCouchbaseDb().getAllDocuments("taskList").forEach {
            @Suppress("UNCHECKED_CAST")
            val itemMap = it["data"] as MutableMap<String, Any?>
            val savedTaskId = itemMap["taskId"]
            // A missing or null flag becomes the text "null", which parses to false, so such
            // documents are never treated as deleted.
            val isDeleted = (itemMap["isDeleted"] as Boolean?).toString().toBoolean()

            if (isDeleted && taskId == savedTaskId) {
                // A deleted document without a history list is skipped and the scan continues with
                // the next document.
                val history = itemMap["taskhistory"] as MutableList<*>? ?: return@forEach
                val isDeletedByMobile = history.any { log -> log is MutableMap<*, *> && log["note"] == "Deleted by mobile" }
                if (isDeletedByMobile) return true
            }
        }
        return false
    }

    /**
     * Starts the upload work for one cache entry and returns the image names it covers, so the
     * caller keeps those files; entries with neither picture key, or a non-String imageName,
     * finish at once with false and return an empty list.
     */
    private fun collectUploadedImages(cacheListener: CacheListener, createdTimestamp: String, map: Map<String, Any?>): ArrayList<String> {
        val usedImages = ArrayList<String>()
        when {
            map.containsKey("arrayPicture") -> {
                cacheListener.onStart()
                // processArrayPictures gets a shallow copy, so its reassignments of the
                // arrayPicture key stay in the copy, while the picture maps inside the list are
                // the same objects and are changed in place.
                processArrayPictures(map.toMutableMap(), createdTimestamp, cacheListener)
                usedImages.addAll(DataTools.instance.toStringList(map["arrayPicture"]))
            }
            map.containsKey("imageName") -> {
                val imageName = map["imageName"]
                if (imageName is String) {
                    cacheListener.onStart()
                    processSingleImage(map, createdTimestamp, cacheListener)
                    usedImages.add(imageName)
                } else {
                    cacheListener.onFinish(false)
                }
            }
            else -> cacheListener.onFinish(false)
        }
        return usedImages
    }

    /**
     * Result is reported only through the listeners: success after S3 reports COMPLETED, failure
     * with an exception whose message is one of two localized strings that the re-upload handlers
     * compare against.
     */
    fun resizeAndUploadImage(
        directory: String, filename: String,
        successListener: OnSuccessListener<in String>?,
        failureListener: OnFailureListener,
        cacheKey: String? = null, forceResize: Boolean = false
    ) {
        val context: Context = PaketDriverV2App.instance.applicationContext
        val bitmap = ImageHelper.loadImageFile(filename, 1)

        if (bitmap != null) {
            val imageFile: File?
            if (forceResize) {
                // Forced resizes always scale: a missing or non-numeric image_size setting falls
                // back to a 1500 maximum side, and quality is fixed at 100.
                val maximumResolution = ControllerDb.instance.readItemOrganization("image_size").toString().toIntOrNull() ?: 1500
                val resizedBitmap = ImageHelper.scaleToMaxSide(bitmap, maximumResolution)
                imageFile = ControllerFile.resizeBitmapIntoNewFile(resizedBitmap, filename, 100, 2500)
                resizedBitmap.recycle()
            } else {
                // Without forceResize, scaling happens only when image_size parses as an integer;
                // otherwise the original bitmap is encoded as is.
                val maximumResolution = ControllerDb.instance.readItemOrganization("image_size").toString().toIntOrNull()
                val resizedBitmap = if (maximumResolution != null) {
                    ImageHelper.scaleToMaxSide(bitmap, maximumResolution)
                } else {
                    bitmap
                }

                // Any setting other than low, high or full, including a missing one, gives quality
                // 40; for example "HIGH" is lowercased first and maps to 80.
                val imageQuality = when (ControllerDb.instance.readItemOrganization("uploaded_image_quality").toString().lowercase(Locale.getDefault())) {
                    "low" -> 20
                    "high" -> 80
                    "full" -> 100
                    else -> 40
                }

                imageFile = ControllerFile.resizeBitmapIntoNewFile(resizedBitmap, filename, imageQuality, 2500)
                resizedBitmap.recycle()
            }
            bitmap.recycle()

            if (imageFile != null) {
                // The temporary file is passed to the listener so it can be deleted whether the
                // transfer completes or fails.
                AwsS3Util.instance.uploadFile(imageFile, filename, directory, UploadTransferListener(imageFile, cacheKey, successListener, failureListener))
            } else {
                failureListener.onFailure(KotlinNullPointerException(context.getString(R.string.info_failed_to_processing_upload_image)))
            }
        } else {
            failureListener.onFailure(KotlinNullPointerException(context.getString(R.string.info_failed_to_get_image_in_storage)))
        }
    }

    /**
     * Cleans up after one transfer: deletes the temporary upload file and, when a cache key was
     * given, removes that cache entry only after a successful upload.
     */
    private class UploadTransferListener(
        private val file: File,
        private val cacheKey: String?,
        private val successListener: OnSuccessListener<in String>?,
        private val failureListener: OnFailureListener
    ) : TransferListener {
        override fun onStateChanged(id: Int, newState: TransferState) {
            // States other than COMPLETED are ignored, so success fires once, when S3 reports the
            // transfer finished; the success listener always receives null rather than a URL.
            if (newState == TransferState.COMPLETED) {
                file.delete()
                if (!cacheKey.isNullOrBlank()) {
                    ControllerDb.instance.removeCacheImage(cacheKey)
                }
                successListener?.onSuccess(null)
                DebugLog.debug("javaClass", "uploadImage", "Completed")
            }
        }

        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
            // Not needed for core flow, keep no-op to satisfy interface.
        }

        /**
         * The cache entry is kept on error so the image can be retried by reuploadFailedRequests.
         */
        override fun onError(id: Int, ex: Exception) {
            file.delete()
            failureListener.onFailure(ex)
            DebugLog.debug("javaClass", "uploadImage", ex.toString())
        }
    }

    /**
     * Follows the same non-forced scaling and quality rules as resizeAndUploadImage, but writes
     * the encoded file on Dispatchers.Default and delivers failures on the main thread.
     */
    private suspend fun processUploadImageInBackground(
        directory: String,
        filename: String,
        successListener: OnSuccessListener<in String>?,
        failureListener: OnFailureListener,
        cacheKey: String?
    ) {
        val context: Context = PaketDriverV2App.instance.applicationContext
        val bitmap = ImageHelper.loadImageFile(filename, 1)

        if (bitmap == null) {
            withContext(Dispatchers.Main + Job()) {
                failureListener.onFailure(KotlinNullPointerException(context.getString(R.string.info_failed_to_get_image_in_storage)))
                cancel()
            }
            return
        }

        val maximumResolution = ControllerDb.instance.readItemOrganization("image_size").toString().toIntOrNull()
        val resizedBitmap = if (maximumResolution != null) {
            ImageHelper.scaleToMaxSide(bitmap, maximumResolution)
        } else {
            bitmap
        }

        val imageQuality = when (ControllerDb.instance.readItemOrganization("uploaded_image_quality").toString().lowercase(Locale.getDefault())) {
            "low" -> 20
            "high" -> 80
            "full" -> 100
            else -> 40
        }

        // The bitmaps are recycled only after the encoded file has been written, since encoding
        // still reads them.
        val imageFile = CoroutineScope(Dispatchers.Default + Job()).async {
            val re = ControllerFile.resizeBitmapIntoNewFile(resizedBitmap, filename, imageQuality, 2500)
            resizedBitmap.recycle()
            bitmap.recycle()
            re
        }

        val resultFile = imageFile.await()
        if (resultFile != null) {
            AwsS3Util.instance.uploadFile(resultFile, filename, directory, object : TransferListener {
                override fun onStateChanged(id: Int, newState: TransferState) {
                    if (newState == TransferState.COMPLETED) {
                        resultFile.delete()
                        if (!cacheKey.isNullOrBlank()) {
                            ControllerDb.instance.removeCacheImage(cacheKey)
                        }

                        imageFile.cancel()
                        successListener?.onSuccess(null)
                        DebugLog.debug("javaClass", "uploadImage", "Completed")
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) { /* required, no implementation needed */ }

                override fun onError(id: Int, ex: Exception) {
                    resultFile.delete()

                    imageFile.cancel()
                    // Transfer callbacks may arrive off the main thread, so the failure is posted
                    // to Dispatchers.Main before the listener runs.
                    CoroutineScope(Dispatchers.Main + Job()).launch {
                        failureListener.onFailure(ex)
                        cancel()
                    }
                    DebugLog.debug("javaClass", "uploadImage", ex.toString())
                }

            })
        } else {
            withContext(Dispatchers.Main + Job()) {
                failureListener.onFailure(KotlinNullPointerException(context.getString(R.string.info_failed_to_processing_upload_image)))
                cancel()
            }
        }
    }

    /**
     * Returns true only when the task was marked deleted: it must come from "Mile Mobile", must
     * lack mobileUpdatedAt and must be at least flexibility milliseconds old; a missing or
     * unparseable creation time returns false.
     */
    fun deleteExpiredPaperTask(context: Context, taskOngoingPaper: MutableMap<String, Any?>, flexibility: Long): Boolean {
        val taskCreateFromMobile = taskOngoingPaper["taskCreatedFrom"] == "Mile Mobile"
        val isAlreadyGotFromMobile = taskOngoingPaper.containsKey("mobileUpdatedAt")
        if (taskCreateFromMobile && !isAlreadyGotFromMobile) {
            val taskCreatedTime = if (taskOngoingPaper.containsKey("taskCreatedTime")) {
                DateUtils.parse(taskOngoingPaper["taskCreatedTime"].toString())
            } else {
                null
            }

            if (taskCreatedTime != null) {
                // For example, a task created at 10:00:00 with flexibility 3,600,000 expires at
                // 11:00:00 and is deleted at or after that instant.
                val expiredDate = taskCreatedTime.time + flexibility
                val current = DateUtils.nowMillis()
                if (current >= expiredDate) {
                    // A task that already carries a "Deleted by mobile" entry is saved with
                    // newTask false, so it is written locally but not queued a second time.
                    markTaskDeleted(context, taskOngoingPaper, !isTaskDeleted(taskOngoingPaper["taskId"].toString()))
                    return true
                }
            }
        }

        return false
    }

    /**
     * Marks the task deleted and appends the history note that isTaskDeleted looks for; the map
     * passed in is changed in place, then saveTask merges it into the stored copy.
     */
    fun markTaskDeleted(context: Context, taskOngoingPaper: MutableMap<String, Any?>, newTask: Boolean) {
        taskOngoingPaper["last_updated_from"] = "Mobile"
        taskOngoingPaper["isDeleted"] = true

        // An existing history list is reused and appended to; without one, a new list holding only
        // the deletion entry is stored.
        val taskHistory: MutableList<Any?> = if (taskOngoingPaper.containsKey("taskhistory")) {
            taskOngoingPaper["taskhistory"] as MutableList<Any?>
        } else {
            ArrayList()
        }

        val isDeletedFromMobile = LinkedHashMap<String, Any?>()
        isDeletedFromMobile["note"] = "Deleted by mobile"
        isDeletedFromMobile["time"] = DateUtils.timestamp()

        taskHistory.add(isDeletedFromMobile)
        taskOngoingPaper["taskhistory"] = taskHistory

        // autoFill keeps its default of true, so with newTask false nothing is queued or sent to
        // the server.
        saveTask(context, taskOngoingPaper, NoOpRequestListener, newTask = newTask)
    }

    /**
     * Unlike collectUploadedImages, any map without arrayPicture is handled as a single image,
     * even if it has no imageName.
     */
    fun uploadTaskPictures(map: Map<String, Any?>, key: String, cacheListener: CacheListener) {
        cacheListener.onStart()
        if (map.containsKey("arrayPicture")) {
            processArrayPictures(map.toMutableMap(), key, cacheListener)
        } else {
            processSingleImage(map, key, cacheListener)
        }
    }

    /**
     * Each non-empty cache entry is either put aside or re-uploaded, and the listener gets onTotal
     * with the number to re-upload before any work starts; with nothing to re-upload it gets
     * onFinish(true) at once.
     */
    fun reuploadFailedRequests(cacheListener: CacheListener) {
        DebugLog.info("reupload start")

        val copiedCacheList = ArrayList<String>()
        val cacheImages = ControllerDb.instance.readCachedImages(false)
        // When no shared user name is stored, the value from AppTools.getDeviceImei is used for
        // the old-file cleanup.
        val sharedUserName = PrefsStore.getString("SHARED_USER_NAME", AppTools.getDeviceImei(PaketDriverV2App.instance))

        val newCacheImageList = ArrayList<MutableMap<String, Any?>>()
        cacheImages.forEach { map ->
            if (map.isNotEmpty()) {
                val isEnableWatermark = map["isEnableWatermark"].toString().toBoolean()
                val hasLocationBefore = map.containsKey("location")
                DebugLog.debug("SaveTools", "reuploadFailedRequest", "cache: " + map)

                // Entries with watermarking enabled but no stored location are not re-uploaded;
                // their image name is still added to the kept list.
                if (isEnableWatermark && (!isEnableWatermark || !hasLocationBefore)) {
                    copiedCacheList.add(map["imageName"].toString())
                } else {
                    newCacheImageList += map as MutableMap<String, Any?>
                }
            }
        }

        DebugLog.debug("SaveTools", "reuploadFailedRequest", "newCacheImageList.isNotEmpty(): " + newCacheImageList.isNotEmpty())
        if (newCacheImageList.isNotEmpty()) {
            cacheListener.onTotal(newCacheImageList.size)
            newCacheImageList.forEach { m ->
                if (m.isNotEmpty()) {
                    val images = collectUploadedImages(cacheListener, m["createdTimestamp"].toString(), m)
                    copiedCacheList.addAll(images)
                } else {
                    DebugLog.info("on sync finished called")
                    cacheListener.onFinish(false)
                }
            }

            // Runs right after the uploads are started, not after they finish; the list holds the
            // put-aside names plus every name returned by collectUploadedImages.
            ControllerFile.deleteOldFiles(copiedCacheList, sharedUserName)
        } else {
            cacheListener.onFinish(true)
        }
    }

    /**
     * Uploads one missing picture per call and calls itself again from the listener, so the
     * pictures of one entry are handled one after another until none is pending.
     */
    private fun processArrayPictures(map: MutableMap<String, Any?>, createdTimestamp: String, cacheListener: CacheListener) {
        val arrayPicture = try {
            map["arrayPicture"] as ArrayList<HashMap<String, Any?>>?
        } catch (e: ClassCastException) {
            // arrayPicture is not a list of picture maps
            null
        }

        // Counts pictures still lacking listItemPhoto; -1 when there is no usable list, so it can
        // never reach 0 in that case.
        var totalNull = arrayPicture?.size ?: -1
        var isArrayPictureReupload = false

        if (arrayPicture != null) {
            // forEachIndexed is inline, so the return inside it leaves processArrayPictures itself
            // after the first pending picture that has an imageName.
            arrayPicture.forEachIndexed { i, jsonMap ->
                if (jsonMap["listItemPhoto"] == null) {
                    isArrayPictureReupload = true
                    // A pending picture without imageName sets the reupload flag but starts
                    // nothing, so the entry ends with onFinish(false) below.
                    if (jsonMap.containsKey("imageName")) {
                        val imageName = jsonMap["imageName"].toString()
                        if (ImageHelper.isSignatureImage(imageName)) {
                            val directory = jsonMap["uploadedImageDirectory"].toString()
                            resizeAndUploadImage(directory, imageName, object : OnSuccessListener<String> {
                                override fun onSuccess(result: String?) {
                                    // The URL is built from the directory and name rather than
                                    // taken from the upload result, which is always null.
                                    jsonMap["listItemPhoto"] = AwsS3Util.instance.getFileUrl(directory, imageName)
                                    arrayPicture[i] = jsonMap
                                    map["arrayPicture"] = arrayPicture
                                    processArrayPictures(map, createdTimestamp, cacheListener)
                                }
                            },
                                object : OnFailureListener {
                                    override fun onFailure(it: Exception) {
                                        try {
                                            val context: Context = PaketDriverV2App.instance.applicationContext
                                            var errorMessage = context.getString(R.string.info_failed_to_reupload_image)
                                            val exceptionMsg = it.message

                                            if (!exceptionMsg.isNullOrBlank()) {
                                                errorMessage += ". $exceptionMsg"
                                            }

                                            // A file missing from storage is marked "notFound" so
                                            // the next pass skips it and the remaining pictures
                                            // still upload; any other failure stops the entry with
                                            // onError.
                                            if (errorMessage.contains(context.getString(R.string.info_failed_to_get_image_in_storage))) {
                                                jsonMap["listItemPhoto"] = "notFound"
                                                arrayPicture[i] = jsonMap
                                                map["arrayPicture"] = arrayPicture
                                                processArrayPictures(map, createdTimestamp, cacheListener)
                                            } else {
                                                cacheListener.onError(errorMessage, map, createdTimestamp)
                                            }
                                        } catch (e: IllegalStateException) {
                                            // getString can throw IllegalStateException, so a
                                            // fixed message is reported instead of the localized
                                            // one.
                                            cacheListener.onError("Gagal untuk mengunggah gambar", map, createdTimestamp)
                                        }
                                    }
                                })
                        } else {
                            cacheListener.onFinish(false)
                        }

                        return
                    }
                } else {
                    totalNull -= 1
                }
            }
        }

        when {
            arrayPicture != null && !isArrayPictureReupload -> {
                val isFailOnSingleTask: Boolean
                // For example, 3 pictures that all have listItemPhoto bring the count from 3 to 0,
                // so the cache entry is removed and onFinish receives true.
                if (totalNull == 0) {
                    ControllerDb.instance.removeCacheImage(createdTimestamp)
                    isFailOnSingleTask = true
                } else {
                    isFailOnSingleTask = false
                }

                cacheListener.onFinish(isFailOnSingleTask)
            }
            arrayPicture == null -> {
                cacheListener.onFinish(false)
            }
            else -> cacheListener.onFinish(false)
        }
    }

    /**
     * The cache timestamp is passed as cacheKey, so a successful upload removes this cache entry
     * in UploadTransferListener.
     */
    private fun processSingleImage(map: Map<String, Any?>, createdTimestamp: String, cacheListener: CacheListener) {
        val imageName = map["imageName"].toString()

        if (ImageHelper.isSignatureImage(imageName)) {
            val directory = map["uploadedImageDirectory"].toString()
            resizeAndUploadImage(directory, imageName, object : OnSuccessListener<String> {
                    override fun onSuccess(result: String?) {
                        cacheListener.onFinish()
                    }
                }, object : OnFailureListener {
                    override fun onFailure(it: Exception) {
                        try {
                            val context: Context = PaketDriverV2App.instance.applicationContext
                            var errorMessage = context.getString(R.string.info_failed_to_reupload_image)
                            val exceptionMsg = it.message

                            if (!exceptionMsg.isNullOrBlank()) {
                                errorMessage += ". $exceptionMsg"
                            }

                            // A file that no longer exists in storage cannot be retried, so its
                            // cache entry is dropped and the entry finishes with false instead of
                            // an error.
                            if (errorMessage.contains(context.getString(R.string.info_failed_to_get_image_in_storage))) {
                                ControllerDb.instance.removeCacheImage(createdTimestamp)
                                cacheListener.onFinish(false)
                            } else {
                                cacheListener.onError(errorMessage, map, createdTimestamp)
                            }
                        } catch (e: IllegalStateException) {
                            cacheListener.onError("Gagal untuk mengunggah gambar", map, createdTimestamp)
                        }
                    }
                }, createdTimestamp)
        } else {
            cacheListener.onFinish(false)
        }
    }

    /**
     * The fields are stored globally even when the item is rejected; it is queued only when it has
     * itemId, itemRefId or _id.
     */
    fun saveItem(context: Context, item: MutableMap<String, Any?>) {
        saveItemFields(item)
        if (item.containsKey("itemId") || item.containsKey("itemRefId") || item.containsKey("_id")) {
            // The current millisecond time is the queue key, so two items saved in the same
            // millisecond share a key.
            val createdTimestamp = DateUtils.nowMillis().toString()
            ControllerDb.instance.writeItemQueue(createdTimestamp, item as Map<String, Any>)
            startBackgroundServices(context)
        } else {
            val jsonObject = JSONObject(item as Map<*, *>)
            AppTools.logError("saveItem, itemId dan _id not found, item: $jsonObject")
        }
    }

    fun saveItemFields(item: MutableMap<String, Any?>) {
        item.forEach{
            // Null values are skipped, so they never overwrite an existing global value.
            it.value?.let { value -> ControllerDb.instance.writeGlobalItem(it.key, value) }
        }
    }

    fun saveFetchedTask(task: MutableMap<String, Any?>, taskId: String) {
        // The task is marked in its sync history as fetched after app start before it is stored.
        SyncTools.appendSyncHistory(task, "fetch from API after opening app")
        ControllerDb.instance.writeTaskToPaper(task, taskId, false)
    }

    /**
     * Changes the JSONObject passed in: the local-only keys syncError and mobileUpdatedAt are
     * removed and a default location_id added before the PUT.
     */
    fun updateTaskOnServer(context: Context, paramJsonObject: JSONObject, requestHttpListener: RequestCallback) {
        if (AppTools.isNetworkAvailable(context)) {
            // JSONObject.get throws JSONException when taskId is absent.
            val taskId = paramJsonObject.get("taskId")
            val path = "$taskApiUrl/$taskId"
            paramJsonObject.remove("syncError")
            paramJsonObject.remove("mobileUpdatedAt")
            if (!paramJsonObject.has("location_id")) {
                // The stored location id is wrapped as a one-element array; an empty setting still
                // sends an array holding an empty string.
                paramJsonObject.put("location_id", JSONArray().put(PrefsStore.getString("SHARED_LOCATION_ID", "")))
            }
            ApiRequester.putToEndpoint(path, paramJsonObject, SaveTools::class.java.simpleName, requestHttpListener)
        } else {
            requestHttpListener.onError(context.getString(R.string.no_internet_connection), SaveTools::class.java.simpleName)
        }
    }

    /**
     * Only non-null values replace fields of the stored task, so a null in the map passed in never
     * clears a saved value.
     */
    fun saveTask(context: Context, task: MutableMap<String, Any?>, requestHttpListener: RequestCallback, autoFill: Boolean = true, newTask: Boolean = true) {
        val taskId = task["taskId"].toString()
        val mergeTask = ControllerDb.instance.readTask(taskId).toMutableMap()
        task.forEach {
            if (it.value != null) {
                mergeTask[it.key] = it.value
            }
        }
        // captureImageResult is dropped before the merged task is stored, queued or sent.
        mergeTask.remove("captureImageResult")

        ControllerDb.instance.writeTaskToPapers(mergeTask, taskId, false)
        broadcastTaskChange(context, task["taskId"].toString(), "task-changes")

        // With autoFill and newTask, the task is queued and success is reported at once; with
        // autoFill and newTask false, only the local write happens; without autoFill, the task is
        // sent straight to the server.
        if (autoFill) {
            if (newTask) {
                ControllerDb.instance.writeTaskQueue(TaskRepository.nextQueueKey(), mergeTask)
                requestHttpListener.onSuccess2(SaveTools::class.java.simpleName, context.getString(R.string.add_to_queue))
                startBackgroundServices(context)
            }
        } else {
            updateTaskOnServer(context, JSONObject(mergeTask), requestHttpListener)
        }
    }

    /**
     * Starts both queue workers; saveItem and saveTask call this after writing to their queues.
     */
    fun startBackgroundServices(context: Context) {
        AppTools.startService(context, HttpRequestService::class.java)
        AppTools.startService(context, ItemRequestService::class.java)
    }

    /**
     * A null message is shown as "Error"; a null context shows nothing.
     */
    fun showToastMessage(context: Context?, message: String?) {
        if (context != null) {
            var autoViewMessage: String? = message ?: "Error"

            // the no-connection message is not shown as a toast
            if (autoViewMessage == context.getString(R.string.no_internet_connection)) {
                autoViewMessage = null
            }

            autoViewMessage?.let { AppTools.showToast(context, it, Toast.LENGTH_SHORT) }
        }
    }

    /**
     * Uploads are only started here; onComplete fires right after the loop, before any upload has
     * finished.
     */
    fun uploadImageList(arrayList: MutableList<HashMap<String, Any?>>, cacheKey: String, uploadListener: CompletionListener) {
        // Failures only show a toast; the cache entry stays, so the images remain available for a
        // later retry.
        val failureListener = object : OnFailureListener {
            override fun onFailure(it: Exception) {
                val context: Context = PaketDriverV2App.instance.applicationContext
                val exceptionMsg = it.message
                var toastMsg = context.getString(R.string.info_failed_to_upload_image)

                if (!exceptionMsg.isNullOrBlank()) {
                    toastMsg += ". $exceptionMsg"
                }

                AppTools.showToast(context, toastMsg)
            }
        }

        val size = arrayList.size
        // Starts at the number of maps, and each successful upload lowers it by one, so the cache
        // is removed only after as many successes as there are maps.
        var totalUploaded = size

        var positionInList = 0
        arrayList.forEach {
            // Only the first String value in each map that ImageHelper.isSignatureImage accepts is
            // uploaded; the break stops the scan of that map.
            for ((key, value) in it) {
                // Check if the value is a String
                if (value is String) {
                    if (ImageHelper.isSignatureImage(value)) {
                        val directory = AwsS3Util.instance.makeDirectory()
                        val imageInitialUrl = AwsS3Util.instance.getFileUrl(directory, value) // get initial url before resize

                        // The map receives the final URL before the upload finishes, and
                        // writeImageName stores the URL with the local file name for later lookup.
                        it[key] = imageInitialUrl
                        it.remove("imageName")
                        arrayList[positionInList] = it
                        ControllerDb.instance.writeImageName(imageInitialUrl, value)

                        resizeAndUploadImage(directory, value, object : OnSuccessListener<String> {
                            override fun onSuccess(result: String?) {
                                totalUploaded--
                                DebugLog.debug(ActionHandler::class.java.simpleName, "uploadMultipleImage", "Succeed: $cacheKey - $imageInitialUrl")

                                if (totalUploaded == 0) {
                                    ControllerDb.instance.removeCacheImage(cacheKey)
                                }
                            }
                        }, failureListener)

                        break
                    }
                }
            }
            positionInList += 1
        }

        uploadListener.onComplete()
    }

}
