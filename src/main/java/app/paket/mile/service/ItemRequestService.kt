/*
 * Drains a persisted item queue one entry at a time, sending each entry to the item API and moving
 * on only from a success or skip path. processQueueAt reads and sorts the queue and hands its head
 * to dispatchItem, which routes it to patchItem or through processItem to syncItem, where a delete
 * of array contents comes before putItem. PatchCallback, PutCallback and the inline delete
 * callback remove the finished entry and call processQueueAt(0) again, so the queue advances by
 * chained callbacks rather than a loop. The public running flag is shared with those callbacks: it
 * blocks a second pass and is cleared on an empty queue, on stop and on any failure, which leaves
 * the failed entry queued.
 */
package app.paket.mile.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.api.ApiRequester
import app.api.RequestCallback
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.sync.AppTools
import app.sync.ItemRepository
import app.paket.mile.tools.SaveTools
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.paperdb.PaperDbException
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class ItemRequestService : Service() {
    /**
     * Patch requests go to this base plus "/<itemRefId>"; an itemRefId of 42 gives
     * ApiRequester.baseUrl followed by "v2/item/42".
     */
    private val baseUrl = "${ApiRequester.baseUrl}v2/item"
    /**
     * Set false by the callbacks on failure, so the next start command begins a new pass at the
     * same head entry.
     */
    var running = false

    override fun onCreate() {}

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command that arrives while a pass is running is ignored, so only one chain of
        // requests runs at a time.
        if (!running) {
            running = true
            try {
                processQueueAt(0)
            } catch (e: PaperDbException) {
                ControllerDb.initialize(this)
                processQueueAt(0)
            }
        }
        // Not sticky: a killed service is not recreated by the system, so the queue waits for the
        // next explicit start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
    }

    /**
     * Callers here pass 0, always taking the lowest key. The queue is re-read on every call
     * because callbacks remove entries between calls.
     */
    fun processQueueAt(index: Int) {
        val allItems = ControllerDb.readItemQueue()
            .sortedWith(KeyComparator())

        // remaining is the size read at the start of this call, so a queue of 3 reports 3 for the
        // call that sends its head and 0 only once the queue is empty.
        val total = allItems.size

        if (total > 0) {
            running = true
            val map = allItems[index]
            val key = map["key"] as String

            // The entry's data map becomes the JSON body for every later request on this entry.
            @Suppress("UNCHECKED_CAST")
            val data = map["data"] as MutableMap<String, Any?>

            dispatchItem(key, JSONObject(data))
        } else {
            running = false
        }

        val statusIntent = Intent("itemQueueStatus").apply {
            putExtra("remaining", total)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent)
    }

    // Delete payload: array fields keep only unlocked ids (or are cleared when all are unlocked),
    // nested objects are cleared, and the item id is appended.
    private fun filterPayload(item: JSONObject): JSONObject {
        val filtered = JSONObject()
        // Fields that are neither arrays nor objects are not copied, so scalar fields never reach
        // the delete payload.
        item.keys().forEach { key ->
            val value = item.get(key)
            when (value) {
                is JSONArray -> {
                    val safe = extractUnlockedIds(value)
                    // Example: [{"id":1},{"id":2,"isLocked":true}] keeps [{"id":"1"}], which is
                    // shorter, so that array is sent. With no locked elements the field becomes an
                    // empty string, and with every element locked the key is left out.
                    if (safe.length() == value.length()) {
                        filtered.put(key, "")
                    } else if (safe.length() > 0) {
                        filtered.put(key, safe)
                    }
                }

                is JSONObject -> filtered.put(key, "")
            }
        }
        // itemId wins when both ids exist. A payload with only this id has length 1, which
        // syncItem reads as nothing to delete.
        if (item.has("itemId")) {
            filtered.put("itemId", item.get("itemId"))
        } else if (item.has("itemRefId")) {
            filtered.put("itemRefId", item.get("itemRefId"))
        }
        return filtered
    }

    fun broadcastError(message: String) {
        val intent = Intent("itemQueueStatus").apply {
            putExtra("errorMessage", message)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Sends only when the organization setting "mobile_telegram_log" is absent or its text is
     * "true" in any letter case; false or "yes" suppresses the message.
     */
    fun reportFailure(item: JSONObject, id: String, description: String) {
        val logEnabled = ControllerDb
            .readItemOrganization("mobile_telegram_log")
            ?: true

        if (logEnabled.toString().toBoolean()) {
            val summary = "$id\n\ndescription: $description"
            val content = item.toString()
            sendTelegramMessage(summary, content)
        }
    }

    /**
     * Every element must be a JSONObject, or the cast throws ClassCastException. An element counts
     * as locked only when isLocked reads as "true"; elements without an id are dropped, and kept
     * ids become strings.
     */
    private fun extractUnlockedIds(array: JSONArray): JSONArray {
        val result = JSONArray()
        for (i in 0 until array.length()) {
            val obj = array[i] as JSONObject
            val isLocked = obj.has("isLocked") && obj.get("isLocked").toString().toBoolean()
            if (isLocked || !obj.has("id")) continue
            val idValue = obj.get("id").toString()
            result.put(JSONObject().put("id", idValue))
        }
        return result
    }

    /**
     * With API version "1" every entry goes through processItem; otherwise an entry with itemRefId
     * is patched directly and only the others reach processItem.
     */
    private fun dispatchItem(key: String, item: JSONObject) {
        if (ItemRepository.getApiVersion() == "1") {
            processItem(key, item)
        } else {
            if (item.has("itemRefId")) {
                patchByRef(key, item)
            } else {
                processItem(key, item)
            }
        }
    }

    private fun patchByRef(key: String, item: JSONObject) {
        patchItem(key, item)
    }

    /**
     * An entry with neither id cannot be sent: it is reported, removed from the queue and the pass
     * continues, so one such entry does not stall the rest.
     */
    private fun processItem(key: String, item: JSONObject) {
        when {
            item.has("itemRefId") || item.has("itemId") -> syncItem(key, item)

            else -> {
                val description = "item_api_version = 1, but itemRefId and itemId doesn't exists"
                reportFailure(item, "itemRefId&itemId_NOTFOUND", description)
                ControllerDb.removeItemQueue(key)
                processQueueAt(0)
            }
        }
    }

    private fun syncItem(key: String, item: JSONObject) {
        val payload = filterPayload(item)

        // Only the id is left, so there is nothing to delete first
        if (payload.length() == 1) {
            putItem(key, item)

        } else {
            val className = SaveTools::class.java.simpleName
            val deleteCallback = object : RequestCallback {
                override fun onSuccess2(
                    clazzSimpleName: String,
                    response: String?
                ) {
                    try {
                        val joResp = JSONObject(response)
                        // status must be the Boolean true; a string "true" or 1 takes the failure
                        // branch. The full item is put only after a confirmed delete.
                        if (joResp.has("status") && joResp.get("status") == true) {
                            putItem(key, item)
                        } else {
                            // The first of message, msg or a fixed text becomes the broadcast
                            // reason, and the entry stays queued.
                            val msg = if (joResp.has("message")) joResp.get("message")
                            else if (joResp.has("msg")) joResp.get("msg")
                            else "status false"
                            running = false
                            broadcastError("Failed to delete item, $msg")
                        }
                    } catch (ex: Exception) {
                        running = false
                        broadcastError("Failed to delete item, unexpected response\n\n${ex.message}")
                    }
                }

                override fun onStart() {}
                override fun onError(
                    errorMessage: String?,
                    clazzSimpleName: String
                ) {
                    val msg = errorMessage.takeUnless { it.isNullOrBlank() }
                        ?: "Error"
                    when {
                        // These two server messages mean there was nothing to delete. The entry is
                        // then patched when it has itemRefId; otherwise it is reported, dropped
                        // from the queue and the pass continues.
                        msg == "Delete data failed, data not found"
                                || "Undefined offset: 0" in msg -> {

                            if (item.has("itemRefId")) {
                                patchItem(key, item)
                            } else {
                                val id = if (item.has("itemRefId"))
                                    "itemRefId :${item.get("itemRefId")}"
                                else
                                    "itemRefId_NOTFOUND"

                                reportFailure(
                                    item,
                                    id,
                                    "Delete data failed, data not found and _id or itemRefId is not exists"
                                )
                                ControllerDb.removeItemQueue(key)
                                processQueueAt(0)
                            }
                        }

                        else -> {
                            // Any other delete error stops the pass with the entry still queued.
                            running = false
                            broadcastError("Failed to delete item, $msg")
                        }
                    }
                }

                override fun onFinish() {}
            }

            ApiRequester.deleteToEndpoint(
                "item",
                payload,
                className,
                deleteCallback
            )
        }
    }

    fun patchItem(key: String, item: JSONObject) {
        // item["itemRefId"] throws JSONException when the key is absent; each caller here checks
        // has("itemRefId") first.
        val url = "$baseUrl/${item["itemRefId"]}"
        // The same item object is then passed as the PATCH body.
        DataTools.removeEmptyJsonArrays(item)
        val className = SaveTools::class.java.simpleName
        val callback = PatchCallback(key, this)
        ApiRequester.sendPatch(url, item, className, callback)
    }

    fun putItem(key: String, element: JSONObject) {
        // payload is the same object as element, so the Ref handed to PutCallback points at
        // exactly the object passed to putToEndpoint and can be patched or logged from there.
        val payload = element
        DataTools.dedupeOrNumbers(payload)
        DataTools.removeEmptyJsonArrays(payload)

        val className = SaveTools::class.java.simpleName
        val callback = PutCallback(key, this, ref = Ref.ObjectRef<JSONObject>().apply {
            this.element = payload
        })

        ApiRequester.putToEndpoint(
            "item",
            payload,
            className,
            callback
        )
    }

    /**
     * Only the body is shortened: a 5000-character message sends its first 3800 characters, while
     * the title goes whole.
     */
    fun sendTelegramMessage(title: String, message: String) {
        if (message.length > 3800) {
            val body = message.substring(0, 3800)
            AppTools.sendTelegramLog(title, body)
        } else {
            AppTools.sendTelegramLog(title, message)
        }
    }
}
