/*
 * Declares a callback receiving an error text, a key, or a map result with a status flag.
 */
package app.callback

interface MapCallback {
    fun onError(error: String)
    fun onKey(key: String)
    fun onResult(snapshot: Map<String, Any>, key: String, status: Boolean)
}
