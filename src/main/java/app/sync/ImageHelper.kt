/*
 * Prepares images for the app: decodes files at chosen sample sizes and rights them by their EXIF
 * orientation tag, scales and crops bitmaps, stamps hour, date, name and location text with icons
 * onto photos, encodes values as QR images, and runs on-device ML Kit image labeling whose outcome
 * goes to a StatusCallback and to ControllerDb. Fixed storage URLs and "$drawable/…" keys are tied
 * together: mapUrlToDrawableKey turns a URL into a key, drawableResId turns that key into a
 * drawable resource id, and isPlaceholderUrl treats the camera and signature ones as empty values.
 * loadImageFile and findExistingFile act only on names ending in "S.image". The companion holds
 * the only state, three lazily decoded icon bitmaps shared by both stamp methods. scaleToFit and
 * processImageLabels recycle bitmaps passed to them, so callers must switch to the returned bitmap
 * or stop using theirs.
 */
package app.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.TypedValue
import app.callback.StatusCallback
import app.paket.mile.R
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.paket.mile.tools.ImageLabelsProcessStatus
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.io.File
import java.util.Locale

/**
 * Holds no instance state; everything lives in the companion object, so callers use
 * ImageHelper.method() directly.
 */
class ImageHelper {
    companion object {
        /**
         * The key strings start with a literal dollar sign, escaped in the source. drawableResId
         * strips the "$drawable/" part and maps the rest to a resource. isPlaceholderUrl treats
         * any value that contains either key as a placeholder.
         */
        private val SIGNATURE_DRAWABLE = "\$drawable/blue_white_signature"
        private val CAMERA_DRAWABLE = "\$drawable/blue_white_camera"
        val signatureDrawable: String
            get() = SIGNATURE_DRAWABLE
        val cameraDrawable: String
            get() = CAMERA_DRAWABLE

        /**
         * These icons are cached for the process lifetime by loadLocationIcon,
         * loadLocationAddressIcon and loadUserIcon. A null or recycled entry is decoded again on
         * next use, and the same bitmap object is handed to every caller.
         */
        private var locationBitmap: Bitmap? = null
        private var locationAddressBitmap: Bitmap? = null
        private var userBitmap: Bitmap? = null



        /**
         * Scales h by w/i and rounds up. For example, w=300, i=1000 and h=750 give 0.3*750 = 225,
         * while w=100, i=3 and h=1 give 33.33, rounded to 34. With i=0 and positive w and h, the
         * double division gives Infinity, which toInt turns into Int.MAX_VALUE.
         */
        fun proportionalHeight(i: Int, w: Int, h: Int): Int {
            return Math.ceil((w.toDouble() / i) * h).toInt()
        }

        /**
         * Returns true only for names longer than seven characters that end in "S.image", so
         * "S.image" by itself is false and "abcS.image" is true. The check is case-sensitive.
         * loadImageFile and findExistingFile use it as a gate, and collectSignatureEntries uses it
         * to spot signature values.
         */
        fun isSignatureImage(filename: String) : Boolean {
            if (filename.length > 7) {
                val str = filename.substring(filename.length - 7, filename.length)
                if (str == "S.image") {
                    return true
                }
            }

            return false
        }

        /**
         * Treats a value as holding no real image when it is empty, is the literal text "null", or
         * contains the fixed camera or signature storage URL or either drawable key. Matching is
         * by containment, so longer strings that embed one of these also count.
         */
        fun isPlaceholderUrl(value: String): Boolean {
            return value.isEmpty() || value == "null"
                || value.contains("https://firebasestorage.googleapis.com/v0/b/assets.example/o/ic_camera.png?alt=media&token=CAMERA_TOKEN_PLACEHOLDER")
                || value.contains("https://firebasestorage.googleapis.com/v0/b/assets.example/o/ic_signature.png?alt=media&token=SIGNATURE_TOKEN_PLACEHOLDER")
                || value.contains(cameraDrawable)
                || value.contains(signatureDrawable)
        }

        /**
         * Reads the EXIF Orientation tag and turns it into clockwise degrees. It reads from
         * uriFileStr, or from the path ControllerFile gives for filename when uriFileStr is null.
         * Tag 6 gives 90, 3 gives 180 and 8 gives 270. Any other value gives 0, including the
         * missing-tag default of 0 and the mirrored orientations. A blank path gives 0 without
         * touching any file.
         */
        fun exifRotationDegrees(filename: String, uriFileStr: String? = null): Float {
            val uriStr = uriFileStr ?: ControllerFile.instance.getFilePath(filename)
            return if (!uriStr.isBlank()) {
                val orien = ExifInterface(uriStr)
                when(orien.getAttributeInt("Orientation", 0)) {
                    6 -> 90.toFloat()
                    3 ->180.toFloat()
                    8 -> 270.toFloat()
                    else -> 0.toFloat()
                }
            } else {
                0.toFloat()
            }
        }

        /**
         * Scales so the longer side becomes i, keeping the aspect ratio. For example, 4000x3000
         * with i=1000 gives orient 1.333 and a 1000x750 result, and 3000x4000 gives 750x1000. A
         * square gives i x i, because orient 1 takes the portrait branch. Sizes truncate toward
         * zero, and the input is never recycled here.
         */
        fun scaleToMaxSide(imageBitmap: Bitmap, i: Int): Bitmap {
            val orient = imageBitmap.width.toFloat() / imageBitmap.height.toFloat()
            val bitmapWidth = if (orient > 1) i else (i * orient).toInt()
            val bitmapHeight = if (orient > 1) (i / orient).toInt() else i

            // If the scaled copy can't be allocated, the unscaled input is returned, so callers
            // can't rely on the result's size.
            try {
                return Bitmap.createScaledBitmap(imageBitmap, bitmapWidth, bitmapHeight, true)
            } catch (ex: OutOfMemoryError) {}

            return imageBitmap
        }

        /**
         * Fits the image inside maxWidth x maxHeight, keeping its aspect ratio and scaling up as
         * well as down; comparing the two ratios picks the bound side. For example, 4000x3000 into
         * 800x800 has ratioBitmap 1.333 and ratioMax 1, so width stays 800 and height becomes
         * 800/1.333 = 600. 1000x2000 into 800x800 has ratio 0.5, so height stays 800 and width
         * becomes 400.
         */
        fun scaleToFit(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            // A zero or negative bound skips scaling and returns the input as is.
            if(maxHeight > 0 && maxWidth > 0) {
                var width = image.width.toFloat()
                var height = image.height.toFloat()
                val ratioBitmap = width/height
                val ratioMax = maxWidth.toFloat()/maxHeight.toFloat()

                var finalWidth = maxWidth
                var finalHeight = maxHeight

                if(ratioMax > ratioBitmap) {
                    finalWidth = (maxHeight * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidth / ratioBitmap).toInt()
                }

                val r = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)

                // createScaledBitmap hands back the input itself when the size already matches.
                // Only when a new bitmap was made is the input recycled, and from then on the
                // caller must use only the returned bitmap.
                if(image != r) {
                    try { image.recycle() } catch (e: IllegalArgumentException) {}
                }

                return r
            } else {
                return image
            }
        }

