/*
 * Handles server responses for the sync flow. It covers the minimum app version, the item list and
 * item choice, config values, MFA status, the printer ID, a chain of per-task fetches, and
 * progress for done tasks. Each callback parses the raw response text with Jackson or Gson, then
 * writes the values it finds to ControllerDb or PrefsStore, or passes them to SyncTools helpers.
 * TaskFetchCallback and syncServerTasks form a loop that walks a shared task list by index and
 * collects finished tasks into one results list. Callbacks that hold a ProgressDialog swallow
 * IllegalArgumentException when dismissing it.
 */
package app.sync

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import app.api.RequestCallback
import app.callback.DismissCallback
import app.callback.MapCallback
import app.callback.PrepareCallback
import app.callback.ProgressCallback
import app.callback.ResultCallback
import app.paket.mile.R
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.pojo.PojoMfaStatus
import app.paket.mile.tools.ControllerDb
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.sync.SyncTools.savePrinterId
import app.sync.SyncTools.saveMfaStatus
import app.sync.SyncTools.syncServerTasks
import app.sync.SyncTools.uploadItem
import org.json.JSONObject

object SyncController {

    //region Check min app version
    class MinVersionCallback(private val context: Context) : RequestCallback {
        override fun onStart() {}

        /**
         * Stores org_data.collection.data as min_app_version_name only when org_data.status reads
         * as "true" and collection has entries. Blank data skips everything.
         */
        override fun onSuccess2(clazzSimpleName: String, data: String?) {
            if (!data.isNullOrBlank()) {
                val jsonMap = ObjectMapper().readValue(data, Map::class.java)
                // A value that is not a map is read as an empty map
                val orgData: MutableMap<String, Any?> = try {
                    @Suppress("UNCHECKED_CAST")
                    jsonMap["org_data"] as? MutableMap<String, Any?> ?: LinkedHashMap()
                } catch (e: ClassCastException) {
                    LinkedHashMap()
                }
                // Jackson reads a JSON true as Boolean, whose toString is "true", so both a
                // boolean true and the string "true" pass. A missing status becomes "null" and
                // fails.
                val status = orgData["status"].toString()

                if (status == "true") {
                    val collection: MutableMap<String, Any?> = try {
                        @Suppress("UNCHECKED_CAST")
                        orgData["collection"] as MutableMap<String, Any?>
                    } catch (e: ClassCastException) {
                        LinkedHashMap()
                    }
                    if (collection.isNotEmpty()) {
                        // The value is stored as its string form, so a number 12 is saved as "12".
                        val value = collection["data"].toString()
                        ControllerDb.writeItemOrganization("min_app_version_name", value)
                    }
                }
            }
        }

        override fun onError(message: String?, clazzSimpleName: String) {}

        /**
         * The version check runs from onFinish rather than onSuccess2, so it uses whatever value
         * is stored even when this response did not update it.
         */
        override fun onFinish() {
            AppTools.checkAppVersion(context)
        }
    }
    //endregion

    //region Item sync callback
    class ItemSyncCallback(private val context: Context) : RequestCallback {

        override fun onStart() {}

