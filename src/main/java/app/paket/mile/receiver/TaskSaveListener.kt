/*
 * Implements RequestCallback with empty methods, so these task saves ignore start, finish, success
 * and error.
 */
package app.paket.mile.receiver

import app.api.RequestCallback

class TaskSaveListener: RequestCallback {
    override fun onStart() {
    }

    override fun onFinish() {
    }

    override fun onSuccess2(clazzSimpleName: String, value: String?) {
    }

    override fun onError(value: String?, clazzSimpleName: String) {
    }

}