        /**
         * Crops away the white margin. A pixel counts as content unless it is exactly opaque
         * white, so near-white or transparent pixels stop a scan. With border above 1, the box
         * grows by that many pixels on each side, clamped to the image; border 0 or 1 gives the
         * tight box. Example: 100x50 with content in columns 10..89 and rows 5..44 gives x 10,
         * width 80, y 5, height 40 with border 0. With border 4 it gives x 6, width 87, y 1,
         * height 47.
         */
        fun cropWhiteBorders(bmp: Bitmap, border: Int = 0): Bitmap {
            val imgHeight = bmp.height
            val imgWidth  = bmp.width

            var smallX = 0
            var largeX = 0
            var smallY = 0
            var largeY = 0

            // each scan stops at the first column or row that holds content
            left@ for(i in 0..imgWidth - 1) {
                if(smallX != 0) {
                    break
                }

                for(j in 0..imgHeight - 1) {
                    if(bmp.getPixel(i, j) != Color.WHITE) {
                        smallX = if(border > 1)Math.max(i - border, 0) else i
                        break@left
                    }
                }
            }

            // The right and bottom scans store an exclusive end: without border they keep index+1,
            // so largeX - smallX is the content width.
            for(i in imgWidth - 1 downTo 0) {
                if(largeX != 0) {
                    break
                }

                for(j in 0..imgHeight - 1) {
                    if(bmp.getPixel(i, j) != Color.WHITE) {
                        largeX = if(border > 1)Math.min(i + border, imgWidth) else i + 1
                        break
                    }
                }
            }

            top@ for(i in 0..imgHeight - 1) {
                if(smallY != 0) {
                    break
                }

                for(j in 0..imgWidth - 1) {
                    if(bmp.getPixel(j, i) != Color.WHITE) {
                        smallY = if(border > 1)Math.max(i - border, 0) else i
                        break@top
                    }
                }
            }

            for(i in imgHeight - 1 downTo 0) {
                if(largeY != 0) {
                    break
                }

                for(j in 0..imgWidth - 1) {
                    if(bmp.getPixel(j, i) != Color.WHITE) {
                        largeY = if(border > 1)Math.min(i + border, imgHeight) else i + 1
                        break
                    }
                }
            }

            // Copies the found region out of bmp; bmp itself is not recycled.
            return Bitmap.createBitmap(bmp, smallX, smallY, largeX - smallX, largeY - smallY)
        }

