/*
 * Declares a callback that receives either a String value or an Int index.
 */
package app.callback

interface IndexCallback {
    fun onValue(value: String)
    fun onIndex(index: Int)
}
