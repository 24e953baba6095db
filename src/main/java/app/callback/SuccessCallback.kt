/*
 * Declares a callback contract with one no-argument method, onSuccess, for implementers to
 * override.
 */
package app.callback

interface SuccessCallback {
    fun onSuccess()
}
