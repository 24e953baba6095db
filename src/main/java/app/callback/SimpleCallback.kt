/*
 * Declares a fun interface with one method, so a Kotlin lambda can implement it directly.
 */
package app.callback

fun interface SimpleCallback {
    fun onTick()
}
