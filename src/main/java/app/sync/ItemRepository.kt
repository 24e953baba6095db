package app.sync

import android.content.Context
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.LifecycleCallback
import app.callback.MapCallback
import app.paket.mile.pojo.PojoParameterChooseItemForUser
import app.paket.mile.tools.ControllerDb
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

/**
 * The courier's daily work item: created and read on the server through ApiRequester, kept locally
 * in ControllerDb's GLOBAL_ITEM_DATA book.
 */
object ItemRepository {
    /** The item API version; callers build "v$apiVersion". */
    @get:JvmName("apiVersionValue")
    val apiVersion: String = "2"

    fun getApiVersion(): String = apiVersion

    private const val TAG = "ItemRepository"

    /** Posts a new item and stores the server's copy as the global item. */
    fun createItem(context: Context, payload: JSONObject, version: String, callback: LifecycleCallback? = null) {
        ApiRequester.postToEndpoint(ApiEndpoints.itemEndpoint(), payload, TAG, object : RequestCallback {
            override fun onStart() { callback?.onStart() }

            override fun onSuccess2(clazzSimpleName: String, response: String?) {
                val item = dataOf(response) ?: return
                for ((key, value) in item) value?.let { ControllerDb.writeGlobalItem(key, it) }
            }

            override fun onError(error: String?, clazzSimpleName: String) {
                DebugLog.logError(TAG, "createItem: $error")
            }

            override fun onFinish() { callback?.onFinish() }
        }, version)
    }

    fun postItem(context: Context, payload: JSONObject, version: String, callback: LifecycleCallback? = null) =
        createItem(context, payload, version, callback)

    fun fetchItem(context: Context, refId: String, version: String, callback: RequestCallback) =
        ApiRequester.getWithListener("${ApiEndpoints.itemEndpoint()}/$refId", TAG, callback, version)

    /**
     * Checks the stored item against the server's copy: a valid one comes back through onResult
     * (with whether the stored item holds locked entries), an invalid one through onKey with the
     * reason, a failed request through onError.
     */
    fun submitItem(param: PojoParameterChooseItemForUser, callback: MapCallback) {
        fetchItem(app.paket.mile.PaketDriverV2App.instance, param.id, "v$apiVersion", object : RequestCallback {
            override fun onStart() {}

            override fun onSuccess2(clazzSimpleName: String, response: String?) {
                val server = dataOf(response)
                val reason = when {
                    server == null -> "not found on server"
                    server["itemStatus"] != null && server["itemStatus"] != "available" -> "status ${server["itemStatus"]}"
                    isItemExpiredCheck(server["itemEndTime"]?.toString() ?: param.globalItemEndTime) -> "expired"
                    else -> null
                }
                if (reason != null || server == null) {
                    callback.onKey(reason ?: "")
                    return
                }
                val hasLocked = param.data.values.any { value ->
                    when (value) {
                        is Map<*, *> -> value["isLocked"].toString().toBoolean()
                        is List<*> -> value.any { (it as? Map<*, *>)?.get("isLocked").toString().toBoolean() }
                        else -> false
                    }
                }
                @Suppress("UNCHECKED_CAST")
                callback.onResult(server.filterValues { it != null } as Map<String, Any>, (server["_id"] ?: param.id).toString(), hasLocked)
            }

            override fun onError(error: String?, clazzSimpleName: String) {
                callback.onError(error ?: "")
            }

            override fun onFinish() {}
        })
    }

    fun getItemRefId(): String? = ControllerDb.readGlobalItem("itemRefId")?.toString()

    /** A missing or blank end time counts as expired, as does one before now. */
    fun isItemExpiredCheck(itemEndTime: String? = ControllerDb.readGlobalItem("itemEndTime")?.toString()): Boolean {
        if (itemEndTime.isNullOrBlank()) return true
        return runCatching { !DateUtils.isGreaterOrEqual(itemEndTime, DateUtils.formatNowDateTime()) }.getOrDefault(true)
    }

    /** An available, unexpired item may be locked for the courier's custom sorting. */
    fun isItemCustomSortingReady(item: Map<*, Any?>): Boolean =
        item["itemStatus"] == "available" && !isItemExpiredCheck(item["itemEndTime"]?.toString())

    @Suppress("UNCHECKED_CAST")
    private fun dataOf(response: String?): Map<String, Any?>? = try {
        val map = ObjectMapper().readValue(response, Map::class.java) as Map<String, Any?>
        (map["data"] ?: map["collection"]) as? Map<String, Any?>
    } catch (e: Exception) {
        null
    }
}
