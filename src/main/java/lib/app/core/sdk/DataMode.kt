package lib.app.core.sdk

import app.sync.PrefsStore
import org.json.JSONObject

/**
 * Whether task data is kept on the device only: the organization data's dataMode "local".
 */
object DataMode {
    private var local = false

    fun init() {
        local = try {
            JSONObject(PrefsStore.getString("SHARED_ORGANIZATION_DATA", "")).optString("dataMode") == "local"
        } catch (e: Exception) {
            false
        }
    }

    fun isLocal(): Boolean = local
}
