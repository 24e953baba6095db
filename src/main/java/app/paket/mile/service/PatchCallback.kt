/*
 * Handles the server reply to a PATCH sent by ItemRequestService.patchItem for one queue entry. A
 * reply whose status is the Boolean true removes the entry by key and asks the service for the
 * next head. Any other reply, an unparsable body or a transport error leaves the entry queued,
 * clears service.running and broadcasts the failure text.
 */
package app.paket.mile.service

import app.api.RequestCallback
import app.paket.mile.tools.ControllerDb
import org.json.JSONObject

class PatchCallback(
    private val key: String,
    private val service: ItemRequestService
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
                // message is preferred over msg as the broadcast reason.
                val msg = if (joResp.has("message")) joResp.get("message")
                else if (joResp.has("msg")) joResp.get("msg")
                else "Error"
                service.running = false
                service.broadcastError("Failed to patch item, $msg")
            }
        } catch (ex: Exception) {
            service.running = false
            service.broadcastError("Failed to patch item, unexpected response\n\n${ex.message}")
        }
    }

    override fun onError(errorMessage: String?, clazzSimpleName: String) {
        val msg = errorMessage.takeUnless { it.isNullOrBlank() } ?: "Error"
        service.running = false
        service.broadcastError("Failed to patch item, $msg")
    }

    override fun onFinish() {
        // do nothing
    }
}
