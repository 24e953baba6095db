/*
 * Handles a broadcast that carries a task id. The task is read from the local database and flagged
 * as deleted from Mobile, unless the map is empty, already has a mobileUpdatedAt entry, or is the
 * selected task while an activity is showing. A timestamped note is added to its history, and the
 * map is passed to SaveTools.saveTask with a listener that ignores every outcome.
 */
package app.paket.mile.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.paket.mile.PaketDriverV2App
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.SaveTools

import app.sync.DateUtils
import app.sync.PrefsStore

class DeleteUnusedTaskReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if(context != null && intent != null) {
            val taskId = intent.getStringExtra("taskId")
            val findTask = ControllerDb.instance.readTask(taskId.toString()) as MutableMap<String, Any?>
            // Leave the task alone while it is the one selected in an active session
            if(
                !(PaketDriverV2App.currentActivity != null && taskId == PrefsStore.getString("SHARED_SELECTED_TASK_ID", ""))
                && findTask.size > 0 && !findTask.containsKey("mobileUpdatedAt")
            ) {
                findTask.put("last_updated_from", "Mobile")
                findTask.put("isDeleted", true)
                var taskHistory: MutableList<MutableMap<String, Any>> = mutableListOf()
                var addToTaskHistory = mutableMapOf<String, Any>()
                if(findTask.containsKey("taskhistory")) {
                    // Reusing the stored list keeps earlier history entries ahead of the new note.
                    taskHistory = findTask.get("taskhistory") as MutableList<MutableMap<String, Any>>
                }
                addToTaskHistory.put("note", "Deleted by mobile")
                addToTaskHistory.put("time", DateUtils.currentTime())
                taskHistory.add(addToTaskHistory)

                // Needed when the task had no history, since the new list is not yet in the map.
                findTask.put("taskhistory", taskHistory)
                SaveTools.saveTask(context, findTask, TaskSaveListener())
            }
        }
    }
}
