/*
 * Persists the app's local data in two kinds of storage. The first is key-value books opened
 * through openBook, each a DualBookStore that wraps a Paper book under ".mile" in the external
 * files directory plus an internal Paper book of the same name. The second is a DocumentStore
 * whose collections include "task", "taskList", "DB_TASK_QUEUE", "DB_ITEM_QUEUE" and
 * "DB_DOWNLOAD_QUEUE". Each book-based method opens a fresh book on every call, so the only state
 * held between calls is the DocumentStore in couchbaseDb. initialize has to run before any book is
 * touched, because it calls Paper.init and loads GLOBAL_ITEM_DATA into AppGlobals. A task is
 * stored twice, a full copy in "task" and a lighter copy in "taskList": writeTaskToPapers writes
 * both copies and removeTask deletes both.
 */
package app.paket.mile.tools

import android.content.Context

import app.paket.mile.PaketDriverV2App
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoTaskFlow
import app.paket.mile.pojo.PojoTaskForm

import app.analytics.UxCamTracker

import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.DocumentStore
import app.sync.DualBookStore
import app.sync.PrefsStore
import app.sync.TextFormatter

import com.couchbase.lite.Expression
import com.couchbase.lite.MutableDocument
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

import com.google.gson.Gson

import io.paperdb.Book
import io.paperdb.Paper

import java.io.File

import org.json.JSONObject

object ControllerDb {
    /**
     * Returns the object itself, so callers can use ControllerDb.instance or ControllerDb
     * interchangeably.
     */
    val instance get() = this

    /**
     * Default for readAction, writeAction and deleteKey, which use the same string as both the
     * book name and the key inside that book.
     */
    private const val KEY_DEFAULT = "DB_BARCODE_SCANNER"
    /**
     * Stays null until initialize builds a store with a Context, or until getCouchbaseDb falls
     * back to the no-argument constructor.
     */
    private var couchbaseDb: DocumentStore? = null

    /**
     * Runs inside the "task" database's inBatch from migrateTasks. Paper entries that read as null
     * are skipped. An existing document with the same id is reused, so running the copy again
     * overwrites the document instead of adding a second one.
     */
    private fun copyTaskPaperToCouchbase(allKeysRootTaskPaper: List<String>, rootTaskPaper: DualBookStore, rootTaskCouchbase: DocumentStore) {
        for(key in allKeysRootTaskPaper)
        {
            val dataMap = rootTaskPaper.read2(key)
            if(dataMap != null) {
                val doc =
                    rootTaskCouchbase.getDatabase("task").getDocument(key)?.toMutable()
                        ?: MutableDocument(key)

                doc.setString("key", key)
                doc.setValue("data", dataMap)

                rootTaskCouchbase.getDatabase("task").save(doc)
            }
        }
    }
    /**
     * Same copy as copyTaskPaperToCouchbase, but from the Paper "taskList" book into the
     * "taskList" collection. It runs inside migrateTaskLists' batch.
     */
    private fun copyTaskListPaperToCouchbase(allKeysRootTaskListPaper: List<String>, rootTaskListPaper: DualBookStore, rootTaskListCouchbase: DocumentStore) {
        for(key in allKeysRootTaskListPaper)
        {
            val dataMap = rootTaskListPaper.read2(key)
            if(dataMap != null) {
                val doc = rootTaskListCouchbase.getDatabase("taskList").getDocument(key)?.toMutable()
                    ?: MutableDocument(key)

                doc.setString("key", key)
                doc.setValue("data", dataMap)

                rootTaskListCouchbase.getDatabase("taskList").save(doc)
            }
        }
    }

    /**
     * Each Paper queue entry is a map whose "task" value must be a JSONObject; any other type
     * throws ClassCastException out of the batch. The JSON is reparsed by Jackson into a plain
     * Map, wrapped as {key, data} and then stored under the document's "data" field.
     */
    private fun copyDbTaskQueueToCouchbase(allKeysDbTaskQueuePaper: List<String>, dbTaskQueuePaper: DualBookStore, objectMapper: ObjectMapper, dbTaskQueueCouchbase: DocumentStore) {

        for(key in allKeysDbTaskQueuePaper)
        {
            // Entries that read as null are skipped rather than aborting the loop.
            val map = dbTaskQueuePaper.read2(key) as MutableMap<String, Any>? ?: continue
            val taskObj = map["task"]
            val jsonObj = taskObj as JSONObject

            val root = mutableMapOf<String, Any>()
            root["key"] = key
            // Round-tripping through the JSON string turns nested JSONObject and JSONArray values
            // into Maps and Lists.
            val convertedData: Map<*, *> = objectMapper.readValue(jsonObj.toString(), MutableMap::class.java)
            root["data"] = convertedData

            val doc = dbTaskQueueCouchbase.getDatabase("DB_TASK_QUEUE").getDocument(key)?.toMutable() ?: MutableDocument(key)

            doc.setString("key", key)
            doc.setValue("data", root)

            dbTaskQueueCouchbase.getDatabase("DB_TASK_QUEUE").save(doc)
        }
    }

    /**
     * Moves the Paper "task" book into Couchbase and then destroys the Paper book, so later calls
     * find no keys and do nothing. destroy2 runs only after inBatch returns, so an exception
     * during the copy leaves the Paper data in place.
     */
    fun migrateTasks() {
        val rootTaskPaper = openBook("task")
        val allKeysRootTaskPaper = rootTaskPaper.getAllKeys2()

        if (allKeysRootTaskPaper.isNotEmpty())
        {
            val rootTaskCouchbase = getCouchbaseDb()

            // Batching groups every save for this migration into one database operation.
            rootTaskCouchbase.getDatabase("task").inBatch { copyTaskPaperToCouchbase(allKeysRootTaskPaper, rootTaskPaper, rootTaskCouchbase) }

            rootTaskPaper.destroy2()
        }
    }

    fun removeDownloadQueue(key: String) {
        getCouchbaseDb().deleteDocument("DB_DOWNLOAD_QUEUE", key)
    }

    /**
     * Destroys the whole book; readExtraPageData then returns a new empty map.
     */
    fun clearExtraPageData() {
        val book = openBook("DB_EXTRA_PAGE_DATA")
        book.destroy2()
    }

    /**
     * Same migration as migrateTasks, for the "taskList" book and collection.
     */
    fun migrateTaskLists() {
        val rootTaskListPaper = openBook("taskList")
        val allKeysRootTaskListPaper = rootTaskListPaper.getAllKeys2()

        if (allKeysRootTaskListPaper.size <= 0)
            return

        val rootTaskListCouchbase = getCouchbaseDb()

        rootTaskListCouchbase.getDatabase("taskList").inBatch { copyTaskListPaperToCouchbase(allKeysRootTaskListPaper,rootTaskListPaper, rootTaskListCouchbase) }

        rootTaskListPaper.destroy2()
    }

    fun removeFormInCreateTask(id: String) {
        val book = openBook("DB_LIST_FORM_IN_CREATE_TASK")
        book.remove(id)
    }

    fun removeImageLabels(imageFilename: String) {
        val book = openBook("DB_IMAGE_LABELS")
        book.remove(imageFilename)
    }

