/*
 * Receives one location result: the fix, flagged if cached, or an error message.
 */
package app.sync

import android.location.Location

interface LocationCallback {
    fun onSucceed(location: Location, isCachedLocation: Boolean = false)

    fun onFailed(errorMsg: String)
}
