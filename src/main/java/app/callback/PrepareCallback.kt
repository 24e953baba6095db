/*
 * Declares a callback contract with two no-argument methods, onPrepare and onSuccess.
 */
package app.callback

interface PrepareCallback {
    fun onPrepare()
    fun onSuccess()
}