    /**
     * With isUploaded null, every cached image is returned. Otherwise only entries whose stored
     * "isUploaded" text matches are returned, and an entry without the flag counts as "true", so a
     * request with false skips it. Each returned map gets "_key". The maps are changed in memory
     * only and are never written back. A key whose entry reads as null is deleted from the cache.
     */
    fun readCachedImages(isUploaded: Boolean? = null): MutableList<MutableMap<String, Any>> {
        val book = openBook("DB_CACHE_IMAGE")
        val cachedImages = mutableListOf<MutableMap<String, Any>>()

        for (key in book.getAllKeys2()) {
            // The let block always yields Unit, so the run branch below is reached only when
            // readCachedImage returns null.
            readCachedImage(key)?.let { cachedImageMap ->
                if (isUploaded != null) {
                    val isUploadedStr = cachedImageMap["isUploaded"]?.toString() ?: "true"
                    if (isUploadedStr == isUploaded.toString()) {
                        cachedImageMap["_key"] = key

                        // Falls back to "date"; if both fields are missing, the string is "null".
                        val createdTimestamp: String = cachedImageMap["createdTimestamp"]?.toString() ?: cachedImageMap["date"].toString()

                        // Example: key "k1" with no createdTimestamp and date "d1" compares "k1"
                        // with "d1". They differ, so the map gets firebaseKey "k1", fromFirebase
                        // true and createdTimestamp "d1".
                        if (key != createdTimestamp) {
                            cachedImageMap["firebaseKey"] = key
                            cachedImageMap["fromFirebase"] = true
                            (cachedImageMap as MutableMap<String, Any?>)["createdTimestamp"] = cachedImageMap["date"]
                        }

                        cachedImages.add(cachedImageMap)
                    }
                } else {
                    cachedImageMap["_key"] = key

                    // Same derivation as in the filtered branch above.
                    val createdTimestamp: String = cachedImageMap["createdTimestamp"]?.toString() ?: cachedImageMap["date"].toString()

                    if (key != createdTimestamp) {
                        cachedImageMap["firebaseKey"] = key
                        cachedImageMap["fromFirebase"] = true
                        (cachedImageMap as MutableMap<String, Any?>)["createdTimestamp"] = cachedImageMap["date"]
                    }

                    cachedImages.add(cachedImageMap)
                }
            } ?: run {
                removeCacheImage(key)
            }
        }

        return cachedImages
    }

    fun removeItemQueue(key: String) {
        getCouchbaseDb().deleteDocument("DB_ITEM_QUEUE", key)
    }


    fun removeFlowInCreateTask(id: String) {
        val book = openBook("DB_LIST_FLOW_IN_CREATE_TASK")
        book.remove(id)
    }

    /**
     * Every document is expected to hold a map under "data", which is the shape writeDownloadQueue
     * saves; a document without one throws on the cast.
     */
    fun readDownloadQueue(): MutableList<MutableMap<String, Any>> {
        val downloadQueue = mutableListOf<MutableMap<String, Any>>()

        for (content in getCouchbaseDb().getAllDocuments("DB_DOWNLOAD_QUEUE")) {
            val objDownload = content["data"] as MutableMap<String, Any>
            downloadQueue.add(objDownload)
        }

        return downloadQueue
    }

    fun clearFlowNearDistanceUpdate() {
        val book = openBook("DB_LIST_FLOW_NEAR_DISTANCE_UPDATE")
        book.destroy2()
    }

    /**
     * Takes a snapshot of the whole GLOBAL_ITEM_DATA book; values may be null.
     */
    fun readGlobalItemData(): MutableMap<String, Any?> {
        val map = mutableMapOf<String, Any?>()

        val book = openBook("GLOBAL_ITEM_DATA")

        for (key in book.getAllKeys2()) {
            map[key] = book.read2(key)
        }

        return map
    }

    fun clearUpdatedTaskByNearDistance() {
        val book = openBook("DB_LIST_UPDATED_TASK_BY_NEAR_DISTANCE")
        book.destroy2()
    }

    /**
     * Returns each queue document's stored value and skips keys whose value is null.
     */
    fun readItemQueue():MutableList<MutableMap<String, Any>>{
        val itemQueue = mutableListOf<MutableMap<String, Any>>()
        val couchbaseDb = getCouchbaseDb()
        val allKeys = couchbaseDb.getKeys("DB_ITEM_QUEUE")

        for (key in allKeys) {
            val objTask = couchbaseDb.getDocumentValue("DB_ITEM_QUEUE", key) ?: continue

            itemQueue.add(objTask as MutableMap<String, Any>)
        }

        return itemQueue
    }

    fun removeUpdatedTaskByNearDistance(taskId: String) {
        val book = openBook("DB_LIST_UPDATED_TASK_BY_NEAR_DISTANCE")
        book.remove(taskId)
    }

    /**
     * Reads done tasks from the full "task" collection. A done task that has a "sync" field but no
     * end time, or an end time before now, is deleted everywhere through removeTask and left out
     * of the result. Any exception while reading a task skips only that task. The result is sorted
     * ascending by taskCompletedTime text.
     */
    fun readDoneTasks(): MutableList<MutableMap<String, Any>> {
        val keys = getCouchbaseDb().getKeys("task")

        val tasks = mutableListOf<MutableMap<String, Any>>()

        for (key in keys) {
            try {
                val task = getCouchbaseDb().getDocumentValue("task", key) as MutableMap<String, Any>

                if (task["taskStatus"] == "done") {
                    val startTimeStr = DateUtils.formatNowDateTime()
                    val hasEndTime = ((task["taskEndTime"] ?: "").toString()).isNotEmpty()
                    val hasSyncField = task.containsKey("sync")
                    // The end time is valid when it is at or after now. Example: a done task that
                    // has sync and an end time earlier than now is removed.
                    val isValidEndTime = hasEndTime && DateUtils.isGreaterOrEqual(task["taskEndTime"] as String, startTimeStr)

                    if (!isValidEndTime && hasSyncField) {
                        removeTask(key)
                        continue
                    }

                    tasks.add(task)
                }
            } catch (e: Exception) {
            }
        }

        if (tasks.size > 1) {
            // A task without taskCompletedTime compares as "", so it sorts first.
            tasks.sortWith { o1, o2 ->
                val taskCompletedTime1 = if (o1.containsKey("taskCompletedTime")) o1["taskCompletedTime"] as String else ""
                val taskCompletedTime2 = if (o2.containsKey("taskCompletedTime")) o2["taskCompletedTime"] as String else ""
                taskCompletedTime1.compareTo(taskCompletedTime2)
            }
        }

        return tasks
    }

    /**
     * The key is the URL-encoded image URL, matching the key writeImageName stores.
     */
    fun removeImageNameByUrl(imageUrl: String) {
        val encodedImageUrl = TextFormatter.urlEncode(imageUrl)

        val book = openBook("DB_IMAGE_NAME")

        book.remove(encodedImageUrl)
    }

    /**
     * Returns every "taskList" document value with no filtering on status or isDeleted; only null
     * values are skipped.
     */
    fun readTaskLists(): MutableList<MutableMap<String, Any>> {
        val taskDataMaps = getCouchbaseDb().getKeys("taskList")

        val taskDataMapsWithDeletedIncluded = mutableListOf<MutableMap<String, Any>>()

        for (taskId in taskDataMaps) {
            val map = getCouchbaseDb().getDocumentValue("taskList", taskId) as MutableMap<String, Any>? ?: continue
            taskDataMapsWithDeletedIncluded.add(map)
        }

        return taskDataMapsWithDeletedIncluded
    }

    /**
     * Location history is kept under this key in the unnamed default book, not in a book of its
     * own.
     */
    fun clearLocationHistory() {
        val book = openBook()
        book.remove("DB_LOCATION_HISTORY")
    }