        /**
         * Paints the stamp straight onto source and returns that same bitmap, so source must be
         * mutable. Canvas on an immutable bitmap throws, and the catch turns that into null, as it
         * does for any other exception or an out-of-memory error. Text is white with a black
         * shadow: stamp["hour"] near the top left, stamp["date"] below it, then near the bottom
         * the user icon with stamp["name"] and under it the location icon with stamp["location"].
         * Missing keys draw nothing.
         */
        fun drawStampBasic(context: Context, source: Bitmap, stamp: Map<String, String>): Bitmap? {
            try {
                var result: Bitmap? = null
                val w = source.width
                val h = source.height
                // orient is the shorter side; text and icon sizes grow with it, so the stamp keeps
                // its share of the photo.
                val orient = if (h > w) w else h

                val resources = context.resources
                val displayMetrics = resources.displayMetrics

                // Both sizes are a share of the shorter side, taken as dp and converted to pixels
                // by screen density. On 1080x1920 at density 2.0, textSize is 2.39*1080/100 = 25.8
                // dp = 51.6 px, and hourTextSize is 17.3 dp = 34.6 px. The larger size is used for
                // the hour line and the smaller one for every later line.
                val hourTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.6f * orient / 100, displayMetrics)
                val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.39f * orient / 100, displayMetrics)

                // Icon edges scale with the shorter side times the width. For 1080x1920, base
                // 1,166,400 gives locationSize 36.5 px and icSize 32.7 px.
                val baseSize = (orient * w).toDouble()
                val locationSize = (baseSize / 319.4 / 100).toFloat()
                val icSize = (baseSize / 357.05 / 100).toFloat()

                val canvas = Canvas(source)

                val rect = RectF()

                // x starts 60.75 px in, and the y values are fixed shares of the height. For
                // h=1920, the hour line sits at 63.4, the date at 157.5, the name row at 1741.4
                // and the location row at 1812.5.
                val stampOrigX = 60.75f
                val stampOrigY = (h/30.3).toFloat()
                val stampTextHeight = (h/12.19).toFloat()
                val stampPixel = (h/1.1025358324145536).toFloat()
                val stampTextHeightPixel = (h/1.059322033898305).toFloat()

                val hourText = stamp["hour"] ?: ""
                val dateText = stamp["date"] ?: ""
                val nameText = stamp["name"] ?: ""
                val addressText = stamp["location"] ?: ""

                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                p.setColor(Color.WHITE)
                p.setAlpha(255)

                val shadowRadius = 0.1f
                val shadowDX = 2.0f
                val shadowDY = 2.0f
                val shadowColor = Color.BLACK

