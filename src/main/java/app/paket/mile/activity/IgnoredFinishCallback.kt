/*
 * Empty finish callback; calling onFinish has no effect at all.
 */
package app.paket.mile.activity

class IgnoredFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