    /**
     * Reads the full "task" collection. A null document or an ongoing task whose end time is
     * missing or already past is deleted through removeTask. An ongoing task whose start time is
     * still in the future is left out but not deleted. Only IllegalStateException is caught, so
     * other errors propagate to the caller.
     */
    fun readOngoingTasks(): MutableList<MutableMap<String, Any>> {
        val taskIdList = getCouchbaseDb().getKeys("task")

        val ongoingTaskList = mutableListOf<MutableMap<String, Any>>()

        for (taskId in taskIdList) {
            try {
                val data = getCouchbaseDb().getDocumentValue("task", taskId) as MutableMap<String, Any>?
                if (data == null) {
                    removeTask(taskId)
                    continue
                }

                if (data["taskStatus"] == "ongoing") {
                    val startTimeStr = DateUtils.formatNowDateTime()
                    val endTime = data["taskEndTime"] ?: ""

                    if (endTime.toString().isNotEmpty() && DateUtils.isGreaterOrEqual(data["taskEndTime"] as String, startTimeStr)) {
                        val taskStartTime = data["taskStartTime"] ?: ""
                        if (taskStartTime.toString().isNotEmpty() && DateUtils.isLessOrEqual(data["taskStartTime"] as String, startTimeStr)) {
                            ongoingTaskList.add(data)
                        }
                    } else {
                        removeTask(taskId)
                    }
                }
            } catch (e: IllegalStateException) {
            }
        }

        // Sorts by numeric taskOrder, then by taskStartTime text. Every kept task passed the
        // start-time check, so the String cast succeeds.
        ongoingTaskList.sortWith(
            compareBy(
                { data ->
                    val taskOrder = data["taskOrder"] ?: 0

                    // Normalises taskOrder to Double. Example: Long 3 becomes 3.0, the string "2"
                    // becomes 2.0, and "abc" or a missing value becomes 0.0.
                    when (taskOrder) {
                        is Long -> taskOrder.toDouble()
                        is Double -> taskOrder
                        is Int -> taskOrder.toDouble()
                        else -> {
                            return@compareBy try {
                                taskOrder.toString().toDouble()
                            } catch (e: NumberFormatException) {
                                0.0
                            }
                        }
                    }
                },
                { data ->
                    data["taskStartTime"] as String
                }
            )
        )

        DebugLog.logDebug(this::class.java.simpleName, "readTaskOngoingPaper", ongoingTaskList.toString())

        return ongoingTaskList
    }

    fun removeMigrationUploadFilename(filename: String) {
        val book = openBook("DB_MIGRATION_UPLOAD_FILENAME")
        book.remove(filename)
    }

    /**
     * Same read as readItemQueue, over the "DB_TASK_QUEUE" collection.
     */
    fun readTaskQueue():MutableList<MutableMap<String, Any>>{
        val taskQueue = mutableListOf<MutableMap<String, Any>>()
        val couchbaseDb = getCouchbaseDb()
        val allKeys = couchbaseDb.getKeys("DB_TASK_QUEUE")

        for (key in allKeys) {
            val objTask = couchbaseDb.getDocumentValue("DB_TASK_QUEUE", key) ?: continue

            taskQueue.add(objTask as MutableMap<String, Any>)
        }

        return taskQueue
    }

    /**
     * The key doubles as the book name, so each such value lives alone in a book named after it.
     */
    fun deleteKeyIfPresent(key: String) {
        val book = openBook(key)
        if (book.contains2(key))
            book.remove(key)
    }

    /**
     * Uses the same book-per-key pairing as writeValue; returns null when the key is absent.
     */
    fun readValue(key: String): Any? {
        val book = openBook(key)
        return if (book.contains2(key)) book.read2(key) as Any else null
    }

    /**
     * Same behaviour as deleteKeyIfPresent, with KEY_DEFAULT as the default key.
     */
    fun deleteKey(key: String = KEY_DEFAULT) {
        val book = openBook(key)
        if (book.contains2(key))
            book.remove(key)
    }

    /**
     * Returns null for a missing key; readCachedImages treats that null as a broken entry and
     * removes the key.
     */
    fun readCachedImage(key: String): MutableMap<String, Any>? {
        val book = openBook("DB_CACHE_IMAGE")

        return book.read2(key, null) as MutableMap<String, Any>?
    }

    fun readComponentValue(componentName: String): String? {
        val book = openBook("DB_COMPONENT_VALUE_PERSISTENT")

        return book.read2(componentName, null) as String?
    }


    /**
     * Deletes the list copy, then the full copy, then the files downloaded for the task, so no
     * trace of the task remains.
     */
    fun removeTask(id: String) {
        getCouchbaseDb().deleteDocument("taskList", id)
        getCouchbaseDb().deleteDocument("task", id)
        ControllerFile.removeDownloadedFilesByTaskId(id)
    }

    fun readFormInCreateTask(id: String): PojoTaskForm? {
        val book = openBook("DB_LIST_FORM_IN_CREATE_TASK")

        return book.read2(id) as PojoTaskForm?
    }

    fun removeTaskQueue(key: String) {
        getCouchbaseDb().deleteDocument("DB_TASK_QUEUE", key)
    }

    /**
     * 0L means no update has been recorded for the flow.
     */
    fun readFlowNearDistanceUpdate(flowName: String): Long {
        val book = openBook("DB_LIST_FLOW_NEAR_DISTANCE_UPDATE")
        return book.read2(flowName, 0L) as Long
    }

    fun removeValidLabels() {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        book.remove("validLabels")
    }

    fun readExtraPageData(): HashMap<String, Any?> {
        val book = openBook("DB_EXTRA_PAGE_DATA")

        // A fresh empty map is the default when nothing is stored.
        val extraPageData = book.read2("EXTRA_PAGE_DATA", HashMap<String, Any?>()) as HashMap<String, Any?>

        return extraPageData
    }

    fun removeMinThreshold() {
        openBook("DB_IMAGE_LABELS_CONFIG").remove("minThreshold")
    }

    /**
     * Reading consumes the entry: it is removed after a successful read. If the stored value fails
     * the cast, an empty list is returned and the removal is never reached, so that entry stays in
     * the book.
     */
    fun readImageLabels(imageFilename: String): List<HashMap<String, Any?>> {
        var imageLabels: List<HashMap<String, Any?>> = mutableListOf()
        try {
            val book = openBook("DB_IMAGE_LABELS")
            imageLabels = book.read2(imageFilename, ArrayList<HashMap<String, Any?>>()) as List<HashMap<String, Any?>>

            // Labels are read only once
            removeImageLabels(imageFilename)
        } catch(e: ClassCastException) {
            imageLabels = mutableListOf()
        }

        return imageLabels
    }

   /**
    * Stores the value in a book named after the key, under that same key, which is the layout
    * readValue and deleteKeyIfPresent expect.
    */
   fun writeValue(variable: Any, key: String) {
       openBook(key).write2(key, variable)
   }

    /**
     * Reverse lookup over DB_IMAGE_NAME, whose keys are encoded URLs and whose values are local
     * names. Every entry is scanned and the last match in iteration order wins; the result is the
     * decoded URL, or "" when nothing matches.
     */
    fun findImageNameByLocalName(localImageName: String): String {
        val book = openBook("DB_IMAGE_NAME")

        val allKeys = book.getAllKeys2()

        var result = ""
        for (key in allKeys) {
            // readImageName opens the book again for each key.
            if (readImageName(key) == localImageName)
                result = TextFormatter.urlDecode(key)
        }

        return result
    }

