/*
 * Callback contract with one method, invoked when some operation has completed.
 */
package app.action

interface CompletionListener {
    fun onComplete()
}
