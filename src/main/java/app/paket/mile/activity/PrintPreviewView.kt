/*
 * Builds an on-screen preview of a print layout that arrives as JSON in the launching intent. It
 * stacks text, images, barcodes and rendered PDF pages in a ConstraintLayout, and in the upload
 * modes it saves a snapshot of that layout as an image on the task. onCreate passes the parsed
 * layout to addPrintLayout, which adds the title and logo and then feeds the body to
 * printBodyItems; printNextItem takes one item at a time, turns it into views and recurses, while
 * image and PDF items resume the chain from their completion callbacks. The item being handled is
 * written to ControllerDb under "DB_POJO_BODY_PRINT", and every view builder reads it back for
 * size, position and line behaviour, so that write must happen before its views are added.
 * Asynchronous pieces raise itemsQueued and later raise completedCount; once the body list has
 * ended and the two counts match, finishIfReady closes the progress dialog and either schedules
 * the snapshot or allows leaving the screen.
 */
package app.paket.mile.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.bluetooth.BluetoothService
import app.paket.mile.bluetoothprinter.DeviceListActivity
import app.paket.mile.bluetoothprinter.PrinterUtils
import app.paket.mile.customview.MyButton
import app.paket.mile.handler.ActionHandler
import app.paket.mile.helper.AwsS3Util
import app.action.CompletionListener
import app.action.ResultListener
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoBodyPrint
import app.paket.mile.pojo.PojoImage
import app.paket.mile.pojo.PojoPrintLayout
import app.paket.mile.service.DownloadService
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.ImageHelper
import app.sync.PrefsStore
import app.sync.SessionManager
import app.sync.TextFormatter
import app.paket.mile.widget.ZoomLayout
import imaging.bitmap.tools.resize.core.ImageResizer

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.io.File
import java.util.Arrays

import kotlin.math.roundToInt

/**
 * All preview views go into the ConstraintLayout found through ViewIds.linearParent and stack top
 * to bottom through previousView; the result code stays 0 (cancelled) until a continue button sets
 * RESULT_OK.
 */
class PrintPreviewView : AppCompatActivity() {
    lateinit var actionHandler: ActionHandler
    lateinit var actionMode: String
    lateinit var taskFlow: String
    lateinit var target: PojoAction
    /**
     * Last view added with newLine set; positionView hangs each following view below it when that
     * view has no absolute y. Views added without newLine leave it unchanged, so they share a row
     * anchored under the same earlier view.
     */
    private var previousView: View? = null
    /**
     * Set once by finishIfReady, so the end-of-preview work (closing the dialog, scheduling the
     * snapshot) runs a single time even when more completions arrive later.
     */
    private var previewDone = false
    /**
     * Number of pieces whose views finish asynchronously: each image item, each PDF item and each
     * rendered PDF page. finishIfReady waits until completedCount equals it, so every increment
     * here needs exactly one matching increment of completedCount on every path, failures
     * included.
     */
    private var itemsQueued = 0
    /**
     * Limits showWarning to one dialog at a time; the dialog's OK button clears it, so warnings
     * raised while one is open are dropped.
     */
    private var warningShown = false
    /**
     * Set when printBodyItems reports the end of the layout body; until then finishIfReady does
     * nothing even if the counters match, because later items may still queue work.
     */
    var listComplete = false
    private var mainActivity: MainActivity? = null
    /**
     * onBackPressed leaves the screen only once this is true; finishIfReady sets it in plain
     * preview modes, captureAndUpload sets it in the upload modes.
     */
    private var readyToExit = false
    private var completedCount = 0
    lateinit var progressDialog: ProgressDialog
    /**
     * Pixel size from the organization setting "printpreviewtextsize"; 0 means unset, and any
     * positive value overrides the size of every text view in addTextView.
     */
    private var printTextSize = 0f
    /**
     * When true, images are scaled to displayWidth with their aspect ratio kept, in place of the
     * item's size or the fallback size.
     */
    private var fitImageWidth = false
    private var gson = Gson()
    /**
     * When true, printFormattedText breaks overlong values at the last space inside the column and
     * trims the carried-over part; when false it cuts at exactly the column width.
     */
    private var wordWrap = true
    /**
     * Window width in pixels, read in onCreate before any image is added; the target width for
     * fit-width scaling.
     */
    private var displayWidth = 0
    /**
     * File key of the PDF currently being downloaded; downloadReceiver ignores status broadcasts
     * for any other file name.
     */
    private var pendingDownloadPath = ""
    /**
     * The remaining items and the listener are saved here when a PRINT_PDF item has to wait for a
     * download; downloadReceiver resumes printBodyItems with them once the download has succeeded
     * or failed.
     */
    var pendingPrints: List<PojoBodyPrint>? = null
    var pendingCallback: ResultListener? = null
    /**
     * Normally true; set to false just before the device list is opened from onActivityResult, so
     * the following onResume skips re-enabling the print button once and then restores this flag.
     */
    private var printEnabled = true
    /**
     * Set only when zoomPreview is not 1; captureAndUpload then crops white borders from the
     * snapshot.
     */
    private var zoomLayout: ZoomLayout? = null
    /**
     * Starting value of currentTextSize; titleTextSize is derived as lineSpacing + 5, giving 25.
     */
    val defaultTextSize = 12.74f
    val lineSpacing = 20f
    val titleTextSize = lineSpacing + 5
    /**
     * Fallback size used by addTextView when the stored item has no preview size above -1.
     * addPrintLayout may raise it to titleTextSize for the header and then sets it to lineSpacing
     * (20), which body text keeps unless an item carries its own preview size.
     */
    var currentTextSize = defaultTextSize

    /**
     * Gives the view a generated id before adding it, because positionView anchors later views to
     * previousView by id; only views flagged isNewLine become that anchor.
     */
    fun addViewToLayout(view: View, isNewLine: Boolean) {
        view.id = View.generateViewId()
        findViewById<ConstraintLayout>(ViewIds.linearParent).addView(view)
        if (isNewLine) {
            previousView = view
        }
    }

    /**
     * Reads the current item's size and position, adds a full-width vertical container for the
     * pages, and defers rendering with post, because renderPdfPages sizes each page from
     * container.width, which is known only after layout. The descriptor opened here is closed by
     * renderPdfPages when it is not null.
     */
    private fun renderPdf(file: File, callback: CompletionListener) {
        // When no item has been stored yet, a default PojoBodyPrint supplies the size and position
        // values.
        val obj = ControllerDb.readValue("DB_POJO_BODY_PRINT")
        val bodyPrint = if (obj != null) obj as PojoBodyPrint else PojoBodyPrint()
        val container = LinearLayout(this)
        val uri = Uri.fromFile(file)
        val fd = contentResolver.openFileDescriptor(uri, "r")
        container.orientation = LinearLayout.VERTICAL
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the container spans the parent width and
        // grows with its pages.
        val params = ConstraintLayout.LayoutParams(-1, -2)
        params.leftToLeft = R.id.linearParent
        params.rightToRight = R.id.linearParent
        container.layoutParams = params
        resizeView(container, bodyPrint.width, bodyPrint.height)
        positionView(container, bodyPrint.x, bodyPrint.y)
        addViewToLayout(container, bodyPrint.newLine)
        container.post { renderPdfPages(fd, this, container, callback) }
    }

    /**
     * Renders each page to a bitmap as wide as the container, keeping the page's aspect ratio: a
     * 595 x 842 page in a 1080-pixel container gives 1080 / 595 * 842 ≈ 1528.3, so a 1080 x 1528
     * bitmap. Each page counts as one queued item, completed when its ImageView's posted runnable
     * runs. The single increment after the loop balances the itemsQueued increment made for the
     * PDF item itself, so it also runs when fd is null and no page is drawn; the callback then
     * continues the print chain.
     */
    private fun renderPdfPages(fd: ParcelFileDescriptor?, controller: PrintPreviewView, container: LinearLayout, callback: CompletionListener) {
        if (fd != null) {
            val renderer = PdfRenderer(fd)
            val pageCount = renderer.pageCount
            for (i in 0 until pageCount) {
                controller.itemsQueued++
                val imageView = ImageView(controller)
                imageView.layoutParams = LinearLayout.LayoutParams(-1, -2)
                DebugLog.logDebug("PrintPreviewView", "createPDF", "pageSize: " + i)
                val page = renderer.openPage(i)
                val scaledWidth = container.width.toDouble()
                val scaledHeight = scaledWidth / page.width * page.height
                val bitmap = Bitmap.createBitmap(scaledWidth.roundToInt(), scaledHeight.roundToInt(), Bitmap.Config.ARGB_8888)
                // Mode 1 is PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY, and the null clip and
                // transform draw the whole page scaled into the whole bitmap.
                page.render(bitmap, null, null, 1)
                imageView.setImageBitmap(bitmap)
                container.addView(imageView)
                // Posting delays the count until the running message has finished, so every page
                // of this document is queued before any of them completes, and finishIfReady can't
                // see matching counts halfway through the document.
                imageView.post {
                    controller.completedCount++
                    controller.finishIfReady()
                }
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close()
            }
            renderer.close()
            fd.close()
        }
        controller.completedCount++
        callback.onComplete()
    }