    fun writeComponentValue(componentName: String, value: String) {
        val book = openBook("DB_COMPONENT_VALUE_PERSISTENT")
        book.write2(componentName, value)
    }

    /**
     * Passes the default and the logging flag straight through to read2.
     */
    fun readGlobalItem(key: String, defaultValue: Any? = null, logging: Boolean = false): Any? {
        val book = openBook("GLOBAL_ITEM_DATA")
        return book.read2(key, defaultValue, logging)
    }

    /**
     * Wraps the payload as {key, data} because readDownloadQueue reads each document's "data"
     * field.
     */
    fun writeDownloadQueue(key: String, objDownload: MutableMap<String, Any>) {
        val root = mutableMapOf<String, Any?>()
        root["key"] = key
        root["data"] = objDownload
        getCouchbaseDb().saveDocument("DB_DOWNLOAD_QUEUE", key, root)
    }


   fun writeExtraPageData(data: HashMap<String, Any?>) {
       val book = openBook("DB_EXTRA_PAGE_DATA")
       book.write2("EXTRA_PAGE_DATA", data)
   }

    fun readFlowInCreateTask(id: String): PojoTaskFlow? {
        val book = openBook("DB_LIST_FLOW_IN_CREATE_TASK")

        return book.read2(id) as PojoTaskFlow?
    }

    /**
     * Removes any entry under the same _id before writing, so the stored form is exactly the one
     * passed in.
     */
    fun writeFormInCreateTask(data: PojoTaskForm) {
        val key = data._id
        removeFormInCreateTask(key)
        val book = openBook("DB_LIST_FORM_IN_CREATE_TASK")
        book.write2(key, data)
    }

    fun readItemOrganization(key: String): Any? {
        val book = openBook("itemOrganization")
        return book.read2(key)
    }

    fun writeImageLabels(imageFilename: String, imageLabels: List<HashMap<String, Any?>>) {
        val book = openBook("DB_IMAGE_LABELS")
        book.write2(imageFilename, imageLabels)
    }

    /**
     * Ids whose form reads as null are skipped.
     */
    fun readFlowsInCreateTask(): MutableList<PojoTaskFlow> {
        val book = openBook("DB_LIST_FLOW_IN_CREATE_TASK")
        val allKeys: List<String> = book.getAllKeys2()
        val flowsInCreateTaskV2 = mutableListOf<PojoTaskFlow>()

        for(flowInCreateTaskV2Id in allKeys){
            val flowInCreateTaskV2 = readFlowInCreateTask(flowInCreateTaskV2Id)
            if (flowInCreateTaskV2 != null) {
                flowsInCreateTaskV2.add(flowInCreateTaskV2)
            }
        }
        return flowsInCreateTaskV2
    }

    fun disableImageLabeling() {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        book.write2("isImageLabeling", false)
    }

    fun removeMarkerOngoingOrder() {
        val book = openBook("DB_MAP_VIEW_COMPONENT_DATA")
        book.remove("markerOngoingOrder")
    }

    /**
     * Lists the flow names that have a recorded near-distance update time.
     */
    fun readFlowNearDistanceKeys(): List<String> {
        val book = openBook("DB_LIST_FLOW_NEAR_DISTANCE_UPDATE")
        return book.getAllKeys2()
    }

    fun enableImageLabeling() {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        book.write2("isImageLabeling", true)
    }

    fun removePolylineSource() {
        val book = openBook("DB_MAP_VIEW_COMPONENT_DATA")
        book.remove("polylineSource")
    }

    fun readImageNameByUrl(imageUrl: String): String {
        val encodedImageUrl = TextFormatter.urlEncode(imageUrl)

        return readImageName(encodedImageUrl)
    }

    /**
     * Writes both the book and the in-memory AppGlobals map so they stay in step;
     * restoreGlobalItems rebuilds the map from the book at startup.
     */
    fun writeGlobalItem(key: String, value: Any) {
        val book = openBook("GLOBAL_ITEM_DATA")
        book.write2(key, value)

        AppGlobals.globalItems()[key] = value
    }

    fun containsItemOrganization(key: String): Boolean {
        val book = openBook("itemOrganization")
        return book.contains2(key)
    }

    /**
     * Returns "" for an unknown URL.
     */
    fun readImageName(encodedImageUrl: String): String {
        val book = openBook("DB_IMAGE_NAME")

        return book.read2(encodedImageUrl,"") as String
    }

    fun writeFlowInCreateTask(data: PojoTaskFlow) {
        val key = data._id
        removeFlowInCreateTask(key)
        val book = openBook("DB_LIST_FLOW_IN_CREATE_TASK")
        book.write2(key, data)
    }

    fun containsTask(taskId: String): Boolean {
        return getCouchbaseDb().hasDocument("task", taskId)
    }

    /** The chat room's messages as ChatRepository last kept them, newest first. */
    fun getChatRecords(): List<Map<String, Any?>> {
        // A missing entry reads as null, which becomes an empty list.
        return openBook("chat").read2(ChatDBType.ROOM.name) as List<Map<String, Any?>>? ?: listOf()
    }

    fun writeChatRecords(records: List<Map<String, Any?>>) {
        openBook("chat").write2(ChatDBType.ROOM.name, records)
    }

    /**
     * With isReversed null, the whole stored list is returned as it is. Otherwise only entries
     * inside the window from DateUtils.minusOneDay(now) to now are examined. true returns the
     * trailing run of in-window entries in stored order, or the last entry alone when that run is
     * empty and fallbackToSingle is set. false returns the trailing run of out-of-window entries,
     * newest first.
     */
    fun readLocationHistory(isReversed: Boolean? = null, fallbackToSingle: Boolean = true): MutableList<MutableMap<String, Any>> {
        var locationHistories = mutableListOf<MutableMap<String, Any>>()

        try {
            val book = openBook()
            locationHistories = book.read2("DB_LOCATION_HISTORY", mutableListOf<MutableMap<String, Any>>()) as MutableList<MutableMap<String, Any>>
        } catch (e: ClassCastException) { }

        if (isReversed != null) {
            val rightNow = DateUtils.currentMillis()
            val rightNowMax = rightNow.toDouble()
            val rightNowMin = DateUtils.minusOneDay(rightNow)

            val locationHistoriesReversed = mutableListOf<MutableMap<String, Any>>()

            if (isReversed) {
                for (locationHistory in locationHistories.reversed()) {
                    try {
                        // Entries whose createdTimeDouble cannot be parsed are skipped without
                        // ending the walk.
                        val createdTimeDouble = String.format("%s", locationHistory["createdTimeDouble"]).toDouble()
                        // Stops at the first out-of-window entry, which relies on the list being
                        // in ascending time order, as writeLocationHistory sorts it when not
                        // merging.
                        if (!(rightNowMin <= createdTimeDouble && createdTimeDouble <= rightNowMax)) break
                        // Inserting at index 0 while walking backwards keeps the result in stored
                        // order.
                        locationHistoriesReversed.add(0, locationHistory)
                    } catch (e: NumberFormatException) { }
                }

                // Example: if every stored entry is older than a day, true returns just the newest
                // stored entry, while false returns all of them newest first.
                if (locationHistoriesReversed.isEmpty() && locationHistories.isNotEmpty() && fallbackToSingle)
                    locationHistoriesReversed.add(locationHistories.last())
            } else {
                for (locationHistory in locationHistories.reversed()) {
                    try {
                        val createdTimeDouble = String.format("%s", locationHistory["createdTimeDouble"]).toDouble()
                        // Collects entries until the first one inside the window; everything after
                        // that point is ignored.
                        if (!(rightNowMin <= createdTimeDouble && createdTimeDouble <= rightNowMax)) { locationHistoriesReversed.add(locationHistory); continue }
                        break
                    } catch (e: NumberFormatException) { }
                }
            }

            return locationHistoriesReversed
        }

        return locationHistories
    }

