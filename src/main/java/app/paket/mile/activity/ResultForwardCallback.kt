package app.paket.mile.activity

import app.action.CompletionListener
import app.action.ResultListener

/** Callback that forwards to a ResultListener */
class ResultForwardCallback(private val resultListener: ResultListener) : CompletionListener {
    /**
     * Calls onResult once for each completion and adds no other work.
     */
    override fun onComplete() {
        resultListener.onResult()
    }
}
