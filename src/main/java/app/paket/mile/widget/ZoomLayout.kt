package app.paket.mile.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * A frame that shows its content scaled, as the print preview's zoom. The content is scaled
 * around the given pivot and shifted so it starts at the frame's top-left corner, and the frame
 * grows with it, so a parent scroll view can reach all of it.
 */
class ZoomLayout(context: Context) : FrameLayout(context) {
    private var scale = 1f

    fun zoomTo(scale: Float, x: Float, y: Float) {
        this.scale = scale
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.pivotX = x
            child.pivotY = y
            child.scaleX = scale
            child.scaleY = scale
            child.translationX = x * (scale - 1)
            child.translationY = y * (scale - 1)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension((measuredWidth * scale).toInt(), (measuredHeight * scale).toInt())
    }
}
