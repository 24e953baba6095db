package app.paket.mile.tools

import android.content.Context
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.PrefsStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rules on task and item data shared by the lists, the map, the services and the notifications.
 */
object DataTools {
    val instance get() = this

    fun getSharedUserName(): String = PrefsStore.getString2("SHARED_USER_NAME", "")

    fun getSharedOrgName(): String = PrefsStore.getString2("SHARED_ORG_NAME", "")

    fun getOrganizationName(): String = getSharedOrgName()

    fun getClientName(): String = getSharedOrgName()

    /** Chat messages live under chat/<organisation id>/<user>. */
    fun getChatGroupId(): String = PrefsStore.getString2("SHARED_ORG_ID", "")

    /** Started (start time at or before now) and not ended (end time at or after now). */
    fun isWithinTaskWindow(task: Map<String, Any?>): Boolean {
        val now = DateUtils.formatNowDateTime()
        val start = task["taskStartTime"]?.toString().orEmpty()
        val end = task["taskEndTime"]?.toString().orEmpty()
        if (start.isEmpty() || end.isEmpty()) return false
        return try {
            DateUtils.isLessOrEqual(start, now) && DateUtils.isGreaterOrEqual(end, now)
        } catch (e: Exception) {
            false
        }
    }

    /** Not deleted, shared with (or assigned to) the logged-in user, and inside its window. */
    fun isTaskAvailableToUser(task: Map<String, Any?>): Boolean {
        if (task["isDeleted"].toString().toBoolean()) return false
        val user = getSharedUserName()
        val sharedTo = task["taskSharedTo"]
        val forUser = user.isBlank() || (if (sharedTo is List<*>) sharedTo.contains(user) else task["taskAssignedTo"]?.toString().let { it == null || it == user })
        return forUser && isWithinTaskWindow(task)
    }

    /** The lists read "label" or "taskLabel" as a list: a single label is wrapped into one. */
    @Suppress("UNCHECKED_CAST")
    fun ensureTaskLabel(context: Context, task: Map<String, Any?>, save: Boolean) {
        val key = if (task.containsKey("label")) "label" else "taskLabel"
        val label = task[key] ?: return
        if (label is List<*>) return
        val mutable = task as? MutableMap<String, Any?> ?: return
        mutable[key] = arrayListOf(label)
        if (save) ControllerDb.writeTaskToPapers(mutable, task["taskId"].toString(), true)
    }

    /** Any value of the new copy that differs (by text) from the previous one. */
    fun isUpdateChanged(prev: Map<String, Any?>, new: Map<String, Any?>): Boolean =
        new.any { (key, value) -> prev[key]?.toString() != value?.toString() }

    /** A task held back as coming soon is stored for real once its start day has come. */
    @Suppress("UNCHECKED_CAST")
    fun handleComingSoon(task: Map<String, Any?>) {
        if (task["comingSoon"] != true) return
        if (!task["taskStartTime"].toString().startsWith(DateUtils.formatWithPattern("yyyy-MM-dd"))) return
        val mutable = task.toMutableMap()
        mutable.remove("comingSoon")
        ControllerDb.removeTask(task["taskId"].toString())
        ControllerDb.writeTaskToPapers(mutable, task["taskId"].toString(), false)
    }

    /** A stored task whose status differs from the given one. */
    fun isTaskIdStatusChanged(status: String, taskId: String): Boolean {
        if (!ControllerDb.containsTaskList(taskId)) return false
        return ControllerDb.readTaskList(taskId)["taskStatus"]?.toString() != status
    }

    /** The server copy replaces the local one when there is none or when it is newer. */
    fun isResetByChanged(server: Map<String, Any?>, local: Map<String, Any?>?): Boolean {
        if (local.isNullOrEmpty()) return true
        return try {
            !DateUtils.isGreaterOrEqual(local["updated_at"].toString(), server["updated_at"].toString())
        } catch (e: Exception) {
            true
        }
    }

    fun removeEmptyJsonArrays(json: JSONObject) {
        for (key in json.keys().asSequence().toList()) {
            val value = json.opt(key)
            if (value is JSONArray && value.length() == 0) json.remove(key)
            else if (value is JSONObject) removeEmptyJsonArrays(value)
        }
    }

    /** Drops repeated entries (same text) from every array of the object. */
    fun dedupeOrNumbers(json: JSONObject) {
        for (key in json.keys().asSequence().toList()) {
            val value = json.opt(key) as? JSONArray ?: continue
            val seen = LinkedHashMap<String, Any>()
            for (i in 0 until value.length()) seen.putIfAbsent(value.get(i).toString(), value.get(i))
            if (seen.size < value.length()) json.put(key, JSONArray(seen.values))
        }
    }

    /** The names in a list: a map entry gives its "imageName", anything else its text. */
    fun toStringList(value: Any?): List<String> = (value as? List<*>).orEmpty().mapNotNull {
        if (it is Map<*, *>) it["imageName"]?.toString() else it?.toString()
    }

    fun sendTelegramLog(message: String) = AppTools.sendTelegramLog("DataTools", message)
}
