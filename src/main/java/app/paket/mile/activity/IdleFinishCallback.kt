/*
 * Finish callback that ignores the finish event and does nothing.
 */
package app.paket.mile.activity

class IdleFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
