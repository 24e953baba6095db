/*
 * Declares a callback reporting current/total progress, an exception, or a list of result maps.
 */
package app.callback

interface ResultCallback {
    fun onProgress(current: Int, total: Int)
    fun onError(error: Exception)
    fun onResults(results: List<Map<String, Any>>)
}
