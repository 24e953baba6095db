/*
 * Builds an item JSON object with the stored user name, or an empty string when none is stored,
 * plus DateUtils start-of-day and end-of-day strings.
 */
package app.version.json

import app.sync.DateUtils
import app.sync.PrefsStore
import org.json.JSONObject

class TaskJsonFactory {

   fun buildItemJson() = JSONObject().apply {
        put("itemBelongsTo", PrefsStore.getString2("SHARED_USER_NAME", ""))
        put("itemStartTime", DateUtils.startOfDayString())
        put("itemEndTime", DateUtils.endOfDayString())
    }

}
