/*
 * Declares a callback receiving text, an arbitrary non-null value, or a no-argument clear request.
 */
package app.callback

interface TextCallback {
    fun onText(text: String)
    fun onValue(value: Any)
    fun onClear()
}
