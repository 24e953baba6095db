/*
 * Runs a server sync as a chain of callbacks. ItemSyncListener follows the pending item queue.
 * When it reports zero, it starts the task queue with a TaskSyncListener. That listener reads the
 * locally done tasks and asks the server for its tasks, then hands the result to
 * GrayTaskSyncCallback or FullTaskSyncCallback, which choose the local tasks to send again through
 * syncLocalData. The same ProgressDialog, the syncFlag and the callbacks are passed down every
 * step, so one dialog shows the whole run. ItemSendListener sends items one at a time, and
 * TaskFlowListener sends one form request per flow and counts them down through a shared
 * Ref.IntRef.
 */
package app.client.core.sync

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager

import app.AppConfig
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.DismissCallback
import app.callback.IndexCallback
import app.callback.PrepareCallback
import app.callback.ProgressCallback
import app.callback.ResultCallback
import app.callback.TextSuccessCallback

import app.paket.mile.R
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.pojo.PojoTaskFlowData
import app.paket.mile.pojo.PojoTaskFormData
import app.paket.mile.tools.ControllerDb
import app.sync.AppTools

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson

import androidx.appcompat.app.AppCompatActivity

import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.LocationTracker
import app.sync.PrefsStore
import app.sync.SessionManager
import app.sync.SyncTools.appendSyncHistory
import app.sync.SyncTools.checkCreatePermission
import app.sync.SyncTools.dismissAndNotify
import app.sync.SyncTools.startTaskQueueSync
import app.sync.SyncTools.syncLocalData
import app.sync.SyncTools.syncNextTask
import app.sync.SyncTools.syncServerTasks
import app.sync.SyncTools.unregisterItemQueueReceiver
import app.sync.SyncTools.unregisterTaskQueueReceiver

import kotlin.jvm.internal.Ref

/**
 * Callbacks used while synchronizing item and task data with the server.
 */
object SyncController {

    /**
     * Follows the pending item queue. Every field is kept so it can be passed on unchanged to the
     * TaskSyncListener that takes over when the queue reports zero.
     */
    class ItemSyncListener(
        private val context: Context,
        private val dialog: ProgressDialog?,
        private val numberTotal: Ref.IntRef,
        private val syncError: Ref.IntRef,
        private val taskMode: String,
        private val syncFlag: Ref.BooleanRef,
        private val prepareCallback: PrepareCallback?,
        private val isCancelable: Boolean,
        private val dismissCallback: DismissCallback?,
        private val waitDialog: ProgressDialog?
    ) : IndexCallback {

        /**
         * A zero index ends the item phase. The task phase gets fresh counters, so its count
         * starts over. A nonzero index updates the progress message: with numberTotal 0, a first
         * call with 5 sets numberTotal to 5 and shows 0 of 5; a later call with 3 sets syncError
         * to 5 - 3 = 2 and shows 2 of 5.
         */
        override fun onIndex(index: Int) {
            if (index == 0) {
                // Stops the item-queue receiver before the task-queue sync starts, so the two
                // phases do not overlap on this dialog.
                unregisterItemQueueReceiver(context)
                dialog?.setMessage(context.getString(R.string.label_title_sync_task_data))

                // sync task queue
                startTaskQueueSync(context, TaskSyncListener(context, taskMode, Ref.IntRef(), Ref.IntRef(), dialog, syncFlag, prepareCallback, isCancelable, dismissCallback, waitDialog))
            } else {
                // the first reported count is the total, later ones are what is left
                val total = numberTotal.element
                // numberTotal is still 0 until the first nonzero index arrives, so that first
                // value becomes the total and is never subtracted.
                if (total == 0) {
                    numberTotal.element = index
                } else {
                    syncError.element = total - index
                }

                // The first argument is the number handled so far, computed above, not a count of
                // failures.
                dialog?.setMessage(context.getString(R.string.label_sending_pending_item_data_with_counter, syncError.element.toString(), numberTotal.element.toString()))
            }
        }

        /**
         * Failure path for the item queue: stop listening, close the progress dialog, show the
         * failure text, and let the caller prepare again.
         */
        override fun onValue(info: String) {
            unregisterItemQueueReceiver(context)

            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, so the error is ignored to let the failure message still show.
                dialog?.dismiss()
            } catch (e: IllegalArgumentException) {
                // ignored
            }

            try {
                // The button of this dialog runs dismissCallback. BadTokenException is caught
                // because the context may no longer be able to show a window.
                DialogHelper.showMessageDialog("Failed to sync item", info, context, DialogInterface.OnClickListener { dialog, which ->
                    dismissCallback?.onDismiss()
                }, false, isCancelable)
            } catch (e: IllegalArgumentException) {
                // ignored
            } catch (e: WindowManager.BadTokenException) {
                // ignored
            }

            // onPrepare runs right away, without waiting for the user to press the message
            // dialog's button.
            prepareCallback?.onPrepare()
        }

