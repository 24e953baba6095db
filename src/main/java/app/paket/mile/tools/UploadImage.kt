/*
 * Uploads locally queued image files one at a time and reports progress to registered
 * RangeCallback listeners. startUpload runs an IO coroutine that moves cached images into their
 * upload folders, collects the non-empty files under "not_uploaded", and checks that each file's
 * task is done, either locally or through a fetch. It then optionally stamps a watermark and hands
 * the file to TaskRepository, suspending until that upload's success or failure listener fires or
 * five minutes pass. Each per-file outcome (rejection, success, failure, timeout, inactive job)
 * leads to one onFileDone call on the main thread. When the done count reaches the total,
 * listeners get completion or the error list and all shared state is reset, while the isUploading
 * flag allows only one run at a time.
 */
package app.paket.mile.tools

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.analytics.OrgVerifier
import app.api.RequestCallback
import app.callback.RangeCallback
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.helper.AwsS3Util
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.ImageHelper
import app.sync.SessionManager
import app.sync.PrefsStore
import app.sync.TaskRepository
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import java.io.File
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object UploadImage {

    /**
     * Resolved once when the object is first used, so PaketDriverV2App.instance must already be
     * set by then.
     */
    private val applicationContext: Context = PaketDriverV2App.instance.applicationContext

    /**
     * Holds the current run's job so resetState can cancel it; it is null when no run is active.
     */
    private var job: CompletableJob? = null
    /**
     * Number of files in the current run, set after filtering; onFileDone compares completedCount
     * to it to detect the end of the run.
     */
    private val totalCount = AtomicInteger(0)
    private val completedCount = AtomicInteger(0)
    /**
     * Listeners live for one run only, because resetState clears them, so callers must register
     * again through startUpload or addListener for each run.
     */
    private val listeners: MutableList<RangeCallback> =
        Collections.synchronizedList(mutableListOf())
    /**
     * Errors gathered across the run; only a non-empty list at the end turns completion into
     * notifyErrors.
     */
    private val errorMessages: MutableList<String> = Collections.synchronizedList(mutableListOf())

    // State control
    private val isUploading = AtomicBoolean(false)
    /**
     * Shared by filterValidFiles and watermarkImage so the file checks, deletions and rewrites
     * done by these two never interleave.
     */
    private val lock = Any()

    /**
     * With overa true, state is reset first, which also cancels any running job and drops earlier
     * listeners. The listener is added before the busy check, so a caller arriving while a run is
     * in progress still receives that run's callbacks.
     */
    fun startUpload(listener: RangeCallback? = null, overa:Boolean = false) {
        if(overa) {
            resetState()
        }

        listener?.let { addListener(it) }
        // compareAndSet makes the check and the claim a single step, so a second concurrent caller
        // returns here.
        if (!isUploading.compareAndSet(false, true)) {
            return // Already uploading
        }

        val currentJob = createJob()

        CoroutineScope(Dispatchers.IO + currentJob).launch {
            //migrasi gambar lama kita punya file ke system upload
            migrateImageFiles()
            // The stored user name falls back to SessionManager.username when the preference is
            // missing, and is used to scope deleteOldFiles.
            val username = PrefsStore.getString2(
                "SHARED_USER_NAME",
                SessionManager.username)
            ControllerFile.deleteOldFiles(arrayListOf(), username)
            var files = ControllerFile.listFilesRecursively("not_uploaded")
            files = filterValidFiles(files)
            // Also zeroes completedCount, so counting starts fresh for this run.
            setTotalCount(files.size)

            // Notify start on main thread
            withContext(Dispatchers.Main) {
                notifyStart()
            }

            // Files are processed sequentially, and uploadFile suspends until that file's upload
            // settles, so the next file starts only after the previous one.
            if(files.size > 0) {
                validateFilesNotUploaded(files, object : UploadCallback {
                    override suspend fun uploadFile(
                        file: File,
                        migrationUploadProvider: String
                    ) {
                        uploadValidNotUploadedFile(file, migrationUploadProvider, currentJob)
                    }

                    override suspend fun onError(message: String) {
                        // Messages for tasks not yet done are neither recorded nor shown, yet the
                        // file still counts as done. If every failure is of this kind, the run
                        // ends with notifyComplete rather than notifyErrors.
                        if (!message.contains(" masih ongoing")) {
                            addErrorMessage(message)
                        }
                        withContext(Dispatchers.Main) {
                            if (!message.contains(" masih ongoing")) {
                                AppTools.showToast(applicationContext, message)
                            }
                            onFileDone()
                        }
                    }
                })
            } else {
                // With nothing to upload, listeners get a progress of 0 of 0 and completion right
                // away, and state is reset so another run can start.
                withContext(Dispatchers.Main) {
                    notifyProgress()
                    notifyComplete()
                    resetState()
                }
            }
        }
    }

    /**
     * Called on the main thread from every per-file outcome. Example: with totalCount 3, the third
     * call makes completedCount 3, so listeners are notified and resetState then clears the
     * counters, errors and listeners.
     */
    private fun onFileDone() {
        val completedCount = completedCount.incrementAndGet()
        notifyProgress()
        if (totalCount.get() == completedCount) {
            if (errorMessages.isEmpty()) {
                notifyComplete()
            } else {
                notifyErrors()
            }
            resetState()
        }
    }

    /**
     * After resetState cancels the job it is inactive, so the file is recorded as failed but still
     * counted.
     */
    private suspend fun uploadValidNotUploadedFile(validNotUploadedFile: File, migrationProvider: String, job: Job) {
        DebugLog.logDebug("UploadImage", "uploadValidNotUploadedFile", "job.isActive: ${job.isActive}")
        if(!job.isActive) {
            withContext(Dispatchers.Main) {
                addErrorMessage("Job tidak aktif")
                onFileDone()
            }
        } else {
            // The callback-based upload is bridged to a suspension with a limit of 300000 ms,
            // which is five minutes. withTimeoutOrNull returns null only on timeout, because both
            // success and failure resume with Unit.
            val tm = withTimeoutOrNull(5 * 60 * 1000L) {
                suspendCancellableCoroutine<Unit> { cont ->
                    val file2key = validNotUploadedFile.absolutePath
                    val trueKey = AwsS3Util.toProdKey(file2key)
                    val fileName = validNotUploadedFile.name
                    // The upload's watermark flag depends on "print" in the name, unlike the
                    // "watermark" check used during validation.
                    val isWatermark = fileName.contains("print")

                    TaskRepository.uploadImage(
                        trueKey, fileName, migrationProvider, SuccessListener(cont),
                        FailureListener(cont), isWatermark)
                }
            }
            // On timeout the continuation is cancelled, so a late listener callback finds it
            // inactive and does not count the file a second time.
            if(tm == null) {
                withContext(Dispatchers.Main) {
                    addErrorMessage("Upload timeout: ${validNotUploadedFile.name}")
                    onFileDone()
                }
            }
        }
    }

    /**
     * Returns either the stamped File or a String saying why stamping failed, and the caller tells
     * them apart with an is File check. The bitmap is read from fileToWatermark, which is a temp
     * copy when one exists, but written to originalFile, which is then renamed without
     * "watermark".
     */
    private fun watermarkImage(originalFile: File, fileToWatermark: File, taskDetail: Map<String, Any>): Any {
        return synchronized(lock) {
            if (!originalFile.exists()) return "Original file does not exist: ${originalFile.name}"
            if (!fileToWatermark.exists()) return "File to watermark does not exist: ${fileToWatermark.name}"

            val params = HashMap<String, String>()
            // Hour and date are two renderings of taskCompletedTime parsed as "yyyy-MM-dd HH:mm:ss
            // Z": one as HH:mm, the other as yyyy.MM.dd followed by the weekday.
            params["hour"] = DateUtils.convertDateFormat(
                taskDetail["taskCompletedTime"].toString(),
                "yyyy-MM-dd HH:mm:ss Z",
                "HH:mm",
                ""
            )
            params["date"] = DateUtils.convertDateFormat(
                taskDetail["taskCompletedTime"].toString(),
                "yyyy-MM-dd HH:mm:ss Z",
                "yyyy.MM.dd EEEE",
                ""
            )
            params["name"] = (taskDetail["UserVar"] as? MutableMap<String, Any>)?.get("nameOfReceiver")?.toString() ?: ""
            params["location_address"] = taskDetail["taskLocationExpectedAddress"]?.toString() ?: ""
            (taskDetail["taskLocationDone"] as? MutableMap<String, Any>)?.let {
                params["location"] = "${it["lat"]}, ${it["lon"]}"
            }

            var originalBitmap: Bitmap? = null
            var watermarkedBitmap: Bitmap? = null

            try {
                originalBitmap = ImageHelper.loadOrientedBitmap(fileToWatermark)
                    ?: return "Failed to load bitmap from file: ${fileToWatermark.name}"

                // OrgVerifier decides between the address stamp and the basic stamp.
                watermarkedBitmap = if (OrgVerifier.isOrgMatched()) {
                    ImageHelper.drawStampWithAddress(applicationContext, originalBitmap, params)
                } else {
                    ImageHelper.drawStampBasic(applicationContext, originalBitmap, params)
                }

                if (watermarkedBitmap == null) {
                    return "Failed to add watermark to image"
                }

                // Example: an originalFile named Xwatermark.jpg gives a realFile named X.jpg in
                // the same folder.
                val realFilename = originalFile.name.replace("watermark", "")
                val realFile = File(originalFile.parentFile, realFilename)
                val isTemp = fileToWatermark.name.contains("temp")

                // When the source was a temp copy, the stamped result is also copied back over it,
                // so the temp file matches the image that gets uploaded.
                if (isTemp) {
                    val success = ControllerFile.overwriteWithBitmap(originalFile, watermarkedBitmap)
                    if (!success) return "Failed to overwrite originalFile"
                    originalFile.copyTo(fileToWatermark, overwrite = true)
                } else {
                    val success = ControllerFile.overwriteWithBitmap(originalFile, watermarkedBitmap)
                    if (!success) return "Failed to overwrite originalFile"
                }

                // renameTo returns false when it cannot rename, and the fallback then copies the
                // file and deletes the old one instead.
                if (originalFile.exists() && originalFile.name != realFilename) {
                    if (!originalFile.renameTo(realFile)) {
                        originalFile.copyTo(realFile, overwrite = true)
                        originalFile.delete()
                    }
                }

                if (!realFile.exists()) return "Watermarked file does not exist after processing"
                return realFile

            } catch (e: Exception) {
                DebugLog.logDebug("UploadImage", "watermarkingImage", "Exception: ${e.message}")
                return "Watermark failed: ${e.message ?: "Unknown error"}"
            } finally {
                // Recycle bitmaps safely
                try {
                    // The source bitmap is recycled only if the stamp call returned a different
                    // instance, which avoids recycling the same object twice.
                    if (originalBitmap != watermarkedBitmap && originalBitmap != null) {
                        originalBitmap.recycle()
                    }
                    watermarkedBitmap?.recycle()
                } catch (e: Exception) {
                    DebugLog.logDebug("UploadImage", "watermarkingImage", "Failed to recycle bitmap: ${e.message}")
                }
            }
        }
    }

    /**
     * For each file, decides whether its task is done: watermark files read the full task with
     * readTask, others the task list entry with readTaskList. An empty local result falls back to
     * fetchTaskResult, and each branch ends in one callback call, either uploadFile or onError.
     */
    private suspend fun validateFilesNotUploaded(files: List<File>, callback: UploadCallback) {
        files.forEach { file ->
            var msg = ""
            var taskValid = false
            val fileName = file.name
            val isWatermark = fileName.contains("watermark")
            val taskId = ControllerFile.extractTaskId(fileName)
            val dbFile: Map<String, Any> = if (!isWatermark) {
                ControllerDb.readTaskList(taskId) as Map<String, Any>
            } else {
                ControllerDb.readTask(taskId) as Map<String, Any>
            }

            var taskDetail = dbFile

            if (taskDetail.isNotEmpty()) {
                if (taskDetail["taskStatus"] == "done"){
                    taskValid = true
                    // Non-watermark files need no task details, so the map is emptied here; only
                    // watermark files keep it for stamping.
                    if (!isWatermark) {taskDetail = mapOf()}
                } else {
                    msg = "Task ${taskDetail["taskId"]} masih ongoing"
                }
            } else {
                try {
                    taskDetail = fetchTaskResult(taskId)
                    if (taskDetail.containsKey("taskId")) {
                        if (taskDetail["taskStatus"] == "done") {
                            taskValid = true
                            if (!isWatermark) { taskDetail = mapOf() }
                        } else {
                            msg = "Task ${taskDetail["taskId"]} masih ongoing"
                        }
                    } else {
                        // A fetched map without taskId is treated as an error payload, and its
                        // message, when non-blank, replaces the default text.
                        var errorMsg = "Cannot get task"
                        if (taskDetail.containsKey("message")) {
                            val messageString = "${taskDetail["message"]}"
                            if (messageString.isNotBlank()) errorMsg = messageString
                        }
                        msg = "$errorMsg. taskId $taskId"
                    }
                } catch (e: Exception) {
                    msg = e.message ?: "Something goes wrong when get task."
                    // ResponseCallback.onError builds "Something goes wrong when get task. " plus
                    // the server result, so a result of "Data not found" lands here. Such a file
                    // is still uploaded, and because taskDetail stays empty, a watermark file is
                    // then uploaded without a stamp.
                    if (msg == "Something goes wrong when get task. Data not found") {
                        taskValid = true
                        msg = ""
                    }
                }
            }

            if (taskValid) {
                val migrationUploadProvider = ControllerDb.readMigrationUploadFilename(fileName)
                // Only the value s3aws-public is rewritten; any other provider string passes
                // through unchanged.
                val migrationUploadProvider2 =
                    if (migrationUploadProvider == "s3aws-public") "mileapp-public"
                    else migrationUploadProvider

                if(isWatermark) {
                    if (taskDetail.isNotEmpty()) {
                        val tempFileName = file.name.replace("watermark", "")
                        // The temp copy path is the folder plus "/temp" plus the name without
                        // "watermark"; for example, Xwatermark.jpg in folder F gives F/tempX.jpg.
                        val tempFile = File(file.parentFile.absolutePath + "/temp" + tempFileName)
                        val sourceFile = if (tempFile.exists()) tempFile else file
                        val result = watermarkImage(file, sourceFile, taskDetail)
                        if (result is File) {
                            callback.uploadFile(result, migrationUploadProvider2)
                        } else {
                            callback.onError("Watermark process failed. $result")
                        }
                    } else {
                        // With no task details, the file is only renamed without "watermark" and
                        // then uploaded unstamped.
                        val clearName = file.name.replace("watermark", "")
                        val success = ControllerFile.renameFile(file, clearName)
                        if (success) {
                            val renamedFile = File(file.parentFile, clearName)
                            callback.uploadFile(renamedFile, migrationUploadProvider2)
                        } else {
                            callback.onError("Failed to remove watermark prefix (2)")
                        }
                    }
                } else {
                    callback.uploadFile(file, migrationUploadProvider2)
                }
            } else {
                callback.onError(msg)
            }
        }
    }

    /**
     * Bridges SaveTools' callback to a suspension that resumes with the parsed map or throws an
     * Exception whose message ResponseCallback builds.
     */
    private suspend fun fetchTaskResult(taskId: String): Map<String, Any> =
        suspendCoroutine { cont ->
            SaveTools.fetchTaskById(applicationContext, taskId,
                ResponseCallback(cont)
            )
        }

    /**
     * The new job becomes the parent of the upload coroutine and is stored so that resetState can
     * cancel it.
     */
    private fun createJob(): CompletableJob {
        job = Job()
        return job!!
    }

    private fun setTotalCount(count: Int) {
        completedCount.set(0)
        totalCount.set(count)
    }

    /**
     * Keeps files that exist, are non-empty and have names containing neither "temp" nor "__copy";
     * existing zero-length files are deleted and missing ones are dropped. Temp copies are skipped
     * here and are only read as watermark sources in validateFilesNotUploaded.
     */
    private fun filterValidFiles(files: List<File>): List<File> {
        val validFiles: MutableList<File> = mutableListOf()
        files.forEach { file ->
            synchronized(lock) {
                if (file.exists() && file.length() > 0) {
                    val name = file.name
                    if (!name.contains("temp") && !name.contains("__copy")) {
                        validFiles.add(file)
                    }
                } else if (file.exists()) {
                    file.delete()
                }
            }
        }
        return validFiles
    }

    /**
     * Moves images still referenced by the image cache into their upload folders and removes cache
     * entries once their moves succeed. Entries with an arrayPicture list are handled per picture,
     * and all others as a single image.
     */
    private fun migrateImageFiles() {
        val images = ControllerDb.readCachedImages(false)
        images.forEach { image ->
            var isUnused = true
            var arrayPicture: ArrayList<HashMap<String, Any?>>? = null
            if (image.containsKey("arrayPicture")) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    arrayPicture = image["arrayPicture"] as ArrayList<HashMap<String, Any?>>
                } catch (e: ClassCastException) { }
                // Only pictures without listItemPhoto and with an imageName are moved; others are
                // skipped and leave isUnused unchanged. If the cast above fails, arrayPicture
                // stays null and nothing blocks removal of the entry.
                arrayPicture?.forEach { itemMap ->
                    if (itemMap["listItemPhoto"] == null && itemMap.containsKey("imageName")) {
                        val imageName = "${itemMap["imageName"]}"
                        // A missing file leaves isUnused unchanged, so a cache entry whose files
                        // are all gone is still removed.
                        var file = ImageHelper.findExistingFile(imageName)
                        file?.let {
                            val uploadedImageDirectory = "${itemMap["uploadedImageDirectory"]}"
                            val isMoved = ControllerFile.moveFileToFolder(uploadedImageDirectory, it)
                            // Stays true only while every picture was moved
                            if (isUnused) isUnused = isMoved
                            // The temp-prefixed companion, if present, moves to the same folder,
                            // and the result of that move is not checked.
                            file = ImageHelper.findExistingFile("temp$imageName")
                            file?.let {
                                ControllerFile.moveFileToFolder(uploadedImageDirectory, it)
                            }
                        }
                    }
                }
            } else {
                val imageName = "${image["imageName"]}"
                var file = ImageHelper.findExistingFile(imageName)
                file?.let {
                    val uploadedImageDirectory = "${image["uploadedImageDirectory"]}"
                    val isEnableWatermark = "${image["isEnableWatermark"]}".toBoolean()
                    // Here isUnused simply takes the move result, and the "watermark" argument is
                    // passed only when isEnableWatermark reads as true.
                    isUnused = ControllerFile.moveFileToFolder(
                        uploadedImageDirectory, it, if (isEnableWatermark) "watermark" else "")
                    file = ImageHelper.findExistingFile("temp$imageName")
                    file?.let {
                        ControllerFile.moveFileToFolder(uploadedImageDirectory, it)
                    }
                }
            }
            // An entry is removed by its _key only when none of its moves failed.
            if (isUnused) {
                val fileKey = "${image["_key"]}"
                ControllerDb.removeCacheImage(fileKey)
            }
        }
    }

    /**
     * Records the names of the current valid not_uploaded files in the database, and does nothing
     * when none are found.
     */
    fun markNotUploadedInDb() {
        val files = filterValidFiles(ControllerFile.listFilesRecursively("not_uploaded"))
        if (files.size > 0) {
            val filenames = ArrayList<String>(files.size)
            files.forEach { file ->
                filenames.add(file.name)
            }
            ControllerDb.updateMigrationUploadFilenames(filenames)
        }
    }

    /**
     * Also clears listeners and cancels the stored job, so nothing is notified after this call and
     * a new startUpload can claim isUploading.
     */
    private fun resetState() {
        completedCount.set(0)
        totalCount.set(0)
        errorMessages.clear()
        listeners.clear()
        job?.cancel()
        job = null
        isUploading.set(false)
    }

    fun addListener(cacheListener: RangeCallback) {
        listeners.add(cacheListener)
    }

    /**
     * A blank message is replaced by the info_sync_data_interupted string, so the error list never
     * holds blank entries.
     */
    private fun addErrorMessage(error: String) {
        if (error.isBlank()) {
            errorMessages.add(applicationContext.getString(R.string.info_sync_data_interupted))
        } else {
            errorMessages.add(error)
        }
    }

    private fun notifyStart() {
        // Iterating a Collections.synchronizedList needs a manual lock on the list, and additions
        // or clears from other threads wait meanwhile.
        synchronized(listeners) {
            listeners.forEach { it.select(totalCount.get()) }
        }
    }

    private fun notifyProgress() {
        synchronized(listeners) {
            listeners.forEach { it.setRange(completedCount.get(), totalCount.get()) }
        }
    }

    private fun notifyErrors() {
        synchronized(listeners) {
            // The live errorMessages list is passed, and resetState clears it right after in
            // onFileDone, so a listener that needs the messages later must copy them during the
            // call.
            listeners.forEach { it.setItems(errorMessages) }
        }
    }

    private fun notifyComplete() {
        synchronized(listeners) {
            listeners.forEach { it.clear() }
        }
    }

    /**
     * The isActive check skips a continuation that has already timed out or been cancelled, so the
     * file is not counted twice.
     */
    private class SuccessRunnable(
        private val continuation: CancellableContinuation<Unit>
    ) : Runnable {
        override fun run() {
            if (continuation.isActive) {
                DebugLog.logDebug("UploadImage", "OnSuccessListener 2",
                    "listListener.size: ${listeners.size}")
                onFileDone()
                continuation.resume(Unit)
            }
        }
    }

    private class SuccessListener(
        private val continuation: CancellableContinuation<Unit>
    ) : OnSuccessListener<String> {
        override fun onSuccess(uri: String?) {
            notifySuccess(uri)
        }

        /**
         * Posts to the main thread so onFileDone and the listener callbacks run there; uri is not
         * used.
         */
        fun notifySuccess(uri: String?) {
            DebugLog.logDebug("UploadImage", "OnSuccessListener 1",
                "listListener.size: ${listeners.size}")
            Handler(Looper.getMainLooper())
                .post(SuccessRunnable(continuation))
        }
    }

    private class FailureListener(
        private val continuation: CancellableContinuation<Unit>
    ) : OnFailureListener {
        /**
         * Like SuccessListener, moves the failure to the main thread before it touches shared
         * state.
         */
        override fun onFailure(it: Exception) {
            Handler(Looper.getMainLooper())
                .post(FailureRunnable(continuation, it))
        }
    }

    private class ResponseCallback(
        private val continuation: Continuation<Map<String, Any>>
    ) : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}

        /**
         * Gson parses the body into a map. Any failure, including a null body, resumes with an
         * Exception whose message includes the raw body when it is non-blank.
         */
        override fun onSuccess2(clazzSimpleName: String, result2: String?) {
            try {
                continuation.resume(
                    Gson().fromJson(
                        result2,
                        Map::class.java
                    ) as MutableMap<String, Any>
                )
            } catch (e: Exception) {
                var msg = "Something goes wrong when get task. ${e.message}, ${e.localizedMessage}"
                if (!result2.isNullOrBlank()) {
                    msg = "$result2. ${e.message}, ${e.localizedMessage}"
                }
                continuation.resumeWithException(Exception(msg))
            }
        }

        /**
         * This message prefix is matched exactly in validateFilesNotUploaded to detect the "Data
         * not found" case.
         */
        override fun onError(result: String?, clazzSimpleName: String) {
            continuation.resumeWithException(Exception("Something goes wrong when get task. $result"))
        }
    }

    private class FailureRunnable(
        private val continuation: CancellableContinuation<Unit>,
        private val exception: Exception
    ) : Runnable {
        override fun run() {
            if (continuation.isActive) {
                DebugLog.logDebug("UploadImage", "OnFailureListener", "error: ${exception.message}")
                DebugLog.logDebug("UploadImage", "OnFailureListener",
                    "listListener.size: ${listeners.size}")
                // The error text is the info_failed_to_reupload_image string plus the exception
                // message when that is non-blank; if the resource lookup throws, a fixed text is
                // used instead.
                val msg = try {
                    val exMessage = exception.message
                    var s = applicationContext.getString(R.string.info_failed_to_reupload_image)
                    if (!exMessage.isNullOrBlank()) {
                        s += ". $exMessage"
                    }
                    s
                } catch (e: Exception) {
                    "Gagal untuk mengunggah gambar"
                }
                addErrorMessage(msg)
                onFileDone()
                // Resumes normally rather than with an exception, so the loop goes on to the next
                // file.
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Per-file outcome hooks called by validateFilesNotUploaded; both are suspend functions so an
     * implementation can switch to the main thread and wait for the upload to settle.
     */
    interface UploadCallback {
        suspend fun uploadFile(file: File, migrationUploadProvider: String)
        suspend fun onError(message: String)
    }
}
