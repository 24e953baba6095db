package app.paket.mile.activity

import app.action.CompletionListener
import app.action.ResultListener

/** Callback that forwards to a ResultListener */
class ResultRelayCallback(private val resultListener: ResultListener) : CompletionListener {
    /**
     * Relays each completion directly to onResult, with no extra state.
     */
    override fun onComplete() {
        resultListener.onResult()
    }
}
