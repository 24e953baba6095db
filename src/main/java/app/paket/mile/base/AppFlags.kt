package app.paket.mile.base

/**
 * Global app flag that can be changed at runtime
 */
object AppFlags {
    var needsRefresh = false
}