    /**
     * Draws a view into a new ARGB bitmap of its current size. The view is re-measured at exactly
     * its measured width and height and laid out where it already is, and the canvas is shifted by
     * the scroll offset so the content at the current scroll position lands at the bitmap's
     * origin. Bitmap.createBitmap rejects a zero width or height, which is why captureAndUpload
     * checks the size first.
     */
    fun captureViewBitmap(view: View): Bitmap {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.measuredHeight, View.MeasureSpec.EXACTLY)
        )
        view.layout(view.left, view.top, view.measuredWidth + view.left, view.measuredHeight + view.top)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate((-view.scrollX).toFloat(), (-view.scrollY).toFloat())
        view.draw(canvas)
        return bitmap
    }

    /**
     * Draws a CODE_39 barcode for the value and adds it as an image, followed by the value as
     * text. The encoder is asked for a matrix one row high with the display width as width hint;
     * each dark or light module of that row becomes a 155-pixel vertical stripe, written one pixel
     * column at a time. The work is synchronous, so it neither queues nor completes any counted
     * item.
     */
    fun printBarcode(barcodeValue: String) {
        val writer = MultiFormatWriter()
        val encodedValue = Uri.encode(barcodeValue)
        val display = windowManager.defaultDisplay
        val mapSize = Point()
        display.getSize(mapSize)
        // The barcode encodes the percent-encoded form of the value, while the text line added
        // below shows the value as given.
        val bitMatrix = writer.encode(encodedValue, BarcodeFormat.CODE_39, mapSize.x, 1)
        val barcodeHeight = 155
        val width = bitMatrix.width
        val barcodeBitmap = Bitmap.createBitmap(width, barcodeHeight, Bitmap.Config.ARGB_8888)
        var x = 0
        while (x < width) {
            val pixels = IntArray(barcodeHeight)
            // Only row 0 of the matrix is read, since it was requested one row high.
            Arrays.fill(pixels, if (bitMatrix.get(x, 0)) Color.BLACK else Color.WHITE)
            barcodeBitmap.setPixels(pixels, 0, 1, x, 0, 1, barcodeHeight)
            x++
        }
        // onFinish runs at the end of printBitmap, after the view already shows the
        // contrast-adjusted bitmap built from this one, and that is when this source bitmap is
        // recycled.
        printBitmap(barcodeBitmap, 1, object : FinishCallback {
            override fun onFinish() {
                barcodeBitmap.recycle()
            }
        })
        addTextView(barcodeValue, 0, false, false, object : FinishCallback {
            override fun onFinish() {
            }
        })
    }

    /**
     * Adds one image view and either loads it from a URL or path string or shows a given Bitmap,
     * counting it as a queued item until it is in place. pos 0 anchors the view to the parent's
     * left edge and pos 1 centres it between both edges; the stored item's width, height, x, y and
     * newLine then size and place it. The callback continues the caller's chain; it runs before
     * completedCount is raised, and the finishIfReady call after the increment covers the case
     * where that chain has already ended the body list.
     */
    fun addImageItem(source: Any, pos: Int, fallbackSize: Int, fitWidth: Boolean = false, callback: CompletionListener) {
        val obj = ControllerDb.readValue("DB_POJO_BODY_PRINT")
        val c = if (obj != null) obj as PojoBodyPrint else PojoBodyPrint()
        val view = ImageView(this)
        if (pos == 0) {
            val params = ConstraintLayout.LayoutParams(-1, -2)
            params.leftToLeft = R.id.linearParent
            view.layoutParams = params
        } else if (pos == 1) {
            val params = ConstraintLayout.LayoutParams(-1, -2)
            params.leftToLeft = R.id.linearParent
            params.rightToRight = R.id.linearParent
            view.layoutParams = params
        }
        if (fitWidth) {
            view.scaleType = ImageView.ScaleType.FIT_XY
        }
        resizeView(view, c.width, c.height)
        positionView(view, c.x, c.y)
        addViewToLayout(view, c.newLine)
        itemsQueued++

        if (source is String) {
            // With fit-width off, the loader gets fallbackSize for both dimensions; with it on, 0
            // x 0 is passed and the bitmap is scaled to displayWidth after loading.
            val shouldScale = !fitImageWidth
            val width = if (shouldScale) fallbackSize else 0
            val height = if (shouldScale) fallbackSize else 0
            val b = view
            AppTools.loadImageInto(source, b, width, height, object : AppTools.ImageCallback {
                override fun onSuccess() {
                    // With fit-width on, an 800 x 600 download is scaled to displayWidth with the
                    // height from ImageHelper.proportionalHeight. With it off, an item width of
                    // 400 and height 0 scales each side on its own, giving 400 x 600 without
                    // keeping the ratio.
                    if (fitImageWidth) {
                        val bmp = (b.drawable as BitmapDrawable).bitmap
                        val scaledHeight = ImageHelper.proportionalHeight(bmp.width, bmp.height, displayWidth)
                        val scaledBitmap = Bitmap.createScaledBitmap(bmp, displayWidth, scaledHeight, true)
                        b.setImageBitmap(scaledBitmap)
                    } else if (c.width > 0 || c.height > 0) {
                        val bmp = (b.drawable as BitmapDrawable).bitmap
                        val scaledBitmap = Bitmap.createScaledBitmap(
                            bmp,
                            if (c.width > 0) c.width else bmp.width,
                            if (c.height > 0) c.height else bmp.height,
                            true
                        )
                        b.setImageBitmap(scaledBitmap)
                    }
                    callback.onComplete()
                    completedCount++
                    finishIfReady()
                }

                override fun onError() {
                    // When the load fails, a stored copy is tried instead: the URL is mapped to an
                    // image name, the name to a file, and Picasso loads that file offline only,
                    // showing ic_clear if it can't. When no name or no file is found, the view is
                    // blanked and a warning shown. Every branch raises completedCount once and
                    // then reaches callback.onComplete below.
                    val imageId = ControllerDb.readImageNameByUrl(source)
                    if (imageId.isNotEmpty()) {
                        val imageFile = ControllerFile.findFile(imageId)
                        if (imageFile != null) {
                            try {
                                val req = Picasso.get().load(imageFile)
                                req.error(R.drawable.ic_clear)
                                req.networkPolicy(NetworkPolicy.OFFLINE)
                                req.placeholder(R.drawable.progress_animation)
                                req.into(b, object : Callback {
                                    override fun onSuccess() {
                                        // A Picasso request loads asynchronously, so the drawable
                                        // is read once the load has finished.
                                        if (fitImageWidth) {
                                            val bmp = (b.drawable as BitmapDrawable).bitmap
                                            val scaledHeight = ImageHelper.proportionalHeight(bmp.width, bmp.height, displayWidth)
                                            val scaledBitmap = Bitmap.createScaledBitmap(bmp, displayWidth, scaledHeight, true)
                                            b.setImageBitmap(scaledBitmap)
                                        }
                                    }

                                    override fun onError(e: Exception?) {
                                    }
                                })
                                // The item counts as complete as soon as the Picasso request has
                                // started, not when the local file has finished loading.
                                completedCount++
                                finishIfReady()
                            } catch (e: Exception) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                                showWarning()
                                completedCount++
                                finishIfReady()
                            }
                        } else {
                            b.setImageResource(android.R.color.transparent)
                            showWarning()
                            completedCount++
                            finishIfReady()
                        }
                    } else {
                        b.setImageResource(android.R.color.transparent)
                        showWarning()
                        completedCount++
                        finishIfReady()
                    }
                    // Runs after every error branch, so the chain continues whether or not a
                    // fallback image was found.
                    callback.onComplete()
                }
            })
        } else if (source is Bitmap) {
            // A Bitmap source is converted synchronously. It is scaled to displayWidth when
            // fit-width is on; when the item has no width and no height it is scaled to
            // fallbackSize wide and passed to ImageHelper.resizeBitmap with fallbackSize for both
            // sides; otherwise it is scaled to the item's sizes, with a missing dimension taken
            // from the source. The result is then turned to grayscale and contrast-adjusted, and
            // each intermediate bitmap is recycled once the next exists.
            val processed = if (fitImageWidth) {
                val scaledHeight = ImageHelper.proportionalHeight(source.width, source.height, displayWidth)
                Bitmap.createScaledBitmap(source, displayWidth, scaledHeight, true)
            } else if (c.width <= 0 && c.height <= 0) {
                val thumbnails = ImageResizer.scaleToWidth(source, fallbackSize)
                val resized = ImageHelper.resizeBitmap(thumbnails, fallbackSize, fallbackSize)
                thumbnails.recycle()
                resized
            } else {
                Bitmap.createScaledBitmap(
                    source,
                    if (c.width > 0) c.width else source.width,
                    if (c.height > 0) c.height else source.height,
                    true
                )
            }
            val gray = ImageResizer.toGrayscale(processed)
            processed.recycle()
            val finalBitmap = ImageHelper.adjustContrast(gray)
            gray.recycle()
            view.setImageBitmap(finalBitmap)
            callback.onComplete()
            completedCount++
            finishIfReady()
        }
    }

    /**
     * Prints one field of a row map as a column cell. The value under key property is resolved,
     * right-justified to fieldLength characters by the "%1$<n>s" format, and placed at xPosition
     * with width maxWidth, where 0 keeps match-parent. Only lastField sets newLine, so the cells
     * of one row share a line and the last one moves the next row down. Example: "15" with
     * fieldLength 7 prints as five spaces followed by "15"; a longer value continues on extra
     * lines in printFormattedText.
     */
    fun addMappedField(
        data: Map<String, Any?>,
        property: String,
        fieldLength: Int,
        xPosition: Int,
        lastField: Boolean,
        maxWidth: Int = 0,
        alignment: String = "left"
    ) {
        val template = arrayListOf("\$" + property)
        val format = "%1\$" + fieldLength + "s"
        val print = PojoBodyPrint()
        print.textXPosition = xPosition
        print.newLine = lastField
        print.width = maxWidth
        // Replaces the stored item with a fresh one holding only these settings, so addTextView
        // lays out the cell from them and not from the body item being printed.
        ControllerDb.writeValue(print, "DB_POJO_BODY_PRINT")
        val resolved = resolveTemplateValues(template, data)
        printFormattedText(
            format,
            resolved.toTypedArray(),
            alignment,
            false
        )
    }

    /**
     * Loads a logo or other image and reports through listener once it is placed. A missing path,
     * or one that resolves to "" or to "null" (which is what a null value gives through toString),
     * goes straight to the listener. A stored file found through the URL's image name is decoded
     * and shown as a Bitmap, which is recycled after placement; otherwise the path string goes to
     * addImageItem to be loaded. Every branch places the image centred (pos 1) with a 400-pixel
     * fallback size.
     */
    fun loadImageForPrint(imagePath: String?, listener: ResultListener) {
        var path = imagePath
        if (path == null || path.isEmpty()) {
            listener.onResult()
            return
        }
        if (path.startsWith("$")) {
            val resolved = actionHandler.resolveTemplateValue(path)
            path = resolved.toString()
        }
        if (path.isEmpty() || path == "null") {
            listener.onResult()
            return
        }
        val imageName = ControllerDb.readImageNameByUrl(path)
        if (imageName.isNotEmpty()) {
            val localPath = ControllerFile.getFilePath(imageName)
            if (localPath != null && localPath.isNotEmpty()) {
                val bitmap = ImageHelper.decodeSampledFile(localPath, 1)
                if (bitmap != null) {
                    addImageItem(bitmap, 1, 400, callback = object : CompletionListener {
                        override fun onComplete() {
                            bitmap.recycle()
                            listener.onResult()
                        }
                    })
                } else {
                    addImageItem(path, 1, 400, callback = object : CompletionListener {
                        override fun onComplete() {
                            listener.onResult()
                        }
                    })
                }
            } else {
                addImageItem(path, 1, 400, callback = object : CompletionListener {
                    override fun onComplete() {
                        listener.onResult()
                    }
                })
            }
        } else {
            addImageItem(path, 1, 400, callback = object : CompletionListener {
                override fun onComplete() {
                    listener.onResult()
                }
            })
        }
    }

    /**
     * Adds a bitmap synchronously as a stretched (FIT_XY), grayscale, contrast-adjusted image
     * placed from the stored item, then calls printCallback. It is not counted in itemsQueued,
     * because nothing is left pending when it returns.
     */
    fun printBitmap(localBitmap: Bitmap, pos: Int, printCallback: FinishCallback) {
        val view = ImageView(this)
        val scaled = ImageResizer.scaleToWidth(localBitmap, localBitmap.width)
        val gray = ImageResizer.toGrayscale(scaled)
        // The scaled copy is recycled only when scaleToWidth returned a new object, so the
        // caller's own bitmap is never recycled here.
        if (scaled !== localBitmap) {
            scaled.recycle()
        }
        val adjusted = ImageHelper.adjustContrast(gray)
        gray.recycle()
        view.setImageBitmap(adjusted)
        view.scaleType = ImageView.ScaleType.FIT_XY
        if (pos == 0) {
            val params = ConstraintLayout.LayoutParams(-1, -2)
            params.leftToLeft = R.id.linearParent
            view.layoutParams = params
        } else if (pos == 1) {
            val params = ConstraintLayout.LayoutParams(-1, -2)
            params.leftToLeft = R.id.linearParent
            params.rightToRight = R.id.linearParent
            view.layoutParams = params
        }
        val obj = ControllerDb.readValue("DB_POJO_BODY_PRINT")
        val print = if (obj != null) obj as PojoBodyPrint else PojoBodyPrint()
        resizeView(view, print.width, print.height)
        positionView(view, print.x, print.y)
        addViewToLayout(view, print.newLine)
        DebugLog.logDebug("PrintPreviewView", "createImageViewFitXY", "height: " + view.layoutParams.height)
        printCallback.onFinish()
    }

    /**
     * Stores the window width in pixels for fit-width scaling; it must run before images are
     * added, which onCreate does before addPrintLayout.
     */
    fun readDisplayWidth() {
        val display = windowManager.defaultDisplay
        displayWidth = display.width
    }

    /**
     * Reads the organization setting as an integer; a missing key, a non-number or a value of 0 or
     * less leaves printTextSize at 0, meaning no override. Example: "14" gives 14 pixels for every
     * text view.
     */
    fun loadTextSizePref() {
        val controllerDb = ControllerDb
        if (controllerDb.containsItemOrganization("printpreviewtextsize")) {
            val textSizeStr = controllerDb.readItemOrganization("printpreviewtextsize")
            val textSize = textSizeStr.toString().toIntOrNull() ?: 0
            if (textSize > 0) {
                printTextSize = textSize.toFloat()
            }
        }
    }

    /**
     * Only the text "true", in any letter case, turns fit-width on; any other stored value turns
     * it off, and a missing key keeps the default false.
     */
    fun loadFitWidthPref() {
        val controllerDb = ControllerDb
        if (controllerDb.containsItemOrganization("printpreviewimagewidthfitdisplay")) {
            val fitMode = controllerDb.readItemOrganization("printpreviewimagewidthfitdisplay")
            fitImageWidth = fitMode.toString().toBoolean()
        }
    }

    /**
     * Same rule as loadFitWidthPref: once the key exists, only "true", in any case, keeps wrapping
     * on; without the key the default true stays.
     */
    fun loadWordWrapPref() {
        val controllerDb = ControllerDb
        if (controllerDb.containsItemOrganization("printpreviewwordwrap")) {
            val wordWrapVal = controllerDb.readItemOrganization("printpreviewwordwrap")
            wordWrap = wordWrapVal.toString().toBoolean()
        }
    }

    /**
     * Resolves each entry that starts with "$": against item when a row map is given, otherwise
     * through TextFormatter with mainActivity and "defaultHandlerV2", which needs mainActivity
     * from onCreate. Every result is trimmed, and a blank one becomes "-", so a column never
     * disappears. Example: [" pcs ", "   "] gives ["pcs", "-"].
     */
    fun resolveTemplateValues(templates: List<String>, item: Map<String, Any?>? = null): List<String> {
        val processed = ArrayList<String>()
        for (template in templates) {
            var value = template
            if (value.startsWith("$")) {
                if (item == null) {
                    value = TextFormatter.processStringWithBridge(value, mainActivity!!, "defaultHandlerV2")
                } else {
                    value = TextFormatter.processSimpleKeys(value, item)
                }
            }
            processed.add(if (value.trim().isBlank()) "-" else value.trim())
        }
        return processed
    }

    /**
     * Handles the results of the device-list and Bluetooth-enable screens; the stored
     * "DB_POJO_ACTION_PRINT" key is deleted on every result, whatever the request. A chosen
     * device's address is saved to prefs even when invalid, and only a valid one starts
     * printConnectionCoroutine on an IO coroutine with its own Job and a progress dialog. After
     * Bluetooth is switched on, the device list opens again when isZebraPrinter() is true and the
     * connection is missing or closed, or otherwise when the Bluetooth service is not in the
     * connected state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ControllerDb.deleteKeyIfPresent("DB_POJO_ACTION_PRINT")
        if (requestCode == PrinterUtils.requestConnectDevice) {
            if (resultCode == Activity.RESULT_OK) {
                val bundle = data?.extras
                val address = bundle!!.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS) ?: ""
                PrefsStore.putString("SHARED_CONNECTED_BLUETOOTH", address)
                if (PrinterUtils.isValidAddress(address)) {
                    val message = getString(R.string.connecting_to_device)
                    val progress = DialogHelper.showProgressDialog(this, "Info", message)
                    val job = Job()
                    CoroutineScope(Dispatchers.IO.plus(job)).launch {
                        printConnectionCoroutine(address, this@PrintPreviewView, job, progress)
                    }
                }
            }
        } else if (requestCode == PrinterUtils.requestEnableBt && resultCode == Activity.RESULT_OK && PrinterUtils.ensureBluetoothService(this)) {
            if (PrinterUtils.isZebraPrinter()) {
                if (PrinterUtils.connection == null) {
                    printEnabled = false
                    PrinterUtils.startDeviceListActivity(this, target)
                    return
                }
                val conn = PrinterUtils.connection!!
                if (!conn.isOpen) {
                    printEnabled = false
                    PrinterUtils.startDeviceListActivity(this, target)
                    return
                }
            }
            if (!PrinterUtils.isZebraPrinter()) {
                val service = PrinterUtils.bluetoothService!!
                if (service.state != BluetoothService.stateConnected) {
                    printEnabled = false
                    PrinterUtils.startDeviceListActivity(this, target)
                }
            }
        }
    }

    /**
     * Back is ignored, with a please-wait toast, until readyToExit, so the screen can't be left
     * while items are loading or the snapshot is being saved.
     */
    override fun onBackPressed() {
        if (readyToExit) {
            super.onBackPressed()
        } else {
            val msg = getString(R.string.label_please_wait)
            AppTools.showToast(this, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Sets up the screen and starts building the preview. The loading dialog is shown first and
     * closed after 5 seconds at the latest, or earlier by finishIfReady. The organization settings
     * and the display width are read before addPrintLayout, because the text and image builders
     * use them from the first view on. The result is set to 0 (cancelled) at the end, so leaving
     * without the continue button reports cancellation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_preview_view_zoom)
        progressDialog = ProgressDialog.show(this, "", getString(R.string.load_the_page), true)
        dismissDialogDelayed(5000L, progressDialog)
        val printLayoutJson = intent.getStringExtra("POJO_PRINT_LAYOUT")
        val printLayout = gson.fromJson(printLayoutJson, PojoPrintLayout::class.java)
        val printView: View
        // A zoom factor other than exactly 1 selects the zoomable layout file and later wraps the
        // content in a ZoomLayout zoomed at the top-left corner; a factor of 1 adds the content
        // straight to the preview container.
        if (printLayout.zoomPreview != 1f) {
            val inflater = getSystemService("layout_inflater") as LayoutInflater
            printView = inflater.inflate(R.layout.activity_print_preview_view_layout_zoom, null, false)
        } else {
            val inflater = getSystemService("layout_inflater") as LayoutInflater
            printView = inflater.inflate(R.layout.activity_print_preview_view_layout, null, false)
        }
        printView.layoutParams = LinearLayout.LayoutParams(-1, -1)
        loadTextSizePref()
        loadWordWrapPref()
        readDisplayWidth()
        loadFitWidthPref()
        actionMode = intent.getStringExtra("EXTRA_ACTION_MODE") ?: ""
        // Launchers must pass EXTRA_TARGET_CALLBACK; the non-null assertion throws when it is
        // absent.
        target = intent.getParcelableExtra<PojoAction>("EXTRA_TARGET_CALLBACK")!!
        if (intent.hasExtra("EXTRA_TASK_FLOW")) {
            taskFlow = intent.getStringExtra("EXTRA_TASK_FLOW") ?: ""
        }
        // A MainActivity instance is used as the host for ActionHandler and for template
        // resolution in resolveTemplateValues.
        mainActivity = MainActivity()
        // Takes the first task of the logged-in session whose flow equals taskFlow; when none
        // matches, null is passed.
        mainActivity!!.setTask(SessionManager.login?.task?.firstOrNull { it.flow == taskFlow })
        if (intent.hasExtra("EXTRA_ARRAY_INDEX")) {
            mainActivity!!.setArrayIndex(intent.getStringExtra("EXTRA_ARRAY_INDEX") ?: "")
        }
        actionHandler = ActionHandler(this, mainActivity!!)
        mainActivity!!.actionHandler = actionHandler
        if (printLayout.zoomPreview == 1f) {
            findViewById<LinearLayout>(ViewIds.previewContainer).addView(printView)
        } else {
            zoomLayout = ZoomLayout(this)
            zoomLayout!!.addView(printView)
            zoomLayout!!.zoomTo(printLayout.zoomPreview, 0f, 0f)
            findViewById<LinearLayout>(ViewIds.previewContainer).addView(zoomLayout)
        }
        // Views are added in order from here: the header first, then each body item, with the end
        // reported through finishIfReady.
        addPrintLayout(printLayout)
        // In "preview" mode the continue button returns RESULT_OK with the launching intent; the
        // upload modes go through captureAndUpload instead.
        if (actionMode == "preview") {
            val continueBtn = findViewById<MyButton>(ViewIds.buttonContinue)
            continueBtn.text = "CONTINUE"
            continueBtn.setOnClickListener {
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            continueBtn.visibility = View.VISIBLE
        }
        setResult(0, intent)
    }

    /**
     * The receiver is registered only when a PDF download starts, and the receiver unregisters
     * itself when the download ends, so this call can run while it is not registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissProgress()
        AppTools.unregisterReceiverSafely(this, downloadReceiver)
    }

    /**
     * Re-enables the print button on every resume unless the previous step asked to skip once; in
     * that case only the flag is restored.
     */
    override fun onResume() {
        super.onResume()
        if (printEnabled) {
            findViewById<MyButton>(ViewIds.buttonPrint).isEnabled = true
        } else {
            printEnabled = true
        }
    }

    /**
     * Follows the download started by a PRINT_PDF item. Broadcasts for other file names are
     * ignored, and the "downloading" status only shows a toast. On success the receiver is handed
     * to AppTools for unregistering and the file is unlocked and rendered; a bad password, a
     * non-PDF file, an Android version below 21 or a failed download shows a message instead.
     * Every outcome that draws nothing raises completedCount to match the PDF's itemsQueued
     * increment and feeds paper, and every final outcome continues the saved chain with
     * pendingPrints and pendingCallback.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without a context or an intent, only a toast is shown from the application context,
            // and the chain stays paused.
            if (context == null || intent == null) {
                val appCtx = PaketDriverV2App.instance.applicationContext
                AppTools.showToast(appCtx, appCtx.getString(R.string.info_unexpected_download_status), Toast.LENGTH_LONG)
                return
            }
            val path = intent.getStringExtra(AppGlobals.fileNameKey) ?: ""
            val status = intent.getStringExtra(AppGlobals.statusKey)
            if (path != pendingDownloadPath) return
            if (status == AppGlobals.downloadingStatus) {
                val downloadingMsg = context.getString(R.string.info_downloading)
                AppTools.showToast(context, downloadingMsg, Toast.LENGTH_LONG)
            } else if (status == AppGlobals.downloadedStatus) {
                AppTools.unregisterReceiverSafely(context, this)
                val file = ControllerFile.getDownloadedFile(path)
                // The result decides the branch: null gets the bad-password message, a File is
                // rendered, and any other value gets the not-a-PDF message.
                val unlockedFile = PrinterUtils.unlockPdf(file)
                if (unlockedFile == null) {
                    completedCount++
                    val warning = getString(R.string.info_bad_password_pdf)
                    showWarning(warning)
                    PrinterUtils.feedPaper()
                    printBodyItems(pendingPrints, pendingCallback!!)
                } else if (Build.VERSION.SDK_INT >= 21) {
                    if (unlockedFile is File) {
                        renderPdf(unlockedFile, object : CompletionListener {
                            override fun onComplete() {
                                printBodyItems(pendingPrints, pendingCallback!!)
                            }
                        })
                    } else {
                        completedCount++
                        val notPdf = getString(R.string.info_not_a_pdf_file)
                        showWarning(notPdf)
                        PrinterUtils.feedPaper()
                        printBodyItems(pendingPrints, pendingCallback!!)
                    }
                } else {
                    completedCount++
                    val unsupported = getString(R.string.info_cant_display_pdf_min_lollipop)
                    showWarning(unsupported)
                    PrinterUtils.feedPaper()
                    printBodyItems(pendingPrints, pendingCallback!!)
                }
            } else {
                // Any other status counts as failure; when a message extra is present, it is
                // appended to the toast after a blank line.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                val extra = if (intent.hasExtra(AppGlobals.messageKey)) {
                    "\n\n" + intent.getStringExtra(AppGlobals.messageKey)
                } else {
                    ""
                }
                val failDownloadMsg = context.getString(R.string.info_failed_download)
                AppTools.showToast(context, failDownloadMsg + extra, Toast.LENGTH_LONG)
                completedCount++
                PrinterUtils.feedPaper()
                printBodyItems(pendingPrints, pendingCallback!!)
            }
        }
    }

    /**
     * Adds one line of text as a TextView placed from the stored item. An empty string adds
     * nothing and only runs the callback; a string that trims to "null" still adds an empty view,
     * so the line keeps its place. The size is the item's textPreviewSize when above -1, else
     * currentTextSize, in pixels when isZebraPrinter() is true and in scaled units otherwise; a
     * positive printTextSize overrides both in pixels. gravity 0, 1 and 2 map to inherited,
     * centred and end alignment.
     */
    fun addTextView(string: String, gravity: Int = 0, isHeader: Boolean = false, underline: Boolean = false, callback: FinishCallback?) {
        val obj = ControllerDb.readValue("DB_POJO_BODY_PRINT")
        val print = if (obj != null) obj as PojoBodyPrint else PojoBodyPrint()
        if (string.isEmpty()) {
            callback?.onFinish()
            return
        }
        val view = TextView(this)
        val textSize = if (print.textPreviewSize > -1f) print.textPreviewSize else currentTextSize
        if (PrinterUtils.isZebraPrinter()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        } else {
            view.textSize = textSize
        }
        if (string.trim() != "null") {
            view.text = string
        }
        if (Build.VERSION.SDK_INT >= 17) {
            when (gravity) {
                0 -> view.textAlignment = View.TEXT_ALIGNMENT_INHERIT
                1 -> view.textAlignment = View.TEXT_ALIGNMENT_CENTER
                2 -> view.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            }
        }
        // When isZebraPrinter() is true, every line uses the condensed bold font, so isHeader only
        // chooses between the bold and normal monospace fonts in the other case.
        if (PrinterUtils.isZebraPrinter()) {
            view.typeface = ResourcesCompat.getFont(this, R.font.attriumvirate_condensedbold)
        } else if (isHeader) {
            view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        } else {
            view.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL)
        }
        if (printTextSize > 0f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, printTextSize)
        }
        // Assigning paintFlags replaces any existing flags with the underline flag alone.
        if (underline) {
            view.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        }
        val params = ConstraintLayout.LayoutParams(-1, -2)
        params.leftToLeft = R.id.linearParent
        view.layoutParams = params
        resizeView(view, print.width, print.height)
        positionView(view, print.textXPosition, print.textYPosition, print.lineHeight)
        addViewToLayout(view, print.newLine)
        // Once the first line of a stored item is placed, its textYPosition is reset to -1 and
        // written back, so later lines of the same item, such as wrapped continuation lines, stack
        // under previousView instead of landing on the same absolute y.
        if (obj != null) {
            print.textYPosition = -1
            ControllerDb.writeValue(print, "DB_POJO_BODY_PRINT")
        }
        callback?.onFinish()
    }

    /**
     * Applies x and y to a view whose layoutParams must already be ConstraintLayout.LayoutParams,
     * since they are cast here. An x above -1 drops the right constraint and sets a left margin of
     * x; an x below -1 sets a right margin of -x (-30 gives 30 pixels from the right edge);
     * exactly -1 keeps the caller's constraints. A y of -1 or less places the view below
     * previousView, plus lineHeight when positive; a y above -1, or no previous view yet, ties it
     * to the parent top, with y as top margin when above -1.
     */
    fun positionView(view: View, xPosition: Int, yPosition: Int, lineHeight: Int = 0) {
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        if (xPosition > -1) {
            // -1 is ConstraintLayout's UNSET value; it detaches the right edge, so the left margin
            // alone fixes x.
            layoutParams.rightToRight = -1
            layoutParams.leftMargin = xPosition
        } else if (xPosition < -1) {
            layoutParams.rightMargin = xPosition * -1
        }
        if (previousView != null && yPosition <= -1) {
            layoutParams.topToBottom = previousView!!.id
            if (lineHeight > 0) {
                layoutParams.topMargin = lineHeight
            }
        } else {
            layoutParams.topToTop = R.id.linearParent
            if (yPosition > -1) {
                layoutParams.topMargin = yPosition
            }
        }
        view.layoutParams = layoutParams
        view.requestLayout()
    }

    /**
     * Only positive sizes are applied; 0 or a negative value keeps the width or height already in
     * the params, such as match-parent or wrap-content.
     */
    fun resizeView(view: View, width: Int, height: Int) {
        if (width > 0) {
            val layoutParams = view.layoutParams
            layoutParams.width = width
            view.layoutParams = layoutParams
        }
        if (height > 0) {
            val layoutParams2 = view.layoutParams
            layoutParams2.height = height
            view.layoutParams = layoutParams2
        }
    }

    /**
     * progressDialog is assigned first thing in onCreate, so this must not run before onCreate.
     */
    fun dismissProgress() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Closes the dialog after delay milliseconds if it is still open, so a slow load can't keep it
     * on screen indefinitely; the Handler posts to the looper of the calling thread, here the main
     * thread.
     */
    fun dismissDialogDelayed(delay: Long, d: Dialog) {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (d.isShowing) {
                    d.dismiss()
                }
            }
        }, delay)
    }

    /**
     * Runs after every completion and once more when the body list ends; it acts only when the
     * list is complete, it has not acted before, and every queued item has completed. The upload
     * modes wait 2 seconds and then capture on the next layout pass; other modes only allow
     * leaving. Example: one image and a two-page PDF queue 1 + 1 + 2 = 4 items, and the method
     * acts on the call where completedCount reaches 4 after listComplete is set.
     */
    fun finishIfReady() {
        if (listComplete && !previewDone && itemsQueued == completedCount) {
            previewDone = true
            dismissProgress()
            if (actionMode == "upload" || actionMode == "print_and_preview") {
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        scheduleCapture()
                    }
                }, 2000L)
            } else {
                readyToExit = true
            }
        }
    }

    /**
     * Takes the first item off the list, stores it as the current settings for all view builders,
     * records it in a Crashlytics key, and turns it into views according to printAction. Most
     * actions are synchronous and fall through to the recursive printBodyItems call at the end;
     * PRINT_IMAGE and PRINT_PDF return early and continue from their callbacks. SET_UNDERLINE,
     * PRINTA and unknown actions draw nothing here. The list must not be empty, since prints[0] is
     * read unguarded; printBodyItems checks this before calling.
     */
    fun printNextItem(prints: MutableList<PojoBodyPrint>, listener: ResultListener) {
        val item = prints[0]
        prints.removeAt(0)
        ControllerDb.writeValue(item, "DB_POJO_BODY_PRINT")
        val printState = gson.toJson(item)
        AppTools.setCrashlyticsKey("PojoBodyPrintPreview", printState)
        when (item.printAction) {
            "SET_UNDERLINE" -> {}
            "PRINTA" -> {}
            "ADD_DATA" -> {
                // With listData, the resolved value must be a MutableList of row maps. It is
                // filtered when filterBy is set and grouped when groupBy is set, keeping only the
                // group values, and each row prints stringValue resolved against it. A resolved
                // value that is not a list prints nothing. Without listData, stringValue is
                // printed once with global resolution.
                val listData = item.listData
                if (listData != null && listData.isNotEmpty()) {
                    val resolved = actionHandler.resolveTemplateValue(listData)
                    if (resolved != null && resolved is MutableList<*>) {
                        val filterBy = item.filterBy
                        val list = if (filterBy != null) {
                            AppTools.filterList(filterBy, resolved as List<Map<String, Any?>>, actionHandler)
                        } else {
                            resolved as List<Map<String, Any?>>
                        }
                        val groupBy = item.groupBy
                        val result: List<Map<String, Any?>> = if (groupBy != null) {
                            val groups = AppTools.groupItems(list, groupBy.key, groupBy.operation, groupBy.fieldToOperate)
                            ArrayList(groups.values)
                        } else {
                            list
                        }
                        val stringValue = item.stringValue
                        for (row in result) {
                            if (stringValue != null && stringValue.size > 0) {
                                val values = resolveTemplateValues(stringValue, row)
                                printFormattedText(item.stringFormat, values.toTypedArray(), item.alignment, item.isTrim)
                            }
                        }
                    }
                } else {
                    val stringValue = item.stringValue
                    if (stringValue != null && stringValue.size > 0) {
                        val values = resolveTemplateValues(stringValue)
                        printFormattedText(item.stringFormat, values.toTypedArray(), item.alignment, item.isTrim)
                    }
                }
            }
            "ADD_NEW_LINE" -> {
                addTextView(" ", callback = object : FinishCallback {
                    override fun onFinish() {
                    }
                })
            }
            "HMS_PRODUCT_LIST" -> {
                // A row without a "prod" key prints as seven cells keyed "0" to "6", at fixed x
                // offsets from 90 to 430 with widths from 3 to 14 characters, and the last cell
                // ends the line. A row with "prod" prints that value alone, left-justified in 72
                // characters under fresh default settings. Without listData, the list comes from
                // "$task/UserVar/productList"; entries that are not maps only show a toast.
                val listValue = if (item.listData.isNotEmpty()) item.listData else "\$task/UserVar/productList"
                val listItems = actionHandler.resolveListValue(listValue)
                val products = if (listItems is MutableList<*>) listItems as MutableList<MutableMap<String, Any?>> else ArrayList()
                for (product in products) {
                    if (product is MutableMap<*, *>) {
                        if (!product.containsKey("prod")) {
                            addMappedField(product, "0", 3, 90, false)
                            addMappedField(product, "1", 5, 120, false)
                            addMappedField(product, "2", 7, 162, false)
                            addMappedField(product, "3", 5, 223, false)
                            addMappedField(product, "4", 8, 265, false)
                            addMappedField(product, "5", 11, 326, false)
                            addMappedField(product, "6", 14, 430, true)
                        } else {
                            val nameTemplate = arrayListOf("\$prod")
                            val param = PojoBodyPrint()
                            ControllerDb.writeValue(param, "DB_POJO_BODY_PRINT")
                            val fields = resolveTemplateValues(nameTemplate, product)
                            printFormattedText("%1\$-72s", fields.toTypedArray(), item.alignment, item.isTrim)
                        }
                    } else {
                        AppTools.showToast(this, "Product list format does not match")
                    }
                }
            }
            "HMS_PRODUCT_LIST_CREDIT_NOTE" -> {
                val listValue = if (item.listData.isNotEmpty()) item.listData else "\$task/UserVar/productList"
                val listItems = actionHandler.resolveListValue(listValue)
                val products = if (listItems is MutableList<*>) listItems as MutableList<MutableMap<String, Any?>> else ArrayList()
                for (product in products) {
                    if (product is MutableMap<*, *>) {
                        if (!product.containsKey("prod")) {
                            // Each field length equals the length of the raw value, so values
                            // without surrounding spaces get no padding from the format; the cells
                            // line up through right-aligned views 100 or 140 pixels wide at x 135,
                            // 245 and 430.
                            addMappedField(product, "0", product["0"].toString().length, 135, false, 100, "right")
                            addMappedField(product, "1", product["1"].toString().length, 245, false, 140, "right")
                            addMappedField(product, "2", product["2"].toString().length, 430, true, 140, "right")
                        } else {
                            val nameTemplate = arrayListOf("\$prod")
                            val param = PojoBodyPrint()
                            ControllerDb.writeValue(param, "DB_POJO_BODY_PRINT")
                            val fields = resolveTemplateValues(nameTemplate, product)
                            printFormattedText("%1\$-72s", fields.toTypedArray(), item.alignment, item.isTrim)
                        }
                    } else {
                        AppTools.showToast(this, "Product list format does not match")
                    }
                }
            }
            "HMS_PRODUCT_LIST_REWARD_DELIVERY" -> {
                val listValue = if (item.listData.isNotEmpty()) item.listData else "\$task/UserVar/productList"
                val listItems = actionHandler.resolveListValue(listValue)
                val products = if (listItems is MutableList<*>) listItems as MutableList<MutableMap<String, Any?>> else ArrayList()
                for (product in products) {
                    if (product is MutableMap<*, *>) {
                        // The "no", "prod" and "jumlah" cells go at x 0, 28 and 400; "jumlah" is
                        // right-aligned in a 140-pixel view and ends the line.
                        addMappedField(product, "no", product["no"].toString().length, 0, false, 0, "left")
                        addMappedField(product, "prod", product["prod"].toString().length, 28, false, 0, "left")
                        addMappedField(product, "jumlah", product["jumlah"].toString().length, 400, true, 140, "right")
                    } else {
                        AppTools.showToast(this, "Product list format does not match")
                    }
                }
            }
            "G4S_OR_DOC" -> {
                // Works like ADD_DATA, but rows are sorted by the text of bagSeal before any
                // grouping, and a 12-character left-justified seal line is printed before the
                // first row of each new seal value.
                val listData = item.listData
                if (listData != null && listData.isNotEmpty()) {
                    val resolved = actionHandler.resolveTemplateValue(listData)
                    if (resolved != null && resolved is MutableList<*>) {
                        val filterBy = item.filterBy
                        val filtered = if (filterBy != null) {
                            AppTools.filterList(filterBy, resolved as List<Map<String, Any?>>, actionHandler).toMutableList()
                        } else {
                            resolved as MutableList<Map<String, Any?>>
                        }
                        // Without filterBy, the list object returned by resolveTemplateValue is
                        // itself reordered here.
                        filtered.sortWith(compareBy { it["bagSeal"].toString() })
                        val groupBy = item.groupBy
                        val result: List<Map<String, Any?>> = if (groupBy != null) {
                            val groups = AppTools.groupItems(filtered, groupBy.key, groupBy.operation, groupBy.fieldToOperate)
                            ArrayList(groups.values)
                        } else {
                            filtered
                        }
                        val stringValue = item.stringValue
                        var lastSeal = ""
                        for (row in result) {
                            if (stringValue != null && stringValue.size > 0) {
                                val sealValue = row["bagSeal"]
                                val sealTemplate = ArrayList<String>()
                                sealTemplate.add(sealValue.toString())
                                if (sealValue != null && lastSeal != sealValue) {
                                    val values = resolveTemplateValues(sealTemplate)
                                    printFormattedText("%1\$-12s", values.toTypedArray(), "left", true)
                                    lastSeal = sealValue.toString()
                                }
                                val values = resolveTemplateValues(stringValue, row)
                                printFormattedText(item.stringFormat, values.toTypedArray(), item.alignment, item.isTrim)
                            }
                        }
                    }
                } else {
                    val stringValue = item.stringValue
                    if (stringValue != null && stringValue.size > 0) {
                        val values = resolveTemplateValues(stringValue)
                        printFormattedText(item.stringFormat, values.toTypedArray(), item.alignment, item.isTrim)
                    }
                }
            }
            "G4S_AMOUNT_PER_BAG" -> {
                val bagResolved = actionHandler.resolveListValue("\$task/UserVar/outerBagAmount")
                val sealResolved = actionHandler.resolveListValue("\$task/UserVar/sealInner")
                val allItems = ArrayList<Map<String, Any?>>()
                if (bagResolved != null && bagResolved is MutableList<*>) {
                    allItems.addAll((bagResolved as MutableList<Map<String, Any?>>).toMutableList())
                }
                if (sealResolved != null && sealResolved is MutableList<*>) {
                    allItems.addAll((sealResolved as MutableList<Map<String, Any?>>).toMutableList())
                }
                val filterBy = item.filterBy
                val filtered = if (filterBy != null) {
                    AppTools.filterList(filterBy, allItems, actionHandler).toMutableList()
                } else {
                    allItems.toMutableList()
                }
                // Each row is copied into a new mutable map, so the amount sums below change the
                // copies and not the resolved source maps.
                val mutableResult = ArrayList<MutableMap<String, Any?>>()
                for (m in filtered) {
                    mutableResult.add(m.toMutableMap())
                }
                // Sums the amounts of entries with the same seal and currency; merged outer-bag entries are removed
                val listLength = mutableResult.size
                // Example: rows {bagSeal B1, currency IDR, amount 100} and {bagSeal B1, currency
                // IDR, amount 50}, neither with innerSeal, end as one row with amount 150. Rows
                // with innerSeal are matched by innerSeal, the others by bagSeal, and a matching
                // row that has its own innerSeal is added in but kept. The inner loop runs from
                // the end down to i + 1, so a removal never shifts a row still to be visited, and
                // the size check covers a list that shrank. Amounts must be whole-number text;
                // "12.5" makes toLong throw.
                for (i in 0 until listLength) {
                    if (i < mutableResult.size) {
                        val current = mutableResult[i]
                        val next = i + 1
                        if (next < mutableResult.size) {
                            for (j in mutableResult.size - 1 downTo next) {
                                val other = mutableResult[j]
                                if (current.containsKey("innerSeal")) {
                                    val otherSeal = other["innerSeal"].toString()
                                    if (current["innerSeal"].toString() == otherSeal &&
                                        other["currency"].toString() == current["currency"].toString()
                                    ) {
                                        current["amount"] = current["amount"].toString().toLong() + other["amount"].toString().toLong()
                                        if (!other.containsKey("innerSeal")) {
                                            mutableResult.removeAt(j)
                                        }
                                    }
                                } else {
                                    val otherSeal = other["bagSeal"].toString()
                                    if (current["bagSeal"].toString() == otherSeal &&
                                        other["currency"].toString() == current["currency"].toString()
                                    ) {
                                        current["amount"] = current["amount"].toString().toLong() + other["amount"].toString().toLong()
                                        if (!other.containsKey("innerSeal")) {
                                            mutableResult.removeAt(j)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Inner-seal entries show their inner seal; a header row with the outer bag seal is inserted before each group
                var baggingOld = ""
                // Walks backwards, so rows inserted at i + 1, or at 0 on the last step, don't move
                // rows still to be visited. Example: [X (innerSeal S1, bagSeal B1), Y (innerSeal
                // S2, bagSeal B1), Z (bagSeal B2)] becomes [{bagSeal B1}, X showing S1, Y showing
                // S2, Z], and [Z, Y] becomes [Z, {bagSeal B1}, Y]. Inserted header rows hold only
                // bagSeal.
                for (i in mutableResult.size - 1 downTo 0) {
                    val current = mutableResult[i]
                    if (current.containsKey("innerSeal")) {
                        val baggingSeal = current["bagSeal"].toString()
                        current["bagSeal"] = current["innerSeal"]
                        if (baggingOld.isEmpty()) {
                            baggingOld = baggingSeal
                        }
                        if (baggingOld != baggingSeal) {
                            val dummyBag = LinkedHashMap<String, Any?>()
                            dummyBag["bagSeal"] = baggingOld
                            mutableResult.add(i + 1, dummyBag)
                            baggingOld = baggingSeal
                        }
                        if (i == 0) {
                            val dummyBag = LinkedHashMap<String, Any?>()
                            dummyBag["bagSeal"] = baggingSeal
                            mutableResult.add(0, dummyBag)
                            baggingOld = baggingSeal
                        }
                    } else if (baggingOld.isNotEmpty()) {
                        val dummyBag = LinkedHashMap<String, Any?>()
                        dummyBag["bagSeal"] = baggingOld
                        mutableResult.add(i + 1, dummyBag)
                        baggingOld = ""
                    }
                }
                val stringValue = item.stringValue
                for (row in mutableResult) {
                    if (stringValue != null && stringValue.size > 0) {
                        val values = resolveTemplateValues(stringValue, row)
                        printFormattedText(item.stringFormat, values.toTypedArray(), item.alignment, item.isTrim)
                    }
                }
            }
            "G4S_AMOUNT_OR" -> {
                // Reads the same two sources as the per-bag branch above, without merging or
                // headers: rows are filtered, optionally grouped and printed as they are, and the
                // original maps are used here, not copies.
                val bagResolved = actionHandler.resolveListValue("\$task/UserVar/outerBagAmount")
                val sealResolved = actionHandler.resolveListValue("\$task/UserVar/sealInner")
                val allItems = ArrayList<Map<String, Any?>>()
                if (bagResolved != null && bagResolved is MutableList<*>) {
                    allItems.addAll(bagResolved as MutableList<Map<String, Any?>>)
                }
                if (sealResolved != null && sealResolved is MutableList<*>) {
                    allItems.addAll(sealResolved as MutableList<Map<String, Any?>>)
                }
                val filterBy = item.filterBy
                val filtered = if (filterBy != null) {
                    AppTools.filterList(filterBy, allItems, actionHandler).toMutableList()
                } else {
                    allItems.toMutableList()
                }
                val groupBy = item.groupBy
                val result: List<Map<String, Any?>> = if (groupBy != null) {
                    val groups = AppTools.groupItems(filtered, groupBy.key, groupBy.operation, groupBy.fieldToOperate)
                    ArrayList(groups.values)
                } else {
                    filtered
                }
                val stringValue = item.stringValue
                for (row in result) {
                    if (stringValue != null && stringValue.size > 0) {
                        val values = resolveTemplateValues(stringValue, row)
                        printFormattedText(item.stringFormat, values.toTypedArray(), item.alignment, item.isTrim)
                    }
                }
            }
            "PRINT_BARCODE" -> {
                // Values starting with "$" are resolved first; printBarcode is synchronous, so the
                // chain continues at the end of this method.
                val barcodeValue = if (item.barcodeValue.startsWith("$")) {
                    actionHandler.resolveTemplateValue(item.barcodeValue).toString()
                } else {
                    item.barcodeValue
                }
                printBarcode(barcodeValue)
            }
            "PRINT_IMAGE" -> {
                // The image continues the chain from addImageItem's callback, which is why this
                // branch returns instead of reaching the shared recursive call. A stored local
                // file is decoded and shown as a Bitmap when found; otherwise the URL is loaded. A
                // missing or "null" path leaves three blank lines in its place and continues at
                // once.
                val imgPath: String? = if (item.imageUrl.startsWith("$")) {
                    actionHandler.resolveTemplateValue(item.imageUrl).toString()
                } else {
                    item.imageUrl
                }
                if (imgPath != null && imgPath.isNotEmpty() && imgPath != "null") {
                    val imageName = ControllerDb.readImageNameByUrl(imgPath)
                    if (imageName.isNotEmpty()) {
                        val localPath = ControllerFile.getFilePath(imageName)
                        if (localPath != null && localPath.isNotEmpty()) {
                            val bitmap = ImageHelper.decodeSampledFile(localPath, 1)
                            if (bitmap != null) {
                                addImageItem(bitmap, 1, 400, callback = object : CompletionListener {
                                    override fun onComplete() {
                                        bitmap.recycle()
                                        printBodyItems(prints, listener)
                                    }
                                })
                            } else {
                                addImageItem(imgPath, 1, 400, callback = object : CompletionListener {
                                    override fun onComplete() {
                                        printBodyItems(prints, listener)
                                    }
                                })
                            }
                        } else {
                            addImageItem(imgPath, 1, 400, callback = object : CompletionListener {
                                override fun onComplete() {
                                    printBodyItems(prints, listener)
                                }
                            })
                        }
                    } else {
                        addImageItem(imgPath, 1, 400, callback = object : CompletionListener {
                            override fun onComplete() {
                                printBodyItems(prints, listener)
                            }
                        })
                    }
                } else {
                    addTextView(" ", callback = object : FinishCallback {
                        override fun onFinish() {
                        }
                    })
                    addTextView(" ", callback = object : FinishCallback {
                        override fun onFinish() {
                        }
                    })
                    addTextView(" ", callback = object : FinishCallback {
                        override fun onFinish() {
                        }
                    })
                    printBodyItems(prints, listener)
                }
                return
            }
            "HMS_HEADER_LIST" -> {
                // Each value of the resolved header map is printed on its own line through
                // addFormattedValue; keys are not printed, and a result that is not a map prints
                // nothing. Without listData, the map comes from "$task/UserVar/headers".
                val headerListValue = if (item.listData.isNotEmpty()) item.listData else "\$task/UserVar/headers"
                val headerResolved = actionHandler.resolveListValue(headerListValue)
                val headers = if (headerResolved is MutableMap<*, *>) headerResolved as MutableMap<String, Any?> else LinkedHashMap()
                headers.forEach { key, value -> addFormattedValue(item, key, value) }
            }
            "PRINT_PDF" -> {
                // PdfRenderer needs API 21, so older versions get a warning and a paper feed
                // instead.
                if (Build.VERSION.SDK_INT >= 21) {
                    val pdfUrlResolved: String? = if (item.pdfUrl.startsWith("$")) {
                        actionHandler.resolveTemplateValue(item.pdfUrl).toString()
                    } else {
                        item.pdfUrl
                    }
                    if (pdfUrlResolved != null && !pdfUrlResolved.isBlank() && pdfUrlResolved != "null") {
                        // Counts the whole document as one queued item; renderPdfPages balances
                        // it, and on the other paths the completedCount increments below and in
                        // downloadReceiver do.
                        itemsQueued++
                        val context = actionHandler.context
                        var taskId = actionHandler.selectedTaskId
                        if (taskId == null || taskId.isBlank()) {
                            taskId = "no-taskid"
                        }
                        // The local file key combines the task id, or "no-taskid" when none is
                        // selected, with the file name taken from the URL, so a PDF already
                        // downloaded for this task is used without a new download.
                        val fileKey = AppTools.buildTaskFileKey(taskId, AppTools.getFileNameFromUrl(pdfUrlResolved))
                        val file = ControllerFile.getDownloadedFile(fileKey)
                        if (file.exists()) {
                            val unlockedFile = PrinterUtils.unlockPdf(file)
                            if (unlockedFile != null && unlockedFile is File) {
                                renderPdf(unlockedFile, object : CompletionListener {
                                    override fun onComplete() {
                                        printBodyItems(prints, listener)
                                    }
                                })
                            } else if (unlockedFile != null && unlockedFile is String) {
                                completedCount++
                                val notPdf = getString(R.string.info_not_a_pdf_file)
                                showWarning(notPdf)
                                printBodyItems(prints, listener)
                            } else {
                                completedCount++
                                val badPassword = getString(R.string.info_bad_password_pdf)
                                showWarning(badPassword)
                                printBodyItems(prints, listener)
                            }
                        } else {
                            // The remaining items and the listener are stored for
                            // downloadReceiver, which is registered before the service starts so
                            // that no status broadcast is missed; the chain pauses until the
                            // download ends.
                            pendingDownloadPath = fileKey
                            pendingPrints = prints
                            pendingCallback = listener
                            val downloadingMsg = context.getString(R.string.info_downloading)
                            AppTools.showToast(context, downloadingMsg, Toast.LENGTH_LONG)
                            LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, IntentFilter(AppGlobals.forceDownloadStatusKey))
                            val svcIntent = Intent(context, DownloadService::class.java)
                            svcIntent.putExtra(AppGlobals.forceDownloadKey, true)
                            svcIntent.putExtra("taskId", taskId)
                            svcIntent.putExtra(AppGlobals.urlKey, pdfUrlResolved)
                            AppTools.startServiceIntent(context, svcIntent)
                        }
                    } else {
                        // A blank or "null" URL prints nothing but still feeds paper before moving
                        // on.
                        PrinterUtils.feedPaper()
                        printBodyItems(prints, listener)
                    }
                } else {
                    val minLollipop = getString(R.string.info_cant_display_pdf_min_lollipop)
                    showWarning(minLollipop)
                    PrinterUtils.feedPaper()
                    printBodyItems(prints, listener)
                }
                return
            }
            "PRINT_IMAGE_CPC" -> {
                // The generated items go to the front of the list, so they are printed next, in
                // their generated order, before the rest of the body.
                prints.addAll(0, resolveImageList(item))
            }
        }
        // Synchronous actions end here and the chain recurses, adding one stack level per item
        // until an asynchronous item or the end of the list.
        printBodyItems(prints.toMutableList(), listener)
    }

    /**
     * Expands the list resolved from imageUrl into six items per entry: the image from
     * listItemContent, its id as a centred 42-character title, a blank line, a 42-dash divider,
     * listItemSubTitle in a 43-character column, and the same blank-line item once more. The
     * resolved value must be an ArrayList of maps, or the cast throws; null yields no items. Title
     * and description are stored as plain strings, so resolveTemplateValues leaves them as they
     * are unless they start with "$".
     */
    fun resolveImageList(item: PojoBodyPrint): ArrayList<PojoBodyPrint> {
        val imageItems = ArrayList<PojoBodyPrint>()
        val resolved = actionHandler.resolveTemplateValue(item.imageUrl)
        if (resolved != null) {
            for (post in resolved as ArrayList<Map<String, Any?>>) {
                val image = post["listItemContent"]
                val title = post["id"].toString()
                val description = post["listItemSubTitle"].toString()
                val newline = PojoBodyPrint()
                newline.printAction = "ADD_NEW_LINE"
                val imagePrint = PojoBodyPrint()
                imagePrint.printAction = "PRINT_IMAGE"
                imagePrint.imageUrl = image.toString()
                imageItems.add(imagePrint)
                val titlePrint = PojoBodyPrint()
                titlePrint.printAction = "ADD_DATA"
                titlePrint.stringFormat = "%1\$-42s"
                titlePrint.alignment = "center"
                titlePrint.stringValue = mutableListOf(title)
                titlePrint.isTrim = true
                imageItems.add(titlePrint)
                imageItems.add(newline)
                val dividerPrint = PojoBodyPrint()
                dividerPrint.printAction = "ADD_DATA"
                dividerPrint.stringFormat = "%1\$-42s"
                dividerPrint.stringValue = mutableListOf("------------------------------------------")
                imageItems.add(dividerPrint)
                val descPrint = PojoBodyPrint()
                descPrint.printAction = "ADD_DATA"
                descPrint.stringFormat = "%1\$-43s"
                descPrint.stringValue = mutableListOf(description)
                imageItems.add(descPrint)
                imageItems.add(newline)
            }
        }
        return imageItems
    }

    /**
     * Shows both buttons once the snapshot has been saved in "print_and_preview" mode. Continue
     * returns RESULT_OK; print runs the target action through ActionHandler and finishes when it
     * reports back.
     */
    fun setupButtons() {
        findViewById<MyButton>(ViewIds.buttonContinue).setOnClickListener {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<MyButton>(ViewIds.buttonContinue).visibility = View.VISIBLE

        findViewById<MyButton>(ViewIds.buttonPrint).setOnClickListener {
            // The button is disabled at once, so repeated taps can't start the actions twice;
            // onResume enables it again.
            findViewById<MyButton>(ViewIds.buttonPrint).isEnabled = false
            actionHandler.runActionsThen(target, finishAfter = true, callback = object : ActionHandler.ActionCallback {
                override fun onFinished() {
                    finish()
                }
            })
        }
        findViewById<MyButton>(ViewIds.buttonPrint).visibility = View.VISIBLE
    }

    // Prints the values in columns; text longer than a column's width continues on the following lines
    fun printFormattedText(template: String, values: Array<out Any?>, alignment: String, isTrim: Boolean) {
        // Each "%" segment after the first must be an "n$<width>s" spec; its width is read between
        // "$" and the first "s" through AppTools.parseNumber, and it takes the value at the same
        // position. A value longer than its width keeps its first width characters, cut back to
        // the last space when wordWrap is on, and carries the rest over; other columns carry a
        // single space. Example: "hello world" in an 8-wide column with wrapping prints "hello",
        // then "world" on the next call.
        val parts = template.split("%")
        val leftoverVals = ArrayList<String>()
        val finalVals = ArrayList<String>()
        parts.forEachIndexed { idx, seg ->
            if (idx > 0) {
                val widthText = seg.trim().substring(1 + seg.indexOf("\$"), seg.indexOf("s"))
                val width = AppTools.parseNumber(widthText)
                val s = values[idx - 1].toString()
                if (s.length > width && s.trim() != "null") {
                    var cut = s.substring(0, width)
                    if (wordWrap && cut.last() != ' ' && cut.lastIndexOf(" ") != -1) {
                        cut = cut.substring(0, cut.lastIndexOf(" "))
                        cut = cut.trim()
                    }
                    var remainder = s.substring(cut.length)
                    if (wordWrap) {
                        remainder = remainder.trim()
                    }
                    leftoverVals.add(remainder)
                    finalVals.add(cut)
                } else {
                    leftoverVals.add(" ")
                    // A value whose text is "null" prints as blank space.
                    if (s.trim() == "null") {
                        finalVals.add(" ")
                    } else {
                        finalVals.add(s)
                    }
                }
            }
        }
        // The whole template is formatted in one call, so literal text between the specs appears
        // on the first line and again on each continuation line.
        val text = String.format(template, *finalVals.toTypedArray())
        val align = when (alignment) {
            "center" -> 1
            "right" -> 2
            else -> 0
        }
        // Each line goes through addTextView with the current stored item, whose y is reset after
        // the first line, so continuation lines stack underneath.
        addTextView(if (isTrim) text.trim() else text, align, false, false, null)
        var hasMore = false
        for (u in leftoverVals) {
            if (u != " ") {
                hasMore = true
                break
            }
        }
        // Recurses while any column still has text left; finished columns print as a single space
        // padded to their width, so the column layout is kept.
        if (hasMore) {
            printFormattedText(template, leftoverVals.toTypedArray(), alignment, isTrim)
        }
    }

    /**
     * Builds a left-justified spec as wide as the value's text, at least 1, and prints the value
     * with the item's alignment and trim. A null value gets width 1, and its "null" text comes out
     * blank. Example: "Invoice 42" gives "%1$-10s".
     */
    private fun addFormattedValue(item: PojoBodyPrint, key: String, value: Any?) {
        val strLen = (value ?: "").toString().length
        val f = "%1\$-${strLen.coerceAtLeast(1)}" + "s"
        val args = arrayOf<Any>(value.toString())
        printFormattedText(f, args, item.alignment, item.isTrim)
    }

    /**
     * Shows one non-cancelable warning dialog at a time; the default message covers missing
     * images. A BadTokenException, thrown when the activity's window is no longer usable, is only
     * logged.
     */
    private fun showWarning(msg: String = "Image not found. Please check your internet connection") {
        if (!warningShown) {
            warningShown = true
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Warning")
            builder.setMessage(msg)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> warningShown = false }
            val dialog = builder.create()
            try {
                dialog.show()
            } catch (e: WindowManager.BadTokenException) {
                val simpleName = PrintPreviewView::class.java.simpleName
                DebugLog.logDebug(simpleName, "errorDialog", "Exception: Bad Token Exception")
            }
        }
    }

    /**
     * Entry point of the item chain. It copies the list, so the caller's list, such as the layout
     * body, is never shortened, and hands the copy to printNextItem; an empty or null list clears
     * the Crashlytics key and reports the end through listener.
     */
    fun printBodyItems(prints: List<PojoBodyPrint>?, listener: ResultListener) {
        if (prints != null && prints.size > 0) {
            printNextItem(prints.toMutableList(), listener)
        } else {
            AppTools.setCrashlyticsKey("PojoBodyPrintPreview", "")
            listener.onResult()
        }
    }

    /**
     * Posting to the layout delays the capture until pending layout work has run.
     */
    private fun scheduleCapture() {
        findViewById<ConstraintLayout>(ViewIds.linearParent).post {
            captureAndUpload()
        }
    }

    /**
     * Saves a snapshot of the finished preview and records it on the task. When zoomed, white
     * borders are cropped. The file name base is "print." plus the part of target.componentTo
     * after its last "/" ("task/UserVar/printImage" gives "print.printImage"), and task id and
     * user name come from prefs with session fallbacks. The record's pathOnDb is stored under
     * componentTo, which is then written again with its current value and the last flag true;
     * upload mode then runs the target actions and finishes, and print_and_preview shows the
     * buttons.
     */
    private fun captureAndUpload() {
        val view = findViewById<ConstraintLayout>(ViewIds.linearParent)
        // Bitmap.createBitmap can't make an empty bitmap, so a layout that never got a size ends
        // the screen here.
        if (view.width <= 0 || view.height <= 0) {
            finish()
            readyToExit = true
            return
        }
        var bitmap = captureViewBitmap(view)
        if (zoomLayout != null) {
            val trimmed = ImageHelper.cropWhiteBorders(bitmap, 20)
            bitmap.recycle()
            bitmap = trimmed
        }
        val prefs = PrefsStore
        val taskId = prefs.getString("SHARED_SELECTED_TASK_ID", actionHandler.selectedTaskId)
        val username = prefs.getString("SHARED_USER_NAME", SessionManager.username)
        val componentName = target.componentTo.substringAfterLast("/")
        val base = if (componentName.isNotEmpty()) "print.$componentName" else "print"
        val localPath = ControllerFile.saveBitmapToFile(bitmap, base, taskId, username, returnAbsolutePath = true)
        bitmap.recycle()
        val filename = ControllerFile.getFileNameFromPath(localPath)
        val result = actionHandler.buildImageRecord(PojoImage().also { it.localFilename = filename }, AwsS3Util.toProdKey(localPath))
        actionHandler.setTaskValue(target.componentTo, result["pathOnDb"], false)
        val selectedTaskId = prefs.getString("SHARED_SELECTED_TASK_ID", "")
        val action = target
        actionHandler.setTaskValue(action.componentTo, actionHandler.getValue(action.componentTo), true)
        if (actionMode == "upload") {
            actionHandler.runActionsThen(target, finishAfter = true, callback = object : ActionHandler.ActionCallback {
                override fun onFinished() {
                    finish()
                }
            })
        } else if (actionMode == "print_and_preview") {
            setupButtons()
        }
        readyToExit = true
    }

    /**
     * Adds the header and then starts the body. A blank line comes first; title and logo are
     * resolved when they start with "$", and a fresh stored item carries the title's x, y and
     * preview size. A title with x above -1 is left-aligned, otherwise centred. With a logo, the
     * image is loaded first and the title follows in its callback at lineSpacing size; without
     * one, titlePreview is added as a centred header at titleTextSize, with the title below it at
     * lineSpacing size. The body starts only after the title, and its end sets listComplete.
     */
    fun addPrintLayout(printLayout: PojoPrintLayout) {
        addTextView(" ", callback = object : FinishCallback {
            override fun onFinish() {
            }
        })
        val title = if (printLayout.title.startsWith("$")) {
            actionHandler.resolveTemplateValue(printLayout.title).toString()
        } else {
            printLayout.title
        }
        val logoPath: String? = if (printLayout.logo.startsWith("$")) {
            actionHandler.resolveTemplateValue(printLayout.logo).toString()
        } else {
            printLayout.logo
        }
        val print = PojoBodyPrint()
        print.textXPosition = printLayout.titleXPosition
        print.textYPosition = printLayout.titleYPosition
        print.textPreviewSize = printLayout.titlePreviewSize
        ControllerDb.writeValue(print, "DB_POJO_BODY_PRINT")
        val align = if (print.textXPosition > -1) 0 else 1
        if (!(logoPath == null || logoPath.isEmpty())) {
            loadImageForPrint(logoPath, object : ResultListener {
                override fun onResult() {
                    addTextView("", 0, false, false, object : FinishCallback {
                        override fun onFinish() {
                        }
                    })
                    addTextView("", 0, false, false, object : FinishCallback {
                        override fun onFinish() {
                        }
                    })
                    addTextView("", 0, false, false, object : FinishCallback {
                        override fun onFinish() {
                        }
                    })
                    setTextSize(lineSpacing)
                    addTextView(title, align, true, false, object : FinishCallback {
                        override fun onFinish() {
                            printBodyItems(printLayout.body, object : ResultListener {
                                override fun onResult() {
                                    listComplete = true
                                    finishIfReady()
                                }
                            })
                        }
                    })
                }
            })
        } else {
            // titleTextSize applies only when titlePreviewSize is -1 or less, since addTextView
            // prefers the stored textPreviewSize.
            currentTextSize = titleTextSize
            addTextView(printLayout.titlePreview, 1, true, false, object : FinishCallback {
                override fun onFinish() {
                    setTextSize(lineSpacing)
                    addTextView(title, align, true, false, object : FinishCallback {
                        override fun onFinish() {
                            printBodyItems(printLayout.body, object : ResultListener {
                                override fun onResult() {
                                    listComplete = true
                                    finishIfReady()
                                }
                            })
                        }
                    })
                }
            })
        }
    }

    /**
     * Changes only the fallback size for text views added later; views already added keep their
     * size.
     */
    fun setTextSize(size: Float) {
        currentTextSize = size
    }

    /**
     * Callback for the synchronous view builders, run once the view has been added or skipped.
     */
    interface FinishCallback {
        fun onFinish()
    }
}
