package app.paket.mile.activity

import android.graphics.Bitmap

import app.action.CompletionListener
import app.action.ResultListener

/** Completion callback that recycles a bitmap then forwards to the result listener */
class BitmapRecycleThenCallback(
    private val bitmap: Bitmap,
    private val resultListener: ResultListener
) : CompletionListener {
    override fun onComplete() {
        // The bitmap is recycled before the listener runs, so the listener must not use it.
        bitmap.recycle()
        resultListener.onResult()
    }
}
