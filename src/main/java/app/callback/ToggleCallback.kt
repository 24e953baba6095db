/*
 * Declares a callback contract with two no-argument methods, onStart and onStop.
 */
package app.callback

interface ToggleCallback {
    fun onStart()
    fun onStop()
}
