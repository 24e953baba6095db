package app.paket.mile.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.RequestCallback
import app.paket.mile.tools.ControllerDb
import app.sync.TaskRepository
import org.json.JSONObject

/**
 * Drains the persisted task queue one request at a time, oldest key first: each answered PATCH
 * removes its entry and calls processQueueAt(0), so the next task is only sent after the previous
 * one is answered. Progress and errors go out as "queueStatus" broadcasts.
 */
class HttpRequestService : Service() {
    var running = false

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start command while a request is in flight does not begin a parallel chain.
        if (!running) {
            running = true
            processQueueAt(0)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
    }

    fun processQueueAt(index: Int) {
        val allTasks = ControllerDb.readTaskQueue().sortedWith(KeyComparator())
        running = allTasks.isNotEmpty()
        allTasks.getOrNull(index)?.let { entry ->
            TaskRepository.sendTaskUpdate(this, JSONObject(entry["data"] as Map<*, *>), TaskPatchCallback(entry["key"] as String))
        }
        // As for items, the count still includes the task just dispatched.
        broadcast(Intent("queueStatus").putExtra("remaining", allTasks.size))
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /** A 2xx answer removes the task and moves on; any error stops the chain and leaves it queued. */
    private inner class TaskPatchCallback(private val key: String) : RequestCallback {
        override fun onStart() {}

        override fun onSuccess2(clazzSimpleName: String, response: String?) {
            ControllerDb.removeTaskQueue(key)
            processQueueAt(0)
        }

        override fun onError(error: String?, clazzSimpleName: String) {
            running = false
            broadcast(Intent("queueStatus").putExtra("errorMessage", "Failed to update task, ${error.takeUnless { it.isNullOrBlank() } ?: "Error"}"))
        }

        override fun onFinish() {}
    }
}
