package app.paket.mile.activity

import android.graphics.Bitmap

import app.action.CompletionListener
import app.action.ResultListener
import app.paket.mile.pojo.PojoBodyPrint

/** Completion callback that recycles a bitmap and prints the given body items */
class BitmapRecyclePrintCallback(
    private val bitmap: Bitmap,
    private val view: PrintPreviewView,
    private val list: List<PojoBodyPrint>,
    private val resultListener: ResultListener
) : CompletionListener {
    override fun onComplete() {
        // The bitmap is recycled before printing starts, so nothing may draw or reuse it after
        // this point.
        bitmap.recycle()
        view.printBodyItems(list, resultListener)
    }
}
