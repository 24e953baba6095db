@file:JvmName("AppFlags")

package app.paket.mile.base

/**
 * Global app flag that can be changed at runtime
 */
var enabled = false
