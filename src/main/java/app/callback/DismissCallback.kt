/*
 * Declares a callback contract with one no-argument method, onDismiss, for implementers to
 * override.
 */
package app.callback

interface DismissCallback {
    fun onDismiss()
}
