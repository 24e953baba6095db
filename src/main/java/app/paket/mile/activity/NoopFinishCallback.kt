/*
 * No-op finish callback; onFinish returns immediately without doing anything.
 */
package app.paket.mile.activity

class NoopFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
