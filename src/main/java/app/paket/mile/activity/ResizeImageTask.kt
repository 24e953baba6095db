/*
 * Decodes an image file, scales it to the organization's image_size when one is set, and writes a
 * re-encoded copy at a quality taken from organization settings. Failures are reported to
 * Crashlytics rather than thrown. The function cancels the scope it runs in when done.
 */
package app.paket.mile.activity

import android.graphics.Bitmap
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.sync.DebugLog
import app.sync.ImageHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.util.Locale

internal fun CoroutineScope.resizeImageTask(filename: String) {
    ImageHelper.decodeSampledFile(filename, 1)?.let { bmp ->
        var finalBitmap: Bitmap = bmp
        val rawSize = ControllerDb.readItemOrganization("image_size")
        // A missing or non-integer image_size skips scaling; if scaling returns null the unscaled
        // bitmap is used.
        val imageSize = rawSize?.toString()?.toIntOrNull()

        imageSize?.let {
            finalBitmap = ImageHelper.scaleToMaxSide(bmp, it) ?: finalBitmap
        }

        val rawQuality = ControllerDb.readItemOrganization("image_quality")
        // A Double such as 75.0 is turned into 75 first, because the text "75.0" would not parse
        // as an Int; values outside 1..100 or unparsable fall back to the named level, default 40.
        val quality = when (rawQuality) {
            is Double -> rawQuality.toInt()
            else -> rawQuality
        }?.toString()?.toIntOrNull()
            ?.takeIf { it in 1..100 }
            ?: when (ControllerDb.readItemOrganization("uploaded_image_quality")?.toString()?.lowercase(Locale.getDefault())) {
                "low" -> 20
                "full" -> 100
                "high" -> 80
                else -> 40
            }

        val resizedFile = ControllerFile.resizeBitmapIntoNewFile(
            finalBitmap,
            filename,
            quality,
            2500
        )

        finalBitmap.recycle()
        bmp.recycle()

        DebugLog.logDebug("MainActivity", "resizeImage", "resizedFile.exists(): ${resizedFile?.exists()}")
        val fc = FirebaseCrashlytics.getInstance()

        when {
            resizedFile == null -> fc.recordException(Exception("Failed to resize image. resized file is null"))
            resizedFile.exists().not() -> fc.recordException(Exception("Failed to resize image. resized file is not exists"))
        }
    } ?: FirebaseCrashlytics.getInstance().recordException(Exception("Failed to resize image. bitmap is null"))

    // Cancelling the receiver scope also stops any other jobs still running in it.
    this.cancel()
}
