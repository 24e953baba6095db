/*
 * Finish callback that reacts to nothing; onFinish is deliberately empty.
 */
package app.paket.mile.activity

class SilentFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
