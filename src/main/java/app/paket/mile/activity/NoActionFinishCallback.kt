/*
 * Finish callback that performs no action when onFinish is invoked.
 */
package app.paket.mile.activity

class NoActionFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
