/*
 * Declares a callback with two suspending steps, the first taking an optional value.
 */
package app.callback

interface CoroutineCallback {
    suspend fun executePrimary(value: Any? = null)
    suspend fun executeSecondary(value: Any?)
}
