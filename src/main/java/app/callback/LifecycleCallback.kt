/*
 * Declares a callback contract with two no-argument methods, onStart and onFinish.
 */
package app.callback

interface LifecycleCallback {
    fun onFinish()
    fun onStart()
}
