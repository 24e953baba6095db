/*
 * Finish callback with an empty onFinish, used where nothing should follow.
 */
package app.paket.mile.activity

class EmptyFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