    /**
     * Writes only the book; unlike writeGlobalItem, it does not touch AppGlobals.itemOrganization.
     */
    fun writeItemOrganization(key: String, value: Any) {
        val book = openBook("itemOrganization")
        book.write2(key, value)
    }

    /**
     * Uses the same {key, data} wrapper as writeDownloadQueue.
     */
    fun writeItemQueue(key: String, data: Map<String, Any>) {
        val root = mutableMapOf<String, Any?>()
        root["key"] = key
        root["data"] = data
        getCouchbaseDb().saveDocument("DB_ITEM_QUEUE", key, root)
    }

    fun containsTaskList(key: String): Boolean {
        return getCouchbaseDb().hasDocument("taskList", key)
    }

    /**
     * Counts "taskList" documents whose data.taskStatus text equals the status value. A document
     * whose data cannot be read as a map counts as a non-match.
     */
    fun countTasksByStatus(taskStatus: TaskStatus): Int {
        return getCouchbaseDb().getAllDocuments("taskList")
            .filter { doc ->
            val map = try { doc["data"] as MutableMap<String, Any>? } catch (e: IllegalStateException) { null }
            map != null && map["taskStatus"].toString() == taskStatus.value
        }.size
    }

    /**
     * A stored value of the wrong type gives an empty list instead of throwing.
     */
    fun readMarkerOngoingOrder(): MutableList<LatLng> {
        var markerOrder = mutableListOf<LatLng>()
       try {
           val book = openBook("DB_MAP_VIEW_COMPONENT_DATA")
           markerOrder = book.read2("markerOngoingOrder", mutableListOf<LatLng>()) as MutableList<LatLng>
       } catch(e: ClassCastException) { }

       return markerOrder
    }

    /**
     * Destroys the book first, so the stored set becomes exactly the given list.
     */
    fun writeFlowsInCreateTask(list: MutableList<PojoTaskFlow>) {
        clearFlowsInCreateTask()

        for(flow in list)
            writeFlowInCreateTask(flow)
    }

    /**
     * Counts "taskList" documents that have no readable data, or whose taskLocationExpected is
     * missing or blank.
     */
    fun countTasksWithoutLocation(): Int {
        return getCouchbaseDb().getAllDocuments("taskList").filter { doc ->
            val map = try { doc["data"] as MutableMap<String, Any>? } catch (e: IllegalStateException) { null }
            !(map != null && map["taskLocationExpected"] != null && !map["taskLocationExpected"].toString().isBlank())
        }.size
    }

    /**
     * "" means the filename is not tracked.
     */
    fun readMigrationUploadFilename(filename: String): String {
        val book = openBook("DB_MIGRATION_UPLOAD_FILENAME")
        return book.read2(filename,"") as String
    }

    fun writeFlowNearDistanceUpdate(flowName: String, date: Long) {
        val book = openBook("DB_LIST_FLOW_NEAR_DISTANCE_UPDATE")
        book.write2(flowName, date)
    }

    /**
     * Builds a new DualBookStore on every call. The external part lives under ".mile" in the app's
     * external files directory, which is created when missing. If that directory cannot be
     * created, basePath is blank and only the internal book is set. A null name opens Paper's
     * default book in both places.
     */
    fun openBook(bookName: String? = null): DualBookStore {
        val basePathFile: File = File(PaketDriverV2App.instance.getExternalFilesDir(null), ".mile")

        val basePath: String = if(!basePathFile.exists())
            if(!basePathFile.mkdir()) "" else basePathFile.path
        else
            basePathFile.path

        val book = DualBookStore()

        if(basePath.isNotBlank()) {
            val externalBook =
                if (bookName != null) {
                    var externalBook: Book = Paper.bookOn(basePath, bookName)

                    // If the external book's folder is not on disk, the book is destroyed and
                    // reopened, giving it a fresh start.
                    if(!File(externalBook.path).exists()) {
                        externalBook.destroy()
                        externalBook = Paper.bookOn(basePath, bookName)
                    }

                    externalBook
                } else {
                    Paper.bookOn(basePath)
                }

            book.setExternalBook(externalBook)
        }

        val internalBook =
            if (bookName != null)
                Paper.book(bookName)
            else
                Paper.book()

        book.initInternalBook(internalBook)

        return book
    }

    /**
     * Defaults to 0.5 and consumes the stored value, so the next read returns 0.5 unless
     * writeMinThreshold runs again.
     */
    fun readMinThreshold(): Double {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        val minThreshold: Double = book.read2("minThreshold", 0.5) as Double

        removeMinThreshold()

        return minThreshold
    }

    /**
     * Only the key's presence matters; isTaskUpdatedByNearDistance checks it with contains2.
     */
    fun writeUpdatedTaskByNearDistance(taskId: String) {
        val book = openBook("DB_LIST_UPDATED_TASK_BY_NEAR_DISTANCE")
        book.write2(taskId, true)
    }

    fun readPolylineSource(): PolylineOptions? {
        val book = openBook("DB_MAP_VIEW_COMPONENT_DATA")
        return book.read2("polylineSource", null) as PolylineOptions?
    }

    /**
     * Encodes the URL so it matches the keys used by readImageNameByUrl and removeImageNameByUrl.
     */
    fun writeImageName(imageUrl: String, imageName: String) {
        val encodedImageUrl = TextFormatter.urlEncode(imageUrl)

        val book = openBook("DB_IMAGE_NAME")

        book.write2(encodedImageUrl, imageName)
    }

    /**
     * Creates the store lazily without a Context when initialize has not run yet; initialize later
     * replaces it with a context-built store.
     */
    fun getCouchbaseDb(): DocumentStore {
        if (couchbaseDb == null)
            couchbaseDb = DocumentStore()

        return couchbaseDb!!
    }

    /**
     * Returns a new PojoAction when nothing is stored, so callers never receive null.
     */
    fun readAction(key: String = KEY_DEFAULT): PojoAction {
        val book: DualBookStore = openBook(key)
        return if (book.contains2(key)) {
            book.read2(key) as PojoAction
        } else {
            PojoAction()
        }
    }

    /**
     * When withMerge is false, the caller's list is sorted in place, ascending by
     * createdTimeDouble, before it is written. When withMerge is true, the list is written as
     * given. The write replaces the whole stored history.
     */
    fun writeLocationHistory(list: MutableList<MutableMap<String, Any>>, withMerge: Boolean) {
        val tempLocations = list
        if(!withMerge && tempLocations.size > 1)
            tempLocations.sortWith { o1, o2 ->
                o1["createdTimeDouble"].toString().toDouble().compareTo(o2["createdTimeDouble"].toString().toDouble())
            }

        val book = openBook()
        book.write2("DB_LOCATION_HISTORY", tempLocations)
    }

    /**
     * Paper.init must come before restoreGlobalItems, because restoreGlobalItems opens books.
     */
    fun initialize(context: Context) {
        Paper.init(context)

        couchbaseDb = DocumentStore(context)

        restoreGlobalItems()
    }

    /**
     * Drops every value saved through writeComponentValue.
     */
    fun clearComponentValues() {
        val book = openBook("DB_COMPONENT_VALUE_PERSISTENT")
        book.destroy2()
    }

