/*
 * Declares a receiver for an Int range, a selected level, a label list and a clear request.
 */
package app.callback

interface RangeCallback {
    fun setRange(min: Int, max: Int)
    fun select(level: Int)
    fun clear()
    fun setItems(labels: List<String>)
}