        override fun onSuccess2(clazzSimpleName: String, data: String?) {
            // Read before any changes so it reflects the item held before this sync.
            val localItemKey = ControllerDb.readGlobalItem("itemRefId")
            val jsonMap = ObjectMapper().readValue(data, Map::class.java)
            @Suppress("UNCHECKED_CAST")
            val serverItems = jsonMap["data"] as MutableList<MutableMap<String, Any>>

            // Sort descending by itemEndTime, then ascending by createdAt within same itemEndTime
            val sortedItems = serverItems
                .sortedWith(CreatedAtComparator(ItemEndTimeComparator()))
                .filter { item ->
                    item["itemStatus"] == "available" &&
                            !ItemRepository.isItemExpiredCheck(item["itemEndTime"] as String?)
                }

            // If no available, unexpired server item has the same itemRefId as the local one, the
            // local global item is cleared below.
            val matchingItem = sortedItems.filter { item ->
                val serverItemId = item["itemRefId"].toString()
                serverItemId == localItemKey
            }.firstOrNull()

            if (matchingItem == null) {
                // The locally stored item is no longer available on server
                ControllerDb.clearGlobalItems()
            }

            // Every kept item is handed to uploadItem, including the one that matches the local
            // key.
            sortedItems.forEach { item ->
                val refId = item["itemRefId"].toString()
                uploadItem(item, refId)
            }

            // Read again rather than reusing localItemKey, so a clear above is seen. If the key is
            // now null, a new item covering today is created for the stored user.
            val currentStoredKey = ControllerDb.readGlobalItem("itemRefId")
            if (currentStoredKey == null) {
                val payload = JSONObject().apply {
                    put("itemBelongsTo", PrefsStore.getString2("SHARED_USER_NAME", ""))
                    put("itemStartTime", DateUtils.startOfDayString())
                    put("itemEndTime", DateUtils.endOfDayString())
                }
                // The version argument is "v" followed by apiVersion, so apiVersion 2 gives "v2".
                ItemRepository.createItem(context, payload, "v${ItemRepository.apiVersion}")
            }
        }

        override fun onError(message: String?, clazzSimpleName: String) {}

        override fun onFinish() {}

        class ItemEndTimeComparator : Comparator<Any> {
            /**
             * Orders by itemEndTime text in descending order. The comparison is lexicographic, so
             * "9" sorts before "10". A missing end time compares as "null". Non-map arguments
             * throw ClassCastException.
             */
            override fun compare(a: Any, b: Any): Int {
                val bEnd = (b as Map<*, *>)["itemEndTime"].toString()
                val aEnd = (a as Map<*, *>)["itemEndTime"].toString()
                return bEnd.compareTo(aEnd)
            }
        }

        class CreatedAtComparator(private val comparator: Comparator<Any>) : Comparator<Any> {
            override fun compare(a: Any, b: Any): Int {
                // Falls back to creation time only on a tie of the wrapped comparator.
                val result = comparator.compare(a, b)
                if (result == 0) {
                    val aMap = a as Map<*, *>
                    // Prefers created_at, then createdAt. Items with neither compare as "" and
                    // come first among ties.
                    val aCreatedAt = aMap["created_at"] ?: aMap["createdAt"] ?: ""

                    val bMap = b as Map<*, *>
                    val bCreatedAt = bMap["created_at"] ?: bMap["createdAt"] ?: ""

                    return aCreatedAt.toString().compareTo(bCreatedAt.toString())
                }
                return result
            }
        }
    }
    //endregion

    //region Choosing item for user
    class ItemChoiceCallback(private val localItemKey: String?) : MapCallback {
        /**
         * Saves idServer as the chosen item document ID. With pending orders, the data goes to the
         * locked items and the completed data map is emptied. Otherwise it is merged into the
         * global items. Either way, the global items are restored afterwards.
         */
        override fun onResult(
            data: Map<String, Any>,
            idServer: String,
            hasPendingOrders: Boolean
        ) {
            DebugLog.logDebug("ListTaskView", "choosingItemForUser", "valid server item: $idServer")
            PrefsStore.putString("SHARED_ITEM_DOCUMENT_ID", idServer)

            if (hasPendingOrders) {
                var itemDocuments = data
                // A mutable copy is passed, so the caller's map is not handed over directly.
                ControllerDb.mergeLockedItems(itemDocuments.toMutableMap())
                (AppGlobals.getCompletedData() as MutableMap<String, Any>).clear()
            } else {
                ControllerDb.mergeGlobalItems(data)
            }

            ControllerDb.restoreGlobalItems()
        }

        /**
         * Called when the local item key is rejected. It drops the stored global items.
         */
        override fun onKey(reason: String) {
            DebugLog.logDebug("ListTaskView", "choosingItemForUser", "reason invalid local item: $localItemKey $reason")
            ControllerDb.clearGlobalItems()
        }

