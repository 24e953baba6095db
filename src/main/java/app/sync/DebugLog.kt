/*
 * Gates debug output on AppConfig.IS_DEBUG, so when that flag is false every call here does
 * nothing. Log lines go out at error level, by default under the tag "Debug class", with class and
 * method on one line and the message on the next. The short aliases further down all route to
 * logDebug.
 */
package app.sync

import android.content.Context
import android.util.Log
import android.widget.Toast
import app.AppConfig

object DebugLog {
    fun logDebug(clazz: String = "", method: String = "", msg: String = "") {
        // Error level is used even for debug text. With all defaults the entry is a single space
        // followed by an empty line.
        if (AppConfig.IS_DEBUG) Log.e("Debug class", "$clazz $method\n$msg")
    }

    fun logDebugMessage(clazz: String = "", method: String = "", msg: String = "") {
        if (AppConfig.IS_DEBUG) Log.e("Debug class", "$clazz $method\n$msg")
    }

    fun logDebugContext(context: Context, msg: String, mode: Int = Toast.LENGTH_SHORT) {
        if (AppConfig.IS_DEBUG) {
        }
    }

    // The other names callers use for the same debug line. As with logDebugMessage, a call with
    // one argument puts the whole text in clazz, and the output is the same.
    fun d(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun trace(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun log(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun logEvent(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun logMessage(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun debug(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun info(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun logDebugDefault(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    fun logDebugWithDefault(clazz: String = "", method: String = "", msg: String = "") = logDebug(clazz, method, msg)

    /**
     * Unlike logDebug, this takes a tag from the caller. The one-argument form below fills in the
     * shared tag.
     */
    fun logError(tag: String, msg: String) {
        if (AppConfig.IS_DEBUG) Log.e(tag, msg)
    }

    fun logError(msg: String) = logError("Debug class", msg)

    fun showToast(context: Context, msg: String) {
        if (AppConfig.IS_DEBUG) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
