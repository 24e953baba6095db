/*
 * Finish callback that stays passive, with an empty onFinish body.
 */
package app.paket.mile.activity

class PassiveFinishCallback : PrintPreviewView.FinishCallback {
    override fun onFinish() {}
}