        /**
         * Follows the pending task queue the same way ItemSyncListener follows items. When it
         * reaches zero, it compares the locally done tasks with the server's copy.
         */
        class TaskSyncListener(
            private val context: Context,
            private val taskMode: String,
            private val numberTotal: Ref.IntRef,
            private val syncError: Ref.IntRef,
            private val dialog: ProgressDialog?,
            private val syncFlag: Ref.BooleanRef,
            private val prepareCallback: PrepareCallback?,
            private val isCancelable: Boolean,
            private val dismissCallback: DismissCallback?,
            private val waitDialog: ProgressDialog?
        ) : IndexCallback {

            /**
             * A zero index starts the comparison with the server; any other value only updates the
             * counter text, using the same first-total-then-remaining rule as the item phase.
             */
            override fun onIndex(index: Int) {
                if (index == 0) {
                    unregisterTaskQueueReceiver(context)

                    // These done tasks are the local side of the comparison made by the result
                    // callbacks below.
                    val listDoneTasks = ControllerDb.readDoneTasks()
                    // In ONLY_GRAY mode, only tasks without a "sync" key are checked, by taskId
                    // alone. Any other mode checks every done task with the stricter field
                    // comparison.
                    if (taskMode == "ONLY_GRAY") {
                        val tasksWithoutSync = listDoneTasks.filterNot { it.containsKey("sync") } as MutableList<MutableMap<String, Any?>>
                        syncServerTasks(context, tasksWithoutSync, GrayTaskSyncCallback(dialog, context, tasksWithoutSync, syncFlag, prepareCallback, isCancelable, dismissCallback, waitDialog))
                    } else {
                        syncServerTasks(context, listDoneTasks, FullTaskSyncCallback(dialog, context, listDoneTasks as MutableList<MutableMap<String, Any?>>, syncFlag, prepareCallback, isCancelable, dismissCallback, waitDialog))
                    }
                } else {
                    // the first reported count is the total, later ones are what is left
                    val total = numberTotal.element
                    // The first nonzero value becomes the total; later values give the number
                    // handled as total minus remaining.
                    if (total == 0) {
                        numberTotal.element = index
                    } else {
                        syncError.element = total - index
                    }

                    // Same counter message as the item phase, but with the string resource for
                    // task data.
                    dialog?.setMessage(context.getString(R.string.label_sending_pending_data_with_counter, syncError.element.toString(), numberTotal.element.toString()))
                }
            }

            /**
             * Same failure handling as the item queue: unregister, close the dialog, show the
             * message, and call onPrepare without waiting for the button.
             */
            override fun onValue(info: String) {
                unregisterTaskQueueReceiver(context)

                try {
                    dialog?.dismiss()
                } catch (e: IllegalArgumentException) {
                    // ignored
                }

                try {
                    DialogHelper.showMessageDialog("Failed to sync task", info, context, DialogInterface.OnClickListener { dialog, which ->
                        dismissCallback?.onDismiss()
                    }, false, isCancelable)
                } catch (e: IllegalArgumentException) {
                    // ignored
                } catch (e: WindowManager.BadTokenException) {
                    // ignored
                }

                prepareCallback?.onPrepare()
            }

            /**
             * Gets the server's task list and sends again each local task whose taskId is not on
             * it. A matched task only gets a history entry, if it does not already carry a "sync"
             * key.
             */
            class GrayTaskSyncCallback(
                private val dialog: ProgressDialog?,
                private val context: Context,
                private val localData: MutableList<MutableMap<String, Any?>>,
                private val syncFlag: Ref.BooleanRef,
                private val prepareCallback: PrepareCallback?,
                private val isCancelable: Boolean,
                private val dismissCallback: DismissCallback?,
                private val waitDialog: ProgressDialog?
            ) : ResultCallback {

                /**
                 * Shows how far the server fetch has got, for example "3" and "10" for 3 of 10.
                 */
                override fun onProgress(current: Int, total: Int) {
                    dialog?.setMessage(context.getString(R.string.label_get_data_task, current.toString(), total.toString()))
                }

                /**
                 * The exception's message and localized message both go into the dialog text. The
                 * flow ends with onPrepare, not onSuccess.
                 */
                override fun onError(e: Exception) {
                    dialog?.dismiss()

                    // show a pop up error message
                    val message = "message: ${e.message}, localizedMessage: ${e.localizedMessage}"
                    DialogHelper.showMessageDialog("Info", "Failed to get task done.\n\n$message", context, DialogInterface.OnClickListener { dialog, which ->
                        dismissCallback?.onDismiss()
                    }, false, isCancelable)

                    prepareCallback?.onPrepare()
                }

                /**
                 * Each local task is checked against every server task by string taskId. For
                 * example, local ids 1 and 2 with server id 2 send task 1 again, while task 2 only
                 * gets a history entry. A missing taskId becomes "null" on both sides, so such
                 * tasks match each other.
                 */
                override fun onResults(result: List<Map<String, Any>>) {
                    if (localData.isNotEmpty()) {
                        val paperOrders = ArrayList<MutableMap<String, Any?>>()
                        if (result.isNotEmpty()) {
                            for (localTask in localData) {
                                var exist = false
                                val localTaskId = localTask["taskId"].toString()
                                for (serverTask in result) {
                                    val serverTaskId = serverTask["taskId"].toString()
                                    if (localTaskId == serverTaskId) {
                                        exist = true
                                        // Tasks that already have a "sync" key get no second
                                        // history entry.
                                        if (!localTask.containsKey("sync")) {
                                            appendSyncHistory(localTask, "sync gray, already done", localTaskId)
                                        }
                                    }
                                }

                                // No server task has this id, so the local task is queued to be
                                // sent again.
                                if (!exist) {
                                    DebugLog.logDebug("SyncTools", "syncTaskData", "not found in server")
                                    paperOrders.add(localTask)
                                }
                            }
                        } else {
                            DebugLog.logDebug("SyncTools", "syncTaskData", "task done not found in server")
                            // An empty server result means no done task was found there, so every
                            // local task is sent again.
                            paperOrders.addAll(localData)
                        }

                        // syncFlag is read at this moment and passed by value, so later changes to
                        // the Ref do not reach syncLocalData.
                        syncLocalData(context, paperOrders, dialog, syncFlag.element, prepareCallback, isCancelable, dismissCallback)
                    } else {
                        // No local done tasks means there is nothing to compare or send, so the
                        // run ends in success.
                        try {
                            // When a waitDialog was given, the progress dialog is left open here.
                            if (waitDialog == null) {
                                dialog?.dismiss()
                            }
                        } catch (e: IllegalArgumentException) {
                            // ignored
                        }

                        // This branch ends with onSuccess, while the error paths end with
                        // onPrepare.
                        prepareCallback?.onSuccess()
                    }
                }
            }

            /**
             * Like GrayTaskSyncCallback, but a task found on the server is also sent again when it
             * is "ongoing" there or when the assignee, isDeleted, taskStartTime or taskEndTime
             * differ.
             */
            class FullTaskSyncCallback(
                private val dialog: ProgressDialog?,
                private val context: Context,
                private val localData: MutableList<MutableMap<String, Any?>>,
                private val syncFlag: Ref.BooleanRef,
                private val prepareCallback: PrepareCallback?,
                private val isCancelable: Boolean,
                private val dismissCallback: DismissCallback?,
                private val waitDialog: ProgressDialog?
            ) : ResultCallback {

                /**
                 * Same progress text as the gray path.
                 */
                override fun onProgress(current: Int, total: Int) {
                    dialog?.setMessage(context.getString(R.string.label_get_data_task, current.toString(), total.toString()))
                }

                /**
                 * Same error handling as the gray path: close the dialog, show both messages, and
                 * call onPrepare.
                 */
                override fun onError(e: Exception) {
                    dialog?.dismiss()

                    // show a pop up error message
                    val message = "message: ${e.message}, localizedMessage: ${e.localizedMessage}"
                    DialogHelper.showMessageDialog("Info", "Failed to get task done.\n\n$message", context, DialogInterface.OnClickListener { dialog, which ->
                        dismissCallback?.onDismiss()
                    }, false, isCancelable)

                    prepareCallback?.onPrepare()
                }

                /**
                 * Example: a local task with id 7 whose server copy is "done" and differs only in
                 * taskEndTime is sent again. If every compared field matches, it only gets a "sync
                 * full, already done" history entry.
                 */
                override fun onResults(result: List<Map<String, Any>>) {
                    if (localData.isNotEmpty()) {
                        val paperOrders = ArrayList<MutableMap<String, Any?>>()
                        if (result.isNotEmpty()) {
                            for (localTask in localData) {
                                var exist = false
                                val localTaskId = localTask["taskId"].toString()
                                for (serverTask in result) {
                                    val serverTaskId = serverTask["taskId"].toString()
                                    val serverTaskStatus = serverTask["taskStatus"]
                                    if (localTaskId == serverTaskId) { // found in server task
                                        // An "ongoing" status on the server means the local
                                        // finished state has not reached it, so the task is
                                        // queued.
                                        if (serverTaskStatus == "ongoing") {
                                            DebugLog.logDebug("SyncTools", "syncTaskData", "task ongoing in server")
                                            paperOrders.add(localTask)
                                        } else {
                                            val localTaskAssignedTo = localTask["taskAssignedTo"]
                                            val serverTaskAssignedTo = serverTask["taskAssignedTo"]
                                            val localTaskIsDeleted = localTask["isDeleted"]
                                            val serverTaskIsDeleted = serverTask["isDeleted"]
                                            val localTaskStartTime = localTask["taskStartTime"]
                                            val serverTaskStartTime = serverTask["taskStartTime"]
                                            val localTaskEndTime = localTask["taskEndTime"]
                                            val serverTaskEndTime = serverTask["taskEndTime"]
                                            // All four values are compared with equals on the raw
                                            // map values, so a null on one side matches only a
                                            // null on the other.
                                            if (localTaskAssignedTo == serverTaskAssignedTo &&
                                                localTaskIsDeleted == serverTaskIsDeleted &&
                                                localTaskStartTime == serverTaskStartTime &&
                                                localTaskEndTime == serverTaskEndTime) {
                                                if (!localTask.containsKey("sync")) {
                                                    appendSyncHistory(localTask, "sync full, already done", localTaskId)
                                                }
                                            } else {
                                                paperOrders.add(localTask)
                                            }
                                        }

                                        // A taskId repeated in the result is checked once per
                                        // entry, so one local task can be queued more than once.
                                        exist = true
                                    }
                                }

                                // A local task with no server entry is always queued.
                                if (!exist) {
                                    DebugLog.logDebug("SyncTools", "syncTaskData", "not found in server")
                                    paperOrders.add(localTask)
                                }
                            }
                        } else {
                            DebugLog.logDebug("SyncTools", "syncTaskData", "task done not found in server")
                            // An empty server list queues every local task.
                            paperOrders.addAll(localData)
                        }

                        // Sends the chosen tasks with the same dialog and callbacks. syncFlag is
                        // passed as its current value.
                        syncLocalData(context, paperOrders, dialog, syncFlag.element, prepareCallback, isCancelable, dismissCallback)
                    } else {
                        // Empty local data ends the run in success. The progress dialog is closed
                        // only when no waitDialog was given.
                        try {
                            if (waitDialog == null) {
                                dialog?.dismiss()
                            }
                        } catch (e: IllegalArgumentException) {
                            // ignored
                        }

                        // Success is reported even though nothing was sent.
                        prepareCallback?.onSuccess()
                    }
                }
            }
        }
    }

    /**
     * Handles one request in a sequential send of listItem. On success it stores the task and
     * starts the next item, so only one request is in flight at a time.
     */
    class ItemSendListener(
        private val task: MutableMap<String, Any?>,
        private val key: String,
        private val index: Int,
        private val listItem: List<MutableMap<String, Any?>>,
        private val progressCallback: ProgressCallback,
        private val context: Context
    ) : RequestCallback {

        override fun onStart() {
            // do nothing
        }

        /**
         * The failing index is reported, and syncNextTask is not called, so the chain stops at
         * this item.
         */
        override fun onError(e: String?, tag: String) {
            progressCallback.onError(Exception(e), index)
        }

        override fun onSuccess2(tag: String, response: String?) {
            // The item is written locally only after the server accepted it.
            ControllerDb.writeTaskToPapers(task, key, false)

            // Example: with 3 items, index 2 gives position 3, which reports 3 of 3 and ends.
            // Index 0 gives position 1, which sends the next item.
            val position = index + 1
            if (position == listItem.size) {
                progressCallback.onProgress(position, listItem.size)
                // onCancel is the signal that every item was sent.
                progressCallback.onCancel()
            } else {
                syncNextTask(context, listItem, progressCallback, position)
            }
        }

        override fun onFinish() {
            // do nothing
        }
    }

    /**
     * Fetches app view data and copies the first entry's "template" into the stored login data,
     * then goes on to the create-permission check.
     */
    class AppViewDataListener constructor(
        private val dialog: ProgressDialog?,
        private val callback: TextSuccessCallback?,
        private val appCompatActivity: AppCompatActivity
    ) : RequestCallback {

        override fun onStart() {
            // The same text as TaskFlowListener is shown while this request runs.
            dialog?.setMessage("Update Flow")
        }

        override fun onError(e: String?, tag: String) {
            // A null error message becomes an empty string for the callback.
            callback?.onFailure(e ?: "")
        }

        /**
         * The response is parsed with Jackson as a list of maps. Only the first element is used.
         */
        override fun onSuccess2(tag: String, response: String?) {
            if (!response.isNullOrBlank()) {
                val listAppViewData = ObjectMapper().readValue(response, ArrayList<Any>().javaClass) as MutableList<MutableMap<String, Any?>>
                val loginData = PrefsStore.getString2("SHARED_LOGIN_DATA", "")
                // Without stored login data or with an empty list, nothing is changed, but the
                // permission check below still runs.
                if (loginData.isNotEmpty() && listAppViewData.isNotEmpty()) {
                    val loginDataHashMap = ObjectMapper().readValue(loginData, Map::class.java) as MutableMap<String, Any?>

                    val appViewData = listAppViewData[0]
                    val task = appViewData["template"]
                    // isKtCast records whether the template was handed to LocationTracker. If it
                    // is not a list, or the cast fails, the stored near distances are cleared
                    // instead.
                    var isKtCast = false
                    if (task is ArrayList<*>) {
                        try {
                            val tst = task as ArrayList<Map<String, Any?>>
                            LocationTracker.updateNearDistance(tst)
                            isKtCast = true
                        } catch (e: ClassCastException) {
                            // falls back to clearing the stored distances below
                        }
                    }

                    if (!isKtCast) {
                        ControllerDb.clearFlowNearDistanceUpdate()
                    }

                    // The template replaces the login data's "task" entry, even when it is null.
                    loginDataHashMap["task"] = task
                    // The same JSON string goes into the prefs, the session string and the parsed
                    // PojoLogin, so all three hold the same data.
                    val loginPref = Gson().toJson(loginDataHashMap)
                    PrefsStore.putString("SHARED_LOGIN_DATA", loginPref)
                    SessionManager.setLoginJson(loginPref)
                    SessionManager.login = Gson().fromJson(loginPref, PojoLogin::class.java)
                }
            } else {
                // An empty response is reported only when AppConfig.IS_DEV is set, through the
                // callback if there is one, else as an app message.
                if (AppConfig.IS_DEV) {
                    if (callback != null) {
                        callback.onFailure("Appview data from server is empty")
                    } else {
                        AppTools.showMessage(appCompatActivity, "Appview data from server is empty")
                    }
                }
            }

            // Runs after both success branches. onError does not reach it.
            checkCreatePermission(dialog, callback)
        }

        override fun onFinish() {
            // do nothing
        }
    }

    /**
     * Gets the task flows, stores them, and then asks for one form per flow. index counts the form
     * requests that have not finished yet.
     */
    class TaskFlowListener constructor(
        private val dialog: ProgressDialog?,
        private val index: Ref.IntRef,
        private val baseUrl: String,
        private val callback: TextSuccessCallback?
    ) : RequestCallback {

        override fun onStart() {
            dialog?.setMessage("Update Flow")
            // The counter is reset at the start, so leftovers from an earlier run cannot end this
            // one early.
            index.element = 0
        }

        override fun onError(e: String?, tag: String) {
            callback?.onFailure(e ?: "")
        }

        /**
         * A blank response, a null collection or an empty collection all close the dialog and
         * notify at once.
         */
        override fun onSuccess2(tag: String, response: String?) {
            if (!response.isNullOrBlank()) {
                val data = Gson().fromJson(response, PojoTaskFlowData::class.java)
                // When collection is null, the dialog is closed and the callback notified below.
                data.collection?.let { dataCollection ->
                    ControllerDb.writeFlowsInCreateTask(dataCollection)
                    // The counter is set to the full count before any form request goes out, so no
                    // response can bring it to zero early. For example, 3 flows give 3, and the
                    // third response to finish brings it to 0.
                    index.element = dataCollection.size
                    if (index.element > 0) {
                        for (pojoTaskFlow in dataCollection) {
                            // Each flow's form is requested at the base URL followed by a slash
                            // and the flow's _id.
                            val url = "$baseUrl/" + pojoTaskFlow._id
                            ApiRequester.getRequest(url, "SyncTools", null, TaskFormDataListener(index, dialog, callback))
                        }
                    } else {
                        // No flows means no form requests, so the run ends here.
                        dismissAndNotify(dialog, callback)
                    }
                }
                // Checked apart from the let block, because a null collection skips that block.
                if (data.collection == null) {
                    dismissAndNotify(dialog, callback)
                }
            } else {
                dismissAndNotify(dialog, callback)
            }
        }

        override fun onFinish() {
            // do nothing
        }

        /**
         * Handles one form response. The last response to finish, whether it succeeded or failed,
         * closes the dialog and notifies the callback.
         */
        class TaskFormDataListener constructor(
            private val index: Ref.IntRef,
            private val dialog: ProgressDialog?,
            private val callback: TextSuccessCallback?
        ) : RequestCallback {

            override fun onStart() {
                // do nothing
            }

            override fun onError(e: String?, tag: String) {
                // A failed request counts as finished, so one error does not keep the dialog open.
                index.element--
                if (index.element <= 0) {
                    dismissAndNotify(dialog, callback)
                }
            }

            override fun onSuccess2(tag: String, response: String?) {
                // Gson gives null for a null response, hence the safe calls. A form without
                // form_data is not stored, but it still counts as done.
                val pojoTaskFormData = Gson().fromJson(response, PojoTaskFormData::class.java)
                pojoTaskFormData?.collection?.let { collection ->
                    if (collection.form_data != null) {
                        ControllerDb.writeFormInCreateTask(collection)
                    }
                }

                // The <= 0 check still ends the run if more responses arrive than were counted.
                index.element--
                if (index.element <= 0) {
                    dismissAndNotify(dialog, callback)
                }
            }

            override fun onFinish() {
                // do nothing
            }
        }
    }
}
