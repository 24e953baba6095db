/*
 * Callback receiving either a possibly null token or an exception.
 */
package f.a.a.d.auth

interface ResponseCallback {
    fun onSuccess(token: String?)
    fun onError(exception: Exception?)
}