    /**
     * Compares createdTimeDouble as text against the recent window from readLocationHistory(true).
     * If there is no match, the value is appended and that list replaces the stored history, so
     * entries outside the window are dropped. A value without createdTimeDouble never matches and
     * is always appended.
     */
    fun addLocationIfNew(value: MutableMap<String, Any>) {
        val locations = readLocationHistory(true)
        val sameLocations = mutableListOf<MutableMap<String, Any>>()

        for (location in locations) {
            val createdTimeDoubleForRightNowLocation = value["createdTimeDouble"]

            if (createdTimeDoubleForRightNowLocation != null && location["createdTimeDouble"].toString() == createdTimeDoubleForRightNowLocation.toString())
                sameLocations.add(location)
        }

        if (sameLocations.isEmpty()) {
            locations.add(value)

            writeLocationHistory(locations, true)
        }
    }

    fun containsFormInCreateTask(id: String): Boolean {
        val book = openBook("DB_LIST_FORM_IN_CREATE_TASK")
        return book.contains2(id)
    }

    /**
     * Returns an empty map when the task is missing or its document value is null.
     */
    fun readTask(taskId: String): Map<String, Any?> {
        return if (containsTask(taskId)) {
            getCouchbaseDb().getDocumentValue("task", taskId, mutableMapOf<String, Any?>()) as MutableMap<String, Any?>? ?: mutableMapOf()
        } else {
            mutableMapOf()
        }
    }

    /**
     * Removes the old entry first, then writes the new list.
     */
    fun writeMarkerOngoingOrder(data: MutableList<LatLng>) {
        removeMarkerOngoingOrder()

        val book = openBook("DB_MAP_VIEW_COMPONENT_DATA")
        book.write2("markerOngoingOrder", data)
    }

    /**
     * Defaults to false when the flag was never written.
     */
    fun isImageLabeling(): Boolean {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        val isImageLabeling = book.read2("isImageLabeling", false) as Boolean

        // The flag is reset once it has been read
        if (isImageLabeling)
            disableImageLabeling()

        return isImageLabeling
    }

    /**
     * Returns an empty map when the list copy is missing or its value is null.
     */
    fun readTaskList(taskId: String): Map<String, Any?> {
        val result = if (containsTaskList(taskId))
            getCouchbaseDb().getDocumentValue("taskList", taskId) as MutableMap<String, Any?>? ?: mutableMapOf()
        else
            mutableMapOf()

        return result
    }

    /**
     * Syncs DB_MIGRATION_UPLOAD_FILENAME with the pending list. Stored names absent from the list
     * are removed, stored names still listed keep their value, and new names are stored with a
     * provider. Example: stored {a, b} and list [b, c] remove a, keep b, and add c.
     */
    fun updateMigrationUploadFilenames(listOfNotUploadFilename: MutableList<String>) {
        val localFilenames = openBook("DB_MIGRATION_UPLOAD_FILENAME").getAllKeys2()
        val filenamesUploaded = mutableListOf<String>()

        // Remove uploaded filename
        for (localFilename in localFilenames) {
            if (listOfNotUploadFilename.contains(localFilename))
            {
                filenamesUploaded.add(localFilename)
            }
            else {
                removeMigrationUploadFilename(localFilename)
            }
        }

        // Add new filename
        for (notUploadFilename in listOfNotUploadFilename) {
            if(!filenamesUploaded.contains(notUploadFilename)) {
                val imageName = ControllerDb.findImageNameByLocalName(notUploadFilename)
                // The provider is chosen from the remote image name found through DB_IMAGE_NAME;
                // it is "" when no URL maps to the local name.
                val storageProvider = AwsS3Util.storageProviderFor(imageName)

                openBook("DB_MIGRATION_UPLOAD_FILENAME").write2(notUploadFilename, storageProvider)
            }
        }
    }

    /**
     * Returns false for null. Any non-String value throws ClassCastException. The value must use
     * the pattern "yyyy-MM-dd HH:mm:ss", and a null result from isAfterDateTime also yields false.
     */
    fun isValidTimestamp(value: Any?): Boolean {
        if (value == null) {
            return false
        }

        val valueAsString = value as String

        val startTimeStr = DateUtils.formatNowDateTime()
        return DateUtils.isAfterDateTime(startTimeStr, valueAsString, "yyyy-MM-dd HH:mm:ss") == true
    }



    /**
     * Reads done tasks from "taskList". A blank username accepts every assignee. A done task with
     * a sync field assigned to someone else is deleted. A done task without sync is never deleted
     * here, but it is listed only if assigned to the user. The result is sorted newest first by
     * taskCompletedTime text.
     */
    fun readTaskListDone(username: String): MutableList<MutableMap<String, Any>> {
        val taskList = mutableListOf<MutableMap<String, Any>>()

        // Get task list from database
        val docs = getCouchbaseDb().getAllDocuments("taskList")

        for (doc in docs) {
            val taskId = doc["key"].toString()

            try {
                val data = doc["data"] as MutableMap<String, Any>?
                if (data == null) {
                    removeTask(taskId)
                    continue
                }

                val status = data["taskStatus"]
                val hasSync = data.containsKey("sync")
                val isDoneWithoutSync = status == "done" && !hasSync

                // Example: username "u1", task done, assigned to "u2", with sync, so the task is
                // removed. Without sync it survives but is not listed.
                if ((status == "done") && username.isNotBlank() && (data["taskAssignedTo"] != username) && !isDoneWithoutSync)
                {
                    removeTask(taskId)
                    continue
                }

                // Check task status and assignee
                if ((data["taskStatus"] == "done") && (data["taskAssignedTo"] == username || username.isBlank()))
                {
                    val startTimeStr = DateUtils.formatNowDateTime()
                    val hasEndTime = ((data["taskEndTime"] ?: "").toString()).isNotEmpty()
                    val isValidEndTime = (hasEndTime && DateUtils.isGreaterOrEqual(data["taskEndTime"] as String, startTimeStr))

                    // A task reaching this point has sync, so a missing or past end time deletes
                    // it.
                    if (!isValidEndTime && data.containsKey("sync"))
                    {
                        if (!isDoneWithoutSync)
                            removeTask(taskId)
                        continue
                    }

                    taskList.add(data)
                }
            } catch (e: IllegalStateException) {
            }
        }

        if (taskList.size > 1) {
            taskList.sortWith { o1, o2 ->
                val taskCompletedTime1 = if (o1.containsKey("taskCompletedTime")) o1["taskCompletedTime"].toString() else ""
                val taskCompletedTime2 = if (o2.containsKey("taskCompletedTime")) o2["taskCompletedTime"].toString() else ""

                // The arguments are reversed compared with readDoneTasks, giving descending order.
                taskCompletedTime2.compareTo(taskCompletedTime1)
            }
        }

        DebugLog.logDebug(this::class.java.simpleName,"readTaskListDonePaper", taskList.toString())

        return taskList
    }

    fun writeMinThreshold(minThreshold: Double) {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        book.write2("minThreshold", minThreshold)
    }

    /**
     * Checks the "task" collection, not a queue. writeTaskToPaper uses it to skip the merge read
     * when no task is stored.
     */
    fun isTaskQueueEmpty(): Boolean {
        val expression = Expression.number(1)

        val keys = getCouchbaseDb().getKeys("task", expression)

        return keys.isEmpty()
    }