        /**
         * Only logs, so stored global items stay as they are when the server item is invalid.
         */
        override fun onError(reason: String) {
            DebugLog.logDebug("ListTaskView", "choosingItemForUser", "reason invalid server item: $localItemKey $reason")
        }
    }
    //endregion

    //region Save config callback
    class ConfigSaveCallback(private val callback: SyncTools.ResultCallback?) : RequestCallback {
        override fun onStart() {}

        /**
         * Each failure path reports onError once and returns. onSuccess is called only after all
         * eight values are written.
         */
        override fun onSuccess2(clazzSimpleName: String, data: String?) {
            if (data.isNullOrBlank()) {
                callback?.onError("Empty response")
                return
            }

            try {
                @Suppress("UNCHECKED_CAST")
                val jsonMap = ObjectMapper().readValue(data, Map::class.java) as MutableMap<String, Any?>
                if (jsonMap.isEmpty()) {
                    callback?.onError("Empty response map")
                    return
                }

                val dataMap = jsonMap["data"]
                // Rejects a data value that is absent, not a map, or an empty map, for example a
                // list or a string.
                if (dataMap !is MutableMap<*, *> || dataMap.isEmpty()) {
                    callback?.onError("No data in response")
                    return
                }

                // An absent or null key is stored as an empty string, so an earlier value is
                // overwritten rather than kept.
                PrefsStore.putString("SHARED_SWPCA", dataMap["swpca"]?.toString() ?: "")
                PrefsStore.putString("SHARED_SWPCS", dataMap["swpcs"]?.toString() ?: "")
                PrefsStore.putString("SHARED_SWPEA", dataMap["swpea"]?.toString() ?: "")
                PrefsStore.putString("SHARED_SWPES", dataMap["swpes"]?.toString() ?: "")
                PrefsStore.putString("SHARED_HMSAK", dataMap["hmsak"]?.toString() ?: "")
                PrefsStore.putString("SHARED_HMSSK", dataMap["hmssk"]?.toString() ?: "")
                PrefsStore.putString("SHARED_MLSTOA", dataMap["mlstoa"]?.toString() ?: "")
                PrefsStore.putString("SHARED_MLSTOS", dataMap["mlstos"]?.toString() ?: "")

                callback?.onSuccess()

            } catch (e: Exception) {
                // Parse failures reach the caller with the exception message, which may be null.
                callback?.onError(e.message)
            }
        }

        override fun onError(message: String?, clazzSimpleName: String) {
            callback?.onError(message)
        }

        override fun onFinish() {}
    }
    //endregion

    //region Save MFA status callback
    class MfaStatusCallback(
        private val dialog: ProgressDialog?,
        private val context: Context
    ) : RequestCallback {

        override fun onSuccess2(clazzSimpleName: String, data: String?) {
            // Dismissing a dialog whose window is already detached throws
            // IllegalArgumentException, so that case is ignored. The same guard is repeated in
            // onError and onFinish, so dismissal may be attempted more than once.
            try {
                dialog?.dismiss()
            } catch (ex: IllegalArgumentException) {
                // Ignore
            }

            // Parse MFA status from response
            if (data != null) {
                try {
                    val mfaStatus = ObjectMapper().readValue(data, PojoMfaStatus::class.java)
                    saveMfaStatus(mfaStatus)
                } catch (e: Exception) {
                    AppTools.showToast(context, "MFA - Failed to parse response")
                    DebugLog.logError("MoreMenuView", "MFA Status parse error: ${e.message}")
                }
            }
        }

        override fun onError(message: String?, clazzSimpleName: String) {
            try {
                dialog?.dismiss()
            } catch (ex: IllegalArgumentException) {
                // Ignore
            }

            // A blank or null message is replaced with a fixed text before the toast is shown.
            val errorMsg = if (message.isNullOrBlank()) "Gagal memuat status MFA" else message
            AppTools.showToast(context, "MFA - $errorMsg")
        }

        override fun onStart() {}

        override fun onFinish() {
            try {
                dialog?.dismiss()
            } catch (ex: IllegalArgumentException) {
                // Ignore
            }
        }
    }
    //endregion

