package imaging.bitmap.tools.resize.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * Prepares pictures for the receipt printers: at most the 384-dot paper width, in grey. Each call
 * returns a new bitmap, so callers may recycle the one they passed.
 */
object ImageResizer {
    private const val PRINT_WIDTH = 384

    fun resize(bitmap: Bitmap): Bitmap {
        val fitted = scaleToWidth(bitmap, minOf(bitmap.width, PRINT_WIDTH))
        val gray = toGrayscale(fitted)
        fitted.recycle()
        return gray
    }

    /** A copy [width] pixels wide, the height keeping the aspect ratio. */
    fun scaleToWidth(bitmap: Bitmap, width: Int): Bitmap {
        val height = maxOf(1, bitmap.height * width / maxOf(1, bitmap.width))
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        return if (scaled === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, true) else scaled
    }

    /** A copy with the saturation taken out; transparency is kept. */
    fun toGrayscale(bitmap: Bitmap): Bitmap {
        val gray = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        Canvas(gray).drawBitmap(bitmap, 0f, 0f, paint)
        return gray
    }
}