    /**
     * With deleteAssignment true, ongoing tasks are filtered and stale ones removed. With false,
     * every ongoing task is returned untouched. The result is sorted by numeric taskOrder, then by
     * taskStartTime text.
     */
    fun readTaskListOngoing(deleteAssignment: Boolean = true): MutableList<MutableMap<String, Any>> {
        val taskList = mutableListOf<MutableMap<String, Any>>()
        val allDocs = getCouchbaseDb().getAllDocuments("taskList")

        val userName = PrefsStore.getString2("SHARED_USER_NAME", "")

        for (doc in allDocs) {
            val taskId = doc["key"].toString()

            try {
                val data = doc["data"] as MutableMap<String, Any>?
                if (data == null) {
                    removeTask(taskId)
                    continue
                }

                // Check task status and assignee
                if (data["taskStatus"] == "ongoing" && deleteAssignment) {
                    val startTimeStr = DateUtils.formatNowDateTime()
                    val endTime = data["taskEndTime"] ?: ""

                    val isDeleted = data["isDeleted"]
                    // Reads "taskSharedTo"; a task whose shared list lacks the current user is
                    // removed. Example: ["a","b"] with user "c".
                    val taskAssignedTo = data["taskSharedTo"]

                    if (isDeleted != null && isDeleted == true) {
                        removeTask(taskId)
                    }
                    else if (userName.isNotBlank() && taskAssignedTo != null && taskAssignedTo is List<*> && !taskAssignedTo.contains(userName))
                    {
                        removeTask(taskId)
                    } else if(endTime.toString().isNotEmpty() && DateUtils.isGreaterOrEqual(data["taskEndTime"] as String, startTimeStr))
                    {
                        val taskStartTime = data["taskStartTime"] ?: ""
                        // A task that has not started yet is left out but kept in storage.
                        if (taskStartTime.toString().isNotEmpty() && DateUtils.isLessOrEqual(
                                data["taskStartTime"] as String,
                                startTimeStr
                            )
                        ) {
                            taskList.add(data)
                        }
                    } else {
                        removeTask(taskId)
                    }
                } else if (data["taskStatus"] == "ongoing") {
                    taskList.add(data)
                }
            } catch (e: IllegalStateException) {
            }
        }

        taskList.sortWith(
            compareBy(
                { data ->
                    val taskOrder = data["taskOrder"] ?: 0

                    when (taskOrder) {
                        is Long -> taskOrder.toDouble()
                        is Double -> taskOrder
                        is Int -> taskOrder.toDouble()
                        else -> {
                            return@compareBy try {
                                taskOrder.toString().toDouble()
                            } catch (e: NumberFormatException) {
                                0.0
                            }
                        }
                    }
                },
                { data ->
                    (data["taskStartTime"] ?: "").toString()
                }
            )
        )

        DebugLog.logDebug(this::class.java.simpleName,"readTaskListOngoingPaper", taskList.toString())

        return taskList
    }

    fun writePolylineSource(data: PolylineOptions) {
        removePolylineSource()

        val book = openBook("DB_MAP_VIEW_COMPONENT_DATA")
        book.write2("polylineSource", data)
    }

    /**
     * Same check as isTaskQueueEmpty, on the "taskList" collection; writeTaskToPaperForList uses
     * it.
     */
    fun isTaskListEmpty(): Boolean {
        val expression = Expression.number(1)

        val keys = getCouchbaseDb().getKeys("taskList", expression)

        return keys.isEmpty()
    }

    fun writeAction(pojoAction: PojoAction, key: String = KEY_DEFAULT) {
        val book: DualBookStore = openBook(key)
        book.write2(key, pojoAction)
    }

    /**
     * True if the task is recorded in the book or its list copy carries a "nearDistanceUpdated"
     * field.
     */
    fun isTaskUpdatedByNearDistance(taskId: String): Boolean {
        val book = openBook("DB_LIST_UPDATED_TASK_BY_NEAR_DISTANCE")

        return book.contains2(taskId) || readTaskList(taskId).containsKey("nearDistanceUpdated")
    }

    fun readValidLabels(): String {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")

        return book.read2("validLabels", "") as String
    }

    /**
     * true takes only the recent window with no fallback; false takes the whole history. The
     * history is then cleared and the last returned entry is re-added. Example: returning [l1, l2,
     * l3] leaves only [l3] stored.
     */
    fun readAndSyncLocationHistory(deleteLastLocation: Boolean): MutableList<MutableMap<String, Any>> {
        val locationHistory =
            if (deleteLastLocation) readLocationHistory(true, false)
            else readLocationHistory(null, true)

        // Clear location history
        clearLocationHistory()

        if (locationHistory.isNotEmpty()) {
            val lastLocation = locationHistory.last()
            // After the clear, readLocationHistory inside addLocationIfNew sees nothing, so the
            // entry is always appended.
            addLocationIfNew(lastLocation)
        }

        return locationHistory
    }

    /**
     * Writes the full copy first and the list copy second. Both set taskId in the caller's map.
     */
    fun writeTaskToPapers(data: MutableMap<String, Any?>, id: String, withMerge: Boolean = true) {
        // Write task to paper
        writeTaskToPaper(data, id, withMerge)

        writeTaskToPaperForList(data, id, withMerge)
    }

    fun clearFormInCreateTask() {
        val book = openBook("DB_LIST_FORM_IN_CREATE_TASK")
        book.destroy2()
    }

    /**
     * Resets the stored document id, the book and the in-memory map together.
     */
    fun clearGlobalItems() {
        PrefsStore.putString("SHARED_ITEM_DOCUMENT_ID", "")

        val book = openBook("GLOBAL_ITEM_DATA")
        book.destroy2()

        AppGlobals.globalItems().clear()
    }

    /**
     * When UxCamTracker.isOrgAllowed, every queued entry for the same taskId is deleted first,
     * leaving one entry per task. Otherwise entries with different keys accumulate. The task is
     * stored under "data", which removeTaskQueueByTaskId reads.
     */
    fun writeTaskQueue(key: String, task: Map<String, Any?>) {
        if (UxCamTracker.isOrgAllowed()) {
            val taskId = task["taskId"].toString()
            removeTaskQueueByTaskId(taskId)
        }

        val taskDocDict = mutableMapOf<String, Any?>()
        taskDocDict["key"] = key
        taskDocDict["data"] = task
        getCouchbaseDb().saveDocument("DB_TASK_QUEUE", key, taskDocDict)
    }

    /**
     * Copies every stored item into AppGlobals without clearing it first, so in-memory keys
     * missing from the book are kept.
     */
    fun restoreGlobalItems() {
        for (itemName in openBook("GLOBAL_ITEM_DATA").getAllKeys2()) {
            val value = ControllerDb.readGlobalItem(itemName, logging = false)
            AppGlobals.globalItems()[itemName] = value
        }
    }

    /**
     * Clears both the book and its in-memory mirror.
     */
    fun clearItemOrganization() {
        val book = openBook("itemOrganization")
        book.destroy2()

        AppGlobals.itemOrganization().clear()
    }

