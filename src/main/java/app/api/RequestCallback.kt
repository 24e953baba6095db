/*
 * Receives a request's start, finish, and response or error, each tagged with the caller's class
 * name.
 */
package app.api

interface RequestCallback {
    fun onSuccess2(clazzSimpleName: String, response: String?)
    fun onError(error: String?, clazzSimpleName: String)
    fun onStart()
    fun onFinish()
}
