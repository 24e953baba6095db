package app.callback

/**
 * A single tick notification with no arguments.
 */
interface SimpleCallback {
    fun onTick()
}