    /**
     * An empty id or the text "null" is ignored. The caller's map gets taskId. A copy passes
     * through AppTools.copyNonEmptyValues and, when withMerge is set and the "task" collection has
     * documents, is merged over the stored task. Nothing is saved without a non-blank "flow"; the
     * task JSON is logged instead.
     */
    fun writeTaskToPaper(data: MutableMap<String, Any?>, id: String, withMerge: Boolean) {
        if (id.isEmpty() || id == "null") return

        data["taskId"] = id

        var updatedTask: MutableMap<String, Any?> = AppTools.copyNonEmptyValues(data.toMutableMap()) as MutableMap<String, Any?>

        if (!isTaskQueueEmpty() && withMerge) {
            val existingTask = readTask(id)
            updatedTask = AppTools.mergeObjects(existingTask, updatedTask) as MutableMap<String, Any?>
        }

        if (updatedTask.containsKey("flow") && !updatedTask["flow"].toString().isBlank()) {
            ControllerDb.getCouchbaseDb().saveDocument("task", id, updatedTask)
        } else {

            val errorMessage = "writeTaskToPaper, withMerge: $withMerge, task: ${Gson().toJson(data)}"
            AppTools.logMessage(errorMessage)
        }
    }

    /**
     * Fills AppGlobals.itemOrganization from the book without clearing it first.
     */
    fun restoreItemOrganization() {
        for (itemKey in openBook("itemOrganization").getAllKeys2()) {
            val value = ControllerDb.readItemOrganization(itemKey)
            AppGlobals.itemOrganization()[itemKey] = value
        }
    }

    fun clearFlowsInCreateTask() {
        val book = openBook("DB_LIST_FLOW_IN_CREATE_TASK")
        book.destroy2()
    }

    /**
     * Mirrors writeTaskToPaper for "taskList". It skips copyNonEmptyValues, drops UserVar and
     * locationHistory so the list copy stays lighter, and checks isTaskListEmpty instead.
     */
    private fun writeTaskToPaperForList(task: MutableMap<String, Any?>, taskId: String, withMerge: Boolean) {
        if (taskId.isEmpty() || taskId == "null") return

        task["taskId"] = taskId

        var updatedTask: MutableMap<String, Any?> = task.toMutableMap()
        updatedTask.remove("UserVar")
        updatedTask.remove("locationHistory")

        if (!isTaskListEmpty() && withMerge) {
            val existingTask = readTaskList(taskId)
            updatedTask = AppTools.mergeObjects(existingTask, updatedTask) as MutableMap<String, Any?>
        }

        if (updatedTask.containsKey("flow") && !updatedTask["flow"].toString().isBlank()) {
            ControllerDb.getCouchbaseDb().saveDocument("taskList", taskId, updatedTask)
        } else {
            val errorMessage = "writeTaskToPaperForList, withMerge: $withMerge, task: ${Gson().toJson(task)}"
            AppTools.logMessage(errorMessage)
        }
    }

    /**
     * Merges the server items over the local ones and writes each non-null result back. No stored
     * key is removed, and AppGlobals is not updated.
     */
    fun mergeGlobalItems(itemServer: Map<String, Any?>) {
        // MERGE GLOBAL ITEMS


        val itemLocal : MutableMap<String, Any> = readGlobalItemData() as MutableMap<String, Any>
        val mergedGlobalItems = AppTools.mergeObjects(itemLocal, itemServer) as MutableMap<String, Any?>

        val book = openBook("GLOBAL_ITEM_DATA")
        for ((itemName, itemValue) in mergedGlobalItems) {
            itemValue?.let { book.write2(itemName, it) }
        }
    }

    /**
     * Removes every listed task that is ongoing or has a sync field. The id comes from the task's
     * taskId field, so a missing one becomes the text "null".
     */
    fun removeOngoingOrSyncedTasks(username: String) {
       for (task in readTaskLists()) {
            if (task["taskStatus"] == "ongoing" || task.containsKey("sync")) {
                val taskId = task["taskId"].toString()
                removeTask(taskId)
            }
        }
    }

    /**
     * Stored locked items override the incoming map, which is changed in place. A locked map
     * replaces item[key]. For a list whose first element is a map, only its locked maps are kept,
     * and they replace item[key] only if any exist. The book is then rebuilt from item alone.
     */
    fun mergeLockedItems(item: MutableMap<String, Any>) {
        LinkedHashMap<String, Any>().putAll(item.toMutableMap())

        // Find locked items
        for (itemKey in openBook("GLOBAL_ITEM_DATA").getAllKeys2()) {
            val itemValue = readGlobalItem(itemKey, null, logging = false)

            when (itemValue) {
                is MutableMap<*, *> -> {
                    // Check if map item is locked
                    if ((itemValue["isLocked"] ?: "false").toString().toBoolean()) {
                        val mutableItemValue = itemValue as MutableMap<String, Any?>
                        item[itemKey] = mutableItemValue
                    }
                }
                is MutableList<*> -> {
                    // Check if list item contains locked maps
                    if (itemValue.isNotEmpty() && itemValue[0] is MutableMap<*, *>) {
                        val mutableList = mutableListOf<MutableMap<String, Any>>()

                        val itemList = itemValue as MutableList<*>

                        for (mapItem in itemList) {
                            val map = if (mapItem is MutableMap<*, *>) mapItem as MutableMap<String, Any> else null
                            val isLocked = (map?.get("isLocked") ?: "false").toString().toBoolean()
                            if (isLocked && map !== null) {
                                mutableList.add(map)
                            }
                        }

                        // Example: stored [{id:1, isLocked:true}, {id:2}] sets item[key] to
                        // [{id:1, isLocked:true}], replacing whatever the server sent.
                        if (mutableList.isNotEmpty()) {
                            item[itemKey] = mutableList
                        }
                    }
                }
            }
        }

        // Clear old global items
        openBook("GLOBAL_ITEM_DATA").destroy2()

        // Save merged items
        val book = openBook("GLOBAL_ITEM_DATA")
        for ((itemKey, itemValue) in item) {
            book.write2(itemKey, itemValue)
        }
    }

    /**
     * Each step destroys its Paper book after copying, so calling this again only copies data
     * written to Paper since the last run.
     */
    fun migrateAll() {
        migrateTasks()
        migrateTaskLists()
        migrateTaskQueue()
    }

    /**
     * Scans every queue document; each one must hold a map under "data", as writeTaskQueue stores
     * it.
     */
    fun removeTaskQueueByTaskId(taskId: String) {
        for (documentId in getCouchbaseDb().getKeys("DB_TASK_QUEUE")) {
            val doc = getCouchbaseDb().getDocumentValue("DB_TASK_QUEUE", documentId) ?: continue
            val data = (doc as MutableMap<String, Any>)["data"] as MutableMap<String, Any>
            if (data["taskId"].toString() == taskId)
                removeTaskQueue(documentId)
        }
    }

    fun writeValidLabels(text: String) {
        val book = openBook("DB_IMAGE_LABELS_CONFIG")
        book.write2("validLabels", text)
    }

    /**
     * Same migrate-then-destroy pattern as migrateTasks, with Jackson converting each JSONObject
     * task.
     */
    fun migrateTaskQueue() {
        val rootDbTaskQueuePaper = openBook("DB_TASK_QUEUE")
        val allKeysDbTaskQueuePaper = rootDbTaskQueuePaper.getAllKeys2()
        val objectMapper = ObjectMapper()

        if (allKeysDbTaskQueuePaper.size > 0)
        {
            val dbTaskQueueCouchbase = getCouchbaseDb()

            dbTaskQueueCouchbase.getDatabase("DB_TASK_QUEUE").inBatch { copyDbTaskQueueToCouchbase(allKeysDbTaskQueuePaper, rootDbTaskQueuePaper, objectMapper, dbTaskQueueCouchbase) }

            rootDbTaskQueuePaper.destroy2()
        }
    }

    fun removeCacheImage(key: String) {
        val book = openBook("DB_CACHE_IMAGE")

        book.remove(key)
    }
}
