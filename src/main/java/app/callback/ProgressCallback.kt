/*
 * Declares a callback reporting current/total progress, an exception with an Int code, or
 * cancellation.
 */
package app.callback

interface ProgressCallback {
    fun onProgress(current: Int, total: Int)
    fun onError(error: Exception, code: Int)
    fun onCancel()
}