                p.setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor)

                p.setTextSize(textSize)
                // The ascent is negative, so subtracting it moves the baseline down and the glyph
                // tops land at the given y instead of rising above it.
                canvas.drawText(hourText, stampOrigX, stampOrigY - p.ascent(), p)

                p.setTextSize(hourTextSize)
                canvas.drawText(dateText, stampOrigX, stampTextHeight - p.ascent(), p)

                // The icons come from the shared cache and are stretched into rect with no source
                // rectangle. They are not recycled here, because later calls reuse them.
                var bitmap = loadUserIcon(context)

                rect.set(stampOrigX, stampPixel, stampOrigX + locationSize, stampPixel + locationSize)
                canvas.drawBitmap(bitmap, null, rect, null)
                // The name starts 1.5% of the width past the icon's right edge.
                canvas.drawText(nameText, stampOrigX + locationSize + (w*0.015f), stampPixel - p.ascent(), p)

                bitmap = loadLocationIcon(context)
                val locationStampX = stampOrigX + (w*0.002f)
                rect.set(locationStampX, stampTextHeightPixel, locationStampX + icSize, stampTextHeightPixel + icSize)
                canvas.drawBitmap(bitmap, null, rect, null)
                canvas.drawText(addressText, locationStampX + icSize + (w*0.015f), stampTextHeightPixel - p.ascent(), p)

                result = source

                return result
            } catch (e: Exception) {
                return null
            } catch (ex: OutOfMemoryError) {
                return null
            }
        }

        /**
         * Like drawStampBasic, it draws on source itself and returns it, or null on any exception
         * or out-of-memory error. Here the rows stack upward from the bottom: the location row
         * sits at the fixed lower position, and above it stamp["location_address"] is wrapped into
         * 36-character lines with the address icon beside the top line. One line above that come
         * the user icon and the name.
         */
        fun drawStampWithAddress(context: Context, source: Bitmap, stamp: Map<String, String>): Bitmap? {
            try {
                var result: Bitmap? = null

                val w = source.width
                val h = source.height
                val orient = if (h > w) w else h

                val resources = context.resources
                val displayMetrics = resources.displayMetrics

                val hourTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.6f * orient / 100, displayMetrics)
                val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.39f * orient / 100, displayMetrics)

                val baseSize = (orient * w).toDouble()
                val locationSize = (baseSize / 319.4 / 100).toFloat()
                val icSize = (baseSize / 357.05 / 100).toFloat()

                val canvas = Canvas(source)

                val rect = RectF()

                val stampOrigX = 60.75f
                val stampOrigY = (h/30.3).toFloat()
                val stampTextHeight = (h/12.19).toFloat()
                var stampPixel = (h/1.1025358324145536).toFloat()

                val addressTextHeightPixel = (h/1.059322033898305).toFloat()

                // Each extra address line moves up by 3.7% of the height: 71.04 px for h=1920.
                val addressContentTextHeightPixel = h * 0.037f

                val hourText = stamp["hour"] ?: ""
                val dateText = stamp["date"] ?: ""
                var addressTextContent = stamp["location_address"] ?: ""
                val addressText = stamp["location"] ?: ""
                val nameText = stamp["name"] ?: ""

                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                p.setColor(Color.WHITE)
                p.setAlpha(255)

                val shadowRadius = 0.1f
                val shadowDX = 2.0f
                val shadowDY = 2.0f
                val shadowColor = Color.BLACK

                p.setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor)

                p.setTextSize(textSize)
                canvas.drawText(hourText, stampOrigX, stampOrigY - p.ascent(), p)

                p.setTextSize(hourTextSize)
                canvas.drawText(dateText, stampOrigX, stampTextHeight - p.ascent(), p)

                var bitmap = loadLocationIcon(context)
                val locationStampX = stampOrigX + (w*0.002f)
                rect.set(locationStampX, addressTextHeightPixel, locationStampX + icSize, addressTextHeightPixel + icSize)
                canvas.drawBitmap(bitmap, null, rect, null)
                canvas.drawText(addressText, locationStampX + icSize + (w*0.015f), addressTextHeightPixel - p.ascent(), p)

                val leftAddressX = (w*0.002f) + (stampOrigX + locationSize) + (w*0.015f)
                val possibleAddressList = ArrayList<String>()

                // Splits by raw character count, not by width or word. An 80-character address
                // becomes lines of 36, 36 and 8 characters. Exactly 72 characters becomes two
                // lines of 36, since the loop stops once 36 or fewer remain. An address of 36 or
                // fewer stays whole and the list stays empty.
                while (addressTextContent.length > 36) {
                    val part = addressTextContent.substring(0, 36)
                    possibleAddressList.add(part)
                    addressTextContent = addressTextContent.substring(36)
                }

                // The remainder is added only when a split happened; otherwise the else branch
                // below draws the whole short text.
                if (possibleAddressList.size > 0 && addressTextContent.isNotEmpty()) {
                    possibleAddressList.add(addressTextContent)
                }

                if (possibleAddressList.size > 0) {
                    // Lines go from last to first, so the last one sits at the fixed row and
                    // earlier ones climb, and stampPixel ends on the top line. For h=1920 and
                    // three lines, they sit at 1741.4, 1670.4 and 1599.3.
                    for (idx in possibleAddressList.size - 1 downTo 0) {
                        canvas.drawText(possibleAddressList[idx], leftAddressX, stampPixel - p.ascent(), p)
                        if (idx != 0) {
                            stampPixel -= addressContentTextHeightPixel
                        }
                    }
                } else {
                    canvas.drawText(addressTextContent, leftAddressX, stampPixel - p.ascent(), p)
                }

                // The address icon goes on the top address line whatever the line count; it takes
                // the location icon's x but is sized by locationSize.
                rect.set(locationStampX, stampPixel, locationStampX + locationSize, stampPixel + locationSize)
                bitmap = loadLocationAddressIcon(context)
                canvas.drawBitmap(bitmap, null, rect, null)

                // Moves one more line up for the name row: 1528.3 in the three-line example.
                stampPixel = stampPixel - addressContentTextHeightPixel

                rect.set(stampOrigX, stampPixel, stampOrigX + locationSize, stampPixel + locationSize)
                bitmap = loadUserIcon(context)
                canvas.drawBitmap(bitmap, null, rect, null)
                canvas.drawText(nameText, stampOrigX + locationSize + (w*0.015f), stampPixel - p.ascent(), p)

                result = source

                return result
            } catch (e: Exception) {
                return null
            } catch (ex: OutOfMemoryError) {
                return null
            }
        }

        /**
         * Maps known storage URLs to drawable keys by prefix, so anything after the matched part,
         * such as a query string, is ignored. The first matching branch wins, and an unknown URL
         * gives null. Each of the 14 keys returned here has a match in drawableResId.
         */
        fun mapUrlToDrawableKey(url: String): String? {
            return when {
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/baseline_add_white_24.png") -> "\$drawable/add"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/back.png") -> "\$drawable/back"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/scan.png") -> "\$drawable/barcode"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/search.png") -> "\$drawable/black_search"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/barcode_blue.png") -> "\$drawable/blue_barcode"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/call.png") -> "\$drawable/blue_call"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/ic_camera.png") -> cameraDrawable
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/pin_marker.png") -> "\$drawable/blue_white_pin_map"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/ic_signature.png") -> signatureDrawable
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/check.png") -> "\$drawable/check"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/baseline_delete_white_24.png") -> "\$drawable/delete"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/legacy-assets.example/o/more.png") -> "\$drawable/grey_more"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/logos.example/o/WA%20icon%20(1).png") -> "\$drawable/line_logo_whatsapp"
                url.startsWith("https://firebasestorage.googleapis.com/v0/b/assets.example/o/ic_print.png") -> "\$drawable/white_blue_print"
                else -> null
            }
        }

        /**
         * Drops everything up to and including "$drawable/" and looks up the rest. substringAfter
         * returns the whole string when the marker is absent, so a bare name such as "add"
         * resolves too. Unknown names give null.
         */
        fun drawableResId(value: String): Int? {
            return when (value.substringAfter("\$drawable/")) {
                "grey_more" -> R.drawable.ic_appview_img_grey_more_96
                "delete" -> R.drawable.ic_appview_img_delete_72
                "barcode" -> R.drawable.ic_appview_img_barcode_72
                "add" -> R.drawable.ic_appview_img_add_96
                "back" -> R.drawable.ic_appview_img_back_72
                "check" -> R.drawable.ic_appview_img_check_72
                "blue_white_signature" -> R.drawable.ic_appview_img_blue_white_signature_72
                "blue_white_pin_map" -> R.drawable.ic_appview_img_blue_white_pin_map_72
                "blue_barcode" -> R.drawable.ic_appview_img_blue_barcode_72
                "white_blue_print" -> R.drawable.ic_appview_img_white_blue_print_72
                "blue_call" -> R.drawable.ic_appview_img_blue_call_72
                "line_logo_whatsapp" -> R.drawable.ic_appview_img_line_logo_whatsapp_40
                "blue_white_camera" -> R.drawable.ic_appview_img_blue_white_camera_72
                "black_search" -> R.drawable.ic_appview_img_black_search_144
                else -> null
            }
        }

        /**
         * Walks a nested map and lists where signature images sit. For each list value, it
         * recurses into the first Map element only, passing the list and a key path. Inside that
         * call, a String value ending in "S.image" adds one entry {key: path, value: the list} and
         * ends the scan of that map. The path joins list keys with "/":
         * {"a":[{"b":[{"s":"xS.image"}]}]} gives one entry with key "a/b" whose value is the inner
         * list. With signature true, each map stops at its first list that holds a map, so only
         * one branch is followed.
         */
        fun collectSignatureEntries(map: Map<String, Any?>, list: ArrayList<HashMap<String, Any>>? = null, signature: Boolean = false, givenKey: String = "") : List<Map<String, Any>> {
            var result = ArrayList<Map<String, Any>>()
            loop@ for ((mapKey, value) in map) {
                var key = mapKey
                if (value is ArrayList<*>) {
                    for (child in value) {
                        if (child is Map<*,*>) {
                            if (givenKey.count() > 0) {
                                key = "${givenKey}/$key"
                            }
                            // The unchecked casts assume string keys and a list of HashMaps. The
                            // list itself is stored in entries, not copied.
                            result.addAll(collectSignatureEntries(child as Map<String, Any?>, value as ArrayList<HashMap<String,Any>>, signature, key))
                            if (signature) {
                                break@loop
                            } else {
                                break
                            }
                        }
                    }
                } else if (list != null && value is String && isSignatureImage(value)) {
                    val entry = HashMap<String, Any>()
                    entry["key"] = givenKey
                    entry["value"] = list
                    result.add(entry)

                    break
                }
            }

            return result
        }

        /**
         * Opens the content URI, reads its EXIF orientation and returns rotateByExif's result. A
         * null URI, a null stream or any exception while reading gives back img unchanged, and use
         * closes the stream either way.
         */
        fun rotateFromUri(context: Context, img: Bitmap, uri: Uri?): Bitmap {
            if (uri != null) {
                try {
                    context.contentResolver.openInputStream(uri)?.use { imageStream ->
                        val orien = ExifInterface(imageStream)
                        return rotateByExif(img, orien)
                    }
                } catch(e: Exception) {

                }
            }
            return img
        }

        /**
         * Turns the EXIF Orientation tag into a clockwise rotation (6 to 90, 3 to 180, 8 to 270,
         * anything else to 0) and applies it with filtering. A 90 or 270 turn swaps width and
         * height. Unlike loadOrientedBitmap, this does not recycle its input.
         */
        fun rotateByExif(bitmap: Bitmap, exif: ExifInterface): Bitmap {
            val camOrien = exif.getAttributeInt("Orientation", 0)
            val rotate = when (camOrien) {
                6 -> 90.toFloat()
                3 -> 180.toFloat()
                8 -> 270.toFloat()
                else -> 0.toFloat()
            }
            val matrix = Matrix()
            matrix.postRotate(rotate)
            val resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                matrix, true)
            return resultBitmap
        }

        /**
         * Encodes value as a 300x300 QR code and stores it through ControllerFile.saveBitmapToFile
         * under "barcode" and taskId. prefixUsername is passed through
         * TextFormatter.stripNonAlphanumeric first. Returns whatever string that save call gives.
         */
        fun saveBarcodeImage(value: String, taskId: String, prefixUsername: String) : String {
            val multiFormatWriter = BarcodeEncoder()
            val bitmap = multiFormatWriter.encodeBitmap(value, BarcodeFormat.QR_CODE, 300, 300)
            return ControllerFile.instance.saveBitmapToFile(bitmap, "barcode", taskId, TextFormatter.stripNonAlphanumeric(
                prefixUsername))
        }

        /**
         * Labels the image on device and reports through listener. On success it sends
         * onStatus(VALID) and writes all labels to ControllerDb when a label text, lowercased with
         * the default locale, is in validLabels, or whenever validLabels is empty. So validLabels
         * entries must be lowercase to match, and success with no matching label sends no status
         * at all. Failure sends FAILED and cancel sends CANCELED. onFinish comes last on every
         * path, and the bitmaps are recycled on completion, so callers must not use myBitmap
         * afterwards.
         */
        fun processImageLabels(filename: String, myBitmap: Bitmap?, confidenceVal: Double, validLabels: List<String>, listener: StatusCallback) {
            val uriFile = app.paket.mile.tools.ControllerFile.instance.getFilePath(filename)
            var getImage = myBitmap
            if (getImage == null) {
                // Without a given bitmap, the file is decoded at full size, and only for signature
                // file names, since loadImageFile returns null otherwise.
                getImage = loadImageFile(filename, 1)
            }
            var isValid = validLabels.isEmpty()
            if (getImage != null) {
                // The EXIF rotation is handed to ML Kit as the image's rotation; the pixels
                // themselves are not turned.
                val inputImage: InputImage = InputImage.fromBitmap(getImage, if (!uriFile.isBlank()) {
                    exifRotationDegrees(filename, uriFile).toInt() }
                    else 0)
                val optionBuilder = ImageLabelerOptions.Builder()
                        .setConfidenceThreshold(confidenceVal.toFloat())
                        .build()
                val detector: ImageLabeler = ImageLabeling.getClient(optionBuilder)
                val imageLabels = ArrayList<HashMap<String,Any?>>()
                // The listeners run later, after this method has returned; isValid and imageLabels
                // are captured and changed inside them.
                detector.process(inputImage)
                        .addOnSuccessListener { labels ->
                            for (label in labels) {
                                var imageLabel = HashMap<String, Any?>()
                                var labelStr = label.text
                                imageLabel["label"] = labelStr
                                imageLabel["confidence"] = label.confidence
                                imageLabels.add(imageLabel)

                                if (isValid == false) {
                                    if (validLabels.contains(labelStr.lowercase(Locale.getDefault()))) {
                                        isValid = true
                                    }
                                }
                            }

                            if (isValid) {
                                listener.onStatus(ImageLabelsProcessStatus.VALID)
                                ControllerDb.instance.writeImageLabels(filename, imageLabels)
                            }
                        }
                        .addOnFailureListener {
                            listener.onStatus(ImageLabelsProcessStatus.FAILED)
                        }
                        .addOnCanceledListener {
                            if (imageLabels.isNotEmpty()) {
                                for (item in imageLabels) {
                                    var label = item["label"].toString().lowercase(Locale.getDefault())
                                    if (isValid == false && validLabels.contains(label)) {
                                        isValid = true
                                        break
                                    }
                                    if (isValid) {
                                        break
                                    }
                                }

                                if (isValid) {
                                    listener.onStatus(ImageLabelsProcessStatus.VALID)
                                    ControllerDb.instance.writeImageLabels(filename, imageLabels)
                                }
                            }
                            listener.onStatus(ImageLabelsProcessStatus.CANCELED)
                        }
                        .addOnCompleteListener {
                            // Runs after success, failure or cancel alike, so recycling, onFinish
                            // and closing the detector happen once per task.
                            getImage.recycle()
                            myBitmap?.recycle()
                            listener.onFinish()
                            detector.close()
                        }
            } else {
                listener.onFinish()
            }
        }


        /**
         * Decodes the file at full size as a mutable bitmap, then rotates it by its EXIF
         * orientation and recycles the unrotated bitmap when a new one was made. A missing file, a
         * failed decode or any exception gives null. Unlike loadImageFile, any file name is
         * accepted.
         */
        fun loadOrientedBitmap(file: File): Bitmap? {
            var bm: Bitmap? = null

            if (File(file.absolutePath).exists()) {
                val bmOptions = BitmapFactory.Options()

                bmOptions.inSampleSize = 1
                bmOptions.inJustDecodeBounds = false
                bmOptions.inMutable = true

                try {
                    val decoded = BitmapFactory.decodeFile(file.absolutePath, bmOptions)
                    if (decoded != null) {
                        // check orientation first
                        val orien = ExifInterface(file.absoluteFile.toString())
                        // The default of 1 here, like the 0 used elsewhere, falls into the
                        // 0-degree branch.
                        val camOrien = orien.getAttributeInt("Orientation", 1)
                        val rotate = when (camOrien) {
                            6 -> 90.toFloat()
                            3 -> 180.toFloat()
                            8 -> 270.toFloat()
                            else -> 0.toFloat()
                        }

                        // generate matrix
                        val matrix = Matrix()
                        matrix.postRotate(rotate)

                        // apply and transform
                        val adjBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                        if (adjBitmap != decoded) {
                            decoded.recycle()
                        }
                        bm = adjBitmap

                    }
                } catch (e: Exception) {}
            }
            return bm
        }

        /**
         * Decodes with inSampleSize divBy, so 4 turns 4000x3000 into 1000x750; the decoder rounds
         * other values down to a power of two. Returns null when decoding fails or throws.
         */
        fun decodeSampledFile(file: String, divBy: Int) : Bitmap? {
            try {
                val insSizeOptions = BitmapFactory.Options()
                insSizeOptions.inSampleSize = divBy
                return BitmapFactory.decodeFile(file, insSizeOptions)
            } catch (e: Exception) {}

            return null
        }

        /**
         * Decodes only names that isSignatureImage accepts and that ControllerFile resolves to a
         * non-blank path; everything else gives null. insSize is the sample size. A preferred
         * config, when given, also turns on dithering.
         */
        fun loadImageFile(filename: String, insSize: Int, preferedConfig: Bitmap.Config? = null) : Bitmap? {
            if (isSignatureImage(filename)) {
                val file = ControllerFile.instance.getFilePath(filename)
                if (!file.isBlank()) {
                    val insSizeOptions = BitmapFactory.Options()
                    insSizeOptions.inSampleSize = insSize
                    insSizeOptions.inJustDecodeBounds = false
                    if (preferedConfig != null) {
                        insSizeOptions.inPreferredConfig = preferedConfig
                        insSizeOptions.inDither = true
                    }
                    return BitmapFactory.decodeFile(file, insSizeOptions)
                }
            }

            return null
        }

        /** Fetches the image at url; null when it can't be had (also when called on the main thread). */
        fun loadImageFromUrl(url: String): Bitmap? = try {
            com.squareup.picasso.Picasso.get().load(url).get()
        } catch (e: Exception) {
            null
        }

        /**
         * Returns the file only for signature names whose path from getMileFilePath is non-null
         * and exists on disk; nothing is decoded here.
         */
        fun findExistingFile(filename: String) : File? {
            if (isSignatureImage(filename)) {
                val signaturepath = app.paket.mile.tools.ControllerFile.instance.getMileFilePath(filename)
                if (signaturepath != null) {
                    val file = File(signaturepath)
                    if (file.exists()) {
                        return file
                    }
                }
            }

            return null
        }

        /**
         * Returns the cached icon, decoding it from resources on first use or after it was
         * recycled. context is read only when decoding, so null is accepted only while a live
         * cached copy exists; otherwise the !! throws NullPointerException.
         */
        fun loadLocationIcon(context: Context?) : Bitmap {
            if (locationBitmap != null) {
                if (locationBitmap!!.isRecycled) {
                    locationBitmap = BitmapFactory.decodeResource(context!!.getResources(), R.drawable.location);
                }
            } else {
                locationBitmap = BitmapFactory.decodeResource(context!!.getResources(), R.drawable.location);
            }

            return locationBitmap!!;
        }

        /**
         * Uses the same caching rule as loadLocationIcon, for the icon drawn beside the top
         * address line in drawStampWithAddress.
         */
        fun loadLocationAddressIcon(context: Context?) : Bitmap {
            if (locationAddressBitmap != null) {
                if (locationAddressBitmap!!.isRecycled) {
                    locationAddressBitmap = BitmapFactory.decodeResource(context!!.getResources(), R.drawable.location_address);
                }
            } else {
                locationAddressBitmap = BitmapFactory.decodeResource(context!!.getResources(), R.drawable.location_address);
            }

            return locationAddressBitmap!!;
        }

        /**
         * Uses the same caching rule as loadLocationIcon, for the icon drawn next to the name in
         * both stamp methods.
         */
        fun loadUserIcon(context: Context?) : Bitmap {
            if (userBitmap != null) {
                if (userBitmap!!.isRecycled) {
                    userBitmap = BitmapFactory.decodeResource(context!!.getResources(), R.drawable.user);
                }
            } else {
                userBitmap = BitmapFactory.decodeResource(context!!.getResources(), R.drawable.user);
            }

            return userBitmap!!;
        }

        /** Fits the bitmap in maxWidth x maxHeight as scaleToFit does, always as a new bitmap. */
        fun resizeBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            // When scaleToFit made a new bitmap, it has already recycled the input, so the input
            // must not be used afterwards. When it returned the input, a mutable ARGB_8888 copy is
            // made and the input stays valid.
            val fitted = scaleToFit(bitmap, maxWidth, maxHeight)
            return if (fitted === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, true) else fitted
        }

        /** A new bitmap with the contrast raised by half around mid-grey, as thermal paper shows it. */
        fun adjustContrast(bitmap: Bitmap): Bitmap {
            // Each colour channel becomes 1.5*c - 64, clamped to 0..255: 128 stays 128, 200
            // becomes 236 and 100 becomes 86. Alpha passes through, and the input bitmap is only
            // read.
            val contrast = 1.5f
            val shift = (1 - contrast) * 128
            val matrix = android.graphics.ColorMatrix(floatArrayOf(
                contrast, 0f, 0f, 0f, shift,
                0f, contrast, 0f, 0f, shift,
                0f, 0f, contrast, 0f, shift,
                0f, 0f, 0f, 1f, 0f))
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply { colorFilter = android.graphics.ColorMatrixColorFilter(matrix) }
            Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
            return result
        }
    }
}
