package app.paket.mile.receiver

import shared.core.base.callbacks.SaveCallback

/**
 * All callbacks are empty, so a save run through this listener has no follow-up.
 */
class TaskSaveListener: SaveCallback {
    override fun onStart() {
    }

    override fun onFinish() {
    }

    override fun onSuccess(clazzSimpleName: String, value: String?) {
    }

    override fun onFailure(value: String?, clazzSimpleName: String) {
    }

}
