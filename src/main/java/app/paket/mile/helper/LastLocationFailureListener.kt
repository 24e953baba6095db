/*
 * Logs a failed fused last-location lookup as a warning under the LocationHelper tag and does not
 * rethrow it.
 */
package app.paket.mile.helper

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object LastLocationFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("LocationHelper", "Failed to get last location", e)
    }
}
