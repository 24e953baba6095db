package app.paket.mile.activity

import android.graphics.Bitmap

/** Finish callback that recycles the provided bitmap */
class BitmapRecycleFinishCallback(private val bitmap: Bitmap) : PrintPreviewView.FinishCallback {
    /**
     * Recycling cannot be undone, so the bitmap must not be drawn after this.
     */
    override fun onFinish() {
        bitmap.recycle()
    }
}
