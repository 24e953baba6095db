/*
 * Callback contract with one method, invoked when a result is ready.
 */
package app.action

interface ResultListener { fun onResult() }