    //region Get printer ID callback
    class PrinterIdCallback : RequestCallback {
        override fun onStart() {
            val tag = TaskListActivity::class.java.simpleName
            DebugLog.logDebug(tag, "getPrinterId", "Start get printer id")
        }

        override fun onSuccess2(clazzSimpleName: String, data: String?) {
            // Stays true unless a printer collection is read, so the stored printer_name is used
            // by default.
            var fallbackToStored = true

            if (data != null && data != "") {
                val responseMap = mutableMapOf<String, Any?>()
                responseMap.putAll(Gson().fromJson(data, PrinterTypeToken().type))

                // The test searches the raw text, not the parsed map. Any occurrence of
                // "collection", even inside a value, enters this branch, which then expects
                // org_data.collection with a string _id.
                if (data.indexOf("collection") > -1) {
                    @Suppress("UNCHECKED_CAST")
                    val orgData = responseMap["org_data"] as MutableMap<String, Any?>
                    @Suppress("UNCHECKED_CAST")
                    val collection = orgData["collection"] as MutableMap<String, Any?>

                    // The collection _id is kept in prefs as the printer ID. Its data field goes
                    // to savePrinterId.
                    val printerId = collection["_id"] as String
                    PrefsStore.putString("SHARED_ID_PRINTER_ID", printerId)

                    val printerData = collection["data"]
                    savePrinterId(printerData)
                    fallbackToStored = false
                }
            }

            if (fallbackToStored) {
                val storedData = ControllerDb.readItemOrganization("printer_name")
                savePrinterId(storedData)
            }
        }

        override fun onError(message: String?, clazzSimpleName: String) {
            // The stored printer_name is reused only when no error message is given. A non-null
            // message saves nothing.
            if (message == null) {
                val storedData = ControllerDb.readItemOrganization("printer_name")
                savePrinterId(storedData)
            }
        }

        override fun onFinish() {}

        /**
         * Keeps the generic map type at runtime so Gson can deserialize into it.
         */
        class PrinterTypeToken : TypeToken<MutableMap<String, Any?>?>()
    }
    //endregion

