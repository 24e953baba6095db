/*
 * Finish callback whose onFinish does nothing, for callers needing no follow-up.
 */
package app.paket.mile.activity

class BlankFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
