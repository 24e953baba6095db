package app.sync

import android.content.Context
import android.util.Log
import android.widget.Toast
import app.AppConfig

object DebugLog {
    fun logDebug(clazz: String = "", method: String = "", msg: String = "") {
        // Logged at error level under the tag "Debug class", and only when AppConfig.IS_DEBUG is
        // set.
        if (AppConfig.IS_DEBUG) Log.e("Debug class", "$clazz $method\n$msg")
    }

    /**
     * Produces exactly the same output as logDebug.
     */
    fun logDebugMessage(clazz: String = "", method: String = "", msg: String = "") {
        if (AppConfig.IS_DEBUG) Log.e("Debug class", "$clazz $method\n$msg")
    }

    fun logDebugContext(context: Context, msg: String, mode: Int = Toast.LENGTH_SHORT) {
        if (AppConfig.IS_DEBUG) {
        }
    }
}
