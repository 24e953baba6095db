package app.paket.mile.activity

import app.action.CompletionListener

/** Completion callback that prints the pending body items when both the list and its callback are set */
class PrintReadyCallback(
    private val view: PrintPreviewView
) : CompletionListener {
    override fun onComplete() {
        val pending = view.pendingPrints
        val cb = view.pendingCallback
        // If either value is still null, nothing prints and this call does not try again.
        if (pending != null && cb != null) {
            view.printBodyItems(pending, cb)
        }
    }
}
