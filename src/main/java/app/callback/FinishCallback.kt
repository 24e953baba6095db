/*
 * Declares a callback contract with one no-argument method, onFinish, for implementers to
 * override.
 */
package app.callback

interface FinishCallback {
    fun onFinish()
}
