/*
 * Suspending contract for submitting component values, either batched by name or one at a time.
 */
package app.ui.bridge

interface ValueSubmitter {
    suspend fun submitValues(updates: Map<String, String>)
    suspend fun submitPair(componentName: String, value: String)
}
