/*
 * Handles the server reply to a PUT sent by ItemRequestService.putItem for one queue entry,
 * reading the sent item through ref. A Boolean true status removes the entry and continues the
 * queue, while another status or an unparsable body stops the pass with a broadcast. On a
 * transport error, "Data not found" falls back to a PATCH when the item has itemRefId, or else
 * reports and drops the entry. Any other error builds a size report, logs it when enabled, and
 * stops the pass with the entry still queued.
 */
package app.paket.mile.service

import app.api.RequestCallback
import app.paket.mile.tools.ControllerDb
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class PutCallback(
    private val key: String,
    private val service: ItemRequestService,
    private val ref: Ref.ObjectRef<JSONObject>
) : RequestCallback {

    override fun onStart() {
        // do nothing
    }

    override fun onSuccess2(
        clazzSimpleName: String,
        response: String?
    ) {
        try {
            val joResp = JSONObject(response)
            if (joResp.has("status") && joResp.get("status") == true) {
                ControllerDb.removeItemQueue(key)
                service.processQueueAt(0)
            } else {
                val msg = if (joResp.has("message")) joResp.get("message")
                else if (joResp.has("msg")) joResp.get("msg")
                else "status false"
                service.running = false
                service.broadcastError("Failed to put item, $msg")
            }
        } catch (ex: Exception) {
            service.running = false
            service.broadcastError("Failed to put item, unexpected response\n\n${ex.message}")
        }
    }

    override fun onError(errorMessage: String?, clazzSimpleName: String) {
        val finalJson = ref.element
        val msg = errorMessage.takeUnless { it.isNullOrBlank() } ?: "Error"
        // Only this exact text triggers the fallback; any other wording takes the size-report
        // branch.
        if (msg == "Data not found") {
            if (finalJson.has("itemRefId")) {
                service.patchItem(key, finalJson)
            } else {
                val id = if (finalJson.has("itemRefId"))
                    "itemRefId :${finalJson.get("itemRefId")}"
                else
                    "itemRefId_NOTFOUND"

                val description = "Data not found and _id or itemRefId is not exists"
                service.reportFailure(finalJson, id, description)
                ControllerDb.removeItemQueue(key)
                service.processQueueAt(0)
            }
        } else {
            // The report label prefers itemId over itemRefId.
            val id = when {
                finalJson.has("itemId") -> {
                    "itemId: ${finalJson.get("itemId")}"
                }

                finalJson.has("itemRefId") -> {
                    "itemRefId: ${finalJson.get("itemRefId")}"
                }

                else -> "itemId&itemRefId_NOTFOUND"
            }

            val payload = finalJson.toString()
            // Sizes are UTF-8 byte counts divided by 1000, so a 2500-byte body reports 2.5 KB.
            // Each top-level field then gets its own line, with an element count for objects and
            // arrays.
            val sizeKb = payload.toByteArray().size / 1000.0
            val logBody = buildString {
                append(id)
                append("\n")
                append(msg)
                append(",\nitem size: $sizeKb KB")
                for (key in finalJson.keys()) {
                    val value = finalJson.get(key)
                    val kbSize = value.toString().toByteArray().size / 1000.0
                    when (value) {
                        is JSONObject -> append("\n$key => length: ${value.length()}, size: $kbSize KB")
                        is JSONArray -> append("\n$key => length: ${value.length()}, size: $kbSize KB")
                        else -> append("\n$key => size: $kbSize KB")
                    }
                }
            }

            // This is the same switch as reportFailure: absent or "true" in any letter case
            // enables logging.
            val logEnabled = ControllerDb
                .readItemOrganization("mobile_telegram_log")
                ?: true

            if (logEnabled.toString().toBoolean()) {
                // The size report is the title and the full payload is the body, which
                // sendTelegramMessage cuts to 3800 characters.
                service.sendTelegramMessage(logBody, payload)
            }
            service.running = false
            service.broadcastError("Failed to put item, $msg")
        }
    }

    override fun onFinish() {
        // do nothing
    }
}