    //region Server task fetch callback
    class TaskFetchCallback(
        private val results: MutableList<MutableMap<String, Any>>,
        private val index: Int,
        private val tasks: MutableList<MutableMap<String, Any>>,
        private val callback: ResultCallback,
        private val context: Context,
        private val taskId: String
    ) : RequestCallback {
        override fun onStart() {}

        /**
         * index points at the current entry in tasks, and results collects tasks whose status is
         * done across the whole chain. A response is accepted only when it contains a taskId key.
         */
        override fun onSuccess2(clazzSimpleName: String, data: String?) {
            val jsonText = data
            try {
                val responseMap: Map<*, *> = Gson().fromJson(jsonText, Map::class.java)
                var isTaskFound = false
                if (responseMap.containsKey("taskId")) {
                    isTaskFound = true
                }

                // A found task advances the chain whatever its status. Only a "done" task is added
                // to results.
                if (isTaskFound) {
                    if (responseMap["taskStatus"] == "done") {
                        @Suppress("UNCHECKED_CAST")
                        results.add(responseMap as MutableMap<String, Any>)
                    }

                    val nextIndex = index + 1
                    // For 3 tasks at index 2, nextIndex is 3, which equals the size. The callback
                    // reports onProgress(3, 3) and delivers results. Otherwise syncServerTasks
                    // continues with the next index.
                    if (nextIndex == tasks.size) {
                        callback.onProgress(nextIndex, tasks.size)
                        callback.onResults(results)
                    } else {
                        syncServerTasks(context, tasks, callback, results, nextIndex)
                    }
                } else {
                    // Without a taskId, the chain stops with an error naming the task.
                    val messageText: String = if (responseMap.containsKey("message")) {
                        // toString of a null message value gives "null", which is not blank. Only
                        // an empty string falls back to the generic text.
                        val message = responseMap["message"].toString()
                        if (message.isNullOrBlank()) {
                            "taskId: $taskId. Cannot get task"
                        } else {
                            "taskId: $taskId. $message"
                        }
                    } else {
                        "taskId: $taskId. Cannot get task"
                    }

                    val exception = Exception(messageText)
                    callback.onError(exception)
                }
            } catch (e: Exception) {
                // Includes the raw response text in the error when there is any, which helps
                // identify which payload failed to parse.
                val messageText: String = if (jsonText.isNullOrBlank()) {
                    "taskId: $taskId. Something goes wrong when get task. ${e.message}, ${e.localizedMessage}"
                } else {
                    "taskId: $taskId. $jsonText. ${e.message}, ${e.localizedMessage}"
                }

                val exception = Exception(messageText)
                callback.onError(exception)
            }
        }

        override fun onError(message: String?, clazzSimpleName: String) {
            // "Data not found" removes the current task from the shared list, so the same index
            // now points at the following task. For 3 tasks at index 2, removal leaves size 2, so
            // 2 equals 2 and the chain finishes with onProgress(2, 2).
            if (message == "Data not found") {
                val currentIndex = index
                tasks.removeAt(currentIndex)
                if (currentIndex == tasks.size) {
                    callback.onProgress(currentIndex, tasks.size)
                    callback.onResults(results)
                } else {
                    syncServerTasks(context, tasks, callback, results, currentIndex)
                }
            } else {
                // Any other error ends the chain through callback.onError, and results gathered so
                // far are not delivered.
                val messageText: String = if (message.isNullOrBlank()) {
                    "taskId: $taskId. Something goes wrong when get task (2)"
                } else {
                    "taskId: $taskId. $message"
                }

                val ex = Exception(messageText)
                callback.onError(ex)
            }
        }

        override fun onFinish() {}
    }
    //endregion

    //region Sync done tasks
    class SyncDoneCallback(
        private val dialog: ProgressDialog?,
        private val context: Context,
        private val dismissOnFinish: Boolean,
        private val callback: PrepareCallback?,
        private val cancelable: Boolean,
        private val dismissCallback: DismissCallback?
    ) : ProgressCallback {

        /**
         * Shows progress as a counter labelled "Done" with current and total. When there is no
         * dialog, updates are ignored.
         */
        override fun onProgress(current: Int, total: Int) {
            if (dialog != null) {
                val progressMsg = context.getString(
                    R.string.label_sync_data_with_counter,
                    "Done",
                    current.toString(),
                    total.toString()
                )
                dialog.setMessage(progressMsg)
            }
        }

        /**
         * Dismisses the dialog and shows an alert with both exception messages. dismissCallback
         * runs only when the alert's button is pressed.
         */
        override fun onError(ex: Exception, errorCode: Int) {
            try {
                dialog?.dismiss()
            } catch (e: IllegalArgumentException) {
                // Ignore
            }

            val errorDetails = "message: ${ex.message}, localizedMessage: ${ex.localizedMessage}"
            val message = "Failed to sync task done.\n\n$errorDetails"

            DialogHelper.createAlertDialog(
                "Info",
                message,
                context,
                DialogInterface.OnClickListener { _, _ ->
                    dismissCallback?.onDismiss()
                },
                cancelable = cancelable
            )

            // onPrepare is called right after the alert is created, without waiting for the user
            // to close it.
            callback?.onPrepare()
        }

        /**
         * Used as the completion path: the dialog is dismissed only when dismissOnFinish is set,
         * and onSuccess is always reported.
         */
        override fun onCancel() {
            try {
                if (dismissOnFinish) {
                    dialog?.dismiss()
                }
            } catch (e: IllegalArgumentException) {
                // Ignore
            }

            callback?.onSuccess()
        }
    }
    //endregion
}
