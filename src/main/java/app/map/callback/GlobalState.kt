/*
 * Process-wide mutable integer held in a singleton, initially zero.
 */
package app.map.callback

object GlobalState {
    var value: Int = 0
}
