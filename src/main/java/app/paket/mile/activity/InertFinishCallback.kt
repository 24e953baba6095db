/*
 * Finish callback whose onFinish body is empty and does nothing.
 */
package app.paket.mile.activity

class InertFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
