/*
 * Declares a callback contract for success, or for failure carrying a message String.
 */
package app.callback

interface TextSuccessCallback {
    fun onFailure(message: String)
    fun onSuccess()
}
