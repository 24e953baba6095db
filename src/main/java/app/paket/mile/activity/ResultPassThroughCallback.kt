package app.paket.mile.activity

import app.action.CompletionListener
import app.action.ResultListener

/** Callback that forwards to a ResultListener */
class ResultPassThroughCallback(private val resultListener: ResultListener) : CompletionListener {
    /**
     * Passes completion straight through to the result listener.
     */
    override fun onComplete() {
        resultListener.onResult()
    }
}
