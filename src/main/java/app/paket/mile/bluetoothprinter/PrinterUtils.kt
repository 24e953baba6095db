/*
 * Prints receipts and labels on several printer kinds, chosen each time by the SHARED_PRINTER_ID
 * preference. The dispatchers printTitle, printBody, printImage, printBarcode, printFooter and
 * feedPaper pick a routine for the selected kind. Byte-based kinds send command bytes at once
 * through the shared BluetoothService, and the isSunmiPrinter kind calls the PrintHelper
 * singleton. The isZebraPrinter kind only appends ZPL text to the zplCommands buffer and moves the
 * zplYPosition cursor; initPrinter starts the buffer, finishZpl closes it and
 * printZplWithConnection sends a snapshot of it. Bluetooth enabling, permission and device-picking
 * flows go through activity results, with the pending PojoAction saved under DB_POJO_ACTION_PRINT
 * between steps. PDF unlocking and raw ZPL/PDF sending helpers share the same connection objects.
 */
package app.paket.mile.bluetoothprinter

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoBodyPrint
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.NotifTools
import app.ui.bridge.ValueSubmitter
import lib.mobile.common.printer.zebra.ZplImage
import app.sync.AppGlobals
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.ImageHelper
import app.sync.PrefsStore
import app.sync.AppTools
import lib.mobile.common.device.sunmi.service.PrintHelper
import lib.mobile.common.printer.BluetoothService
import lib.mobile.common.printer.PrinterConnectionCallback
import lib.mobile.common.printer.BitmapEncoder
import lib.mobile.common.printer.BitmapRaster
import lib.mobile.common.printer.EscPosCommands
import lib.mobile.common.printer.PosCommands
import lib.mobile.common.printer.text.TextCommands
import imaging.bitmap.tools.resize.core.ImageResizer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code39Writer
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import app.printer.connection.BluetoothConnection
import app.printer.connection.Connection
import com.zebra.sdk.comm.ConnectionException
import printer.core.ZplCommands
import printer.core.Printer
import printer.core.PrinterFactory
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.util.Arrays

object PrinterUtils {
    private val TAG = PrinterUtils::class.java.simpleName

    /**
     * Set by connectDevice, so only the most recent caller's listener is kept. The handler calls
     * onConnected on it when BluetoothService reports STATE_CONNECTED, which can be long after
     * connectDevice has returned.
     */
    private var connectionListener: PrinterConnectionCallback? = null
    /**
     * Filled lazily by isBluetoothEnabled. While it is still null, connectDevice gets a null
     * device through the safe call and reports onConnected at once without trying to connect.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Created once by ensureBluetoothService and bound to handler. Every byte-based print routine
     * writes through it via sendBytes, and its state decides isPrinterConnected and isPrinterReady
     * for non-ZPL printers.
     */
    var bluetoothService: BluetoothService? = null
        private set
    /**
     * Written when the service reports MESSAGE_DEVICE_NAME and cleared by
     * ConnectCallback.onNotConnected; in the shown code it is only logged.
     */
    private var deviceName: String? = null
    /**
     * Request codes passed to startActivityForResult and matched again in handleActivityResult;
     * they must stay distinct so the two result branches are told apart.
     */
    private val REQUEST_CONNECT_DEVICE = 10
    private val REQUEST_ENABLE_BT = 11

    /**
     * ZPL-side link, used only when isZebraPrinter is true. connectBluetoothDevice replaces it,
     * and closeConnection closes it and sets it back to null.
     */
    var connection: Connection? = null
        private set

    /**
     * Set by connectPrinter and cleared by disconnectPrinter; status queries take a Printer
     * argument instead of reading this field.
     */
    var printer: Printer? = null

    /**
     * Single shared ZPL document. initPrinter resets it to "^XA", every ...ZPL method appends to
     * it and finishZpl appends "^XZ". Because it lives in an object, building two labels at once
     * would mix their commands.
     */
    private var zplCommands = ""
    private var defaultXPosition = 10
    /**
     * Vertical cursor in dots for the next ZPL field. Each ZPL routine writes at the current value
     * and then moves it down; initPrinter resets it to 30, and stored PojoBodyPrint y values can
     * overwrite it.
     */
    private var zplYPosition = 30
    private var lineHeight = 30
    /**
     * Prefixed with "^" when used, so "CF0" plus size 30 becomes "^CF0,30", the ZPL
     * change-default-font command with font 0 at that height.
     */
    private var fontName = "CF0"
    private var titleFontName = "CF0"

    /**
     * Dot heights for ZPL text. printTitleZPL also uses titleTextSize as an estimated
     * per-character width when centering.
     */
    private var defaultTextSize = 30
    private var titleTextSize = 70

    private val objectMapper = ObjectMapper()

    private val digits = listOf('0'.code.toByte(), '1'.code.toByte(), '2'.code.toByte(),
        '3'.code.toByte(), '4'.code.toByte(), '5'.code.toByte(), '6'.code.toByte(),
        '7'.code.toByte(), '8'.code.toByte(), '9'.code.toByte())


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first touches
     * PrinterUtils, so that first access must happen on a thread with a Looper.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Only state changes, reads, device name and connection failure are acted on; other
            // message codes fall through untouched.
            if (msg.what == BluetoothService.MESSAGE_STATE_CHANGE) {
                when (msg.arg1) {
                    BluetoothService.STATE_CONNECTED -> {
                        DebugLog.logDebug(
                            PrinterUtils::class.java.simpleName,
                            "handleMessage",
                            "$TAG BLUETOOTH CONNECTED...."
                        )
                        // Does nothing if connectDevice has never been called, because the
                        // listener is still null.
                        connectionListener?.onConnected()
                    }
                    BluetoothService.STATE_CONNECTING -> DebugLog.logDebug(
                        PrinterUtils::class.java.simpleName,
                        "handleMessage",
                        "$TAG BLUETOOTH CONNECTING..."
                    )
                    BluetoothService.STATE_LISTEN -> DebugLog.logDebug(
                        PrinterUtils::class.java.simpleName,
                        "handleMessage",
                        "$TAG BLUETOOTH LISTEN...."
                    )
                    BluetoothService.STATE_NONE -> DebugLog.logDebug(
                        PrinterUtils::class.java.simpleName,
                        "handleMessage",
                        "$TAG STATE_NONE."
                    )
                }
            } else if (msg.what == BluetoothService.MESSAGE_READ) DebugLog.logDebug(
                PrinterUtils::class.java.simpleName,
                "handleMessage",
                "$TAG MESSAGE_READ."
            ) else if (msg.what == BluetoothService.MESSAGE_DEVICE_NAME) {
                // Both values come from the message Bundle, with the fallback strings used when a
                // key is absent.
                deviceName = msg.data.getString(
                    "BLUETOOTH_DEVICE_NAME", "NO DEVICE NAME"
                )
                val deviceAddress = msg.data.getString(
                    "BLUETOOTH_DEVICE_MAC_ADDRESS", "NO DEVICE ADDRESS"
                )
                // Saved under the same key that printZplWithConnection reads to reconnect and
                // handleActivityResult writes after picking a device. When the Bundle lacks the
                // address, the fallback text is what gets stored.
                PrefsStore.putString("SHARED_CONNECTED_BLUETOOTH", deviceAddress)
                DebugLog.logDebug(
                    PrinterUtils::class.java.simpleName,
                    "handleMessage",
                    "$TAG" + "MESSAGE_DEVICE_NAME: " + deviceName
                )
                DebugLog.logDebug(
                    PrinterUtils::class.java.simpleName,
                    "handleMessage",
                    "$TAG" + "MESSAGE_DEVICE_ADDRESS: " + deviceAddress
                )
            } else if (msg.what == BluetoothService.MESSAGE_CONNECTION_FAILED) {
                // A failed connection is only logged here; connectionListener is not told, so
                // callers waiting for onConnected simply never hear back.
                DebugLog.logDebug(
                    PrinterUtils::class.java.simpleName,
                    "handleMessage",
                    "e" + TAG + "Tidak bisa terhubung ke Printer."
                )
                val messageError = "Tidak bisa terhubung ke Printer."
                DebugLog.logDebug(PrinterUtils::class.java.simpleName, "handleMessage", messageError)
            }
        }
    }


    /**
     * Clears the cached Printer before closing, so nothing keeps using a Printer whose connection
     * is gone.
     */
    fun disconnectPrinter() {
        printer = null
        closeConnection()
    }

    /**
     * Builds a Printer for an already opened connection and caches it in printer. If the factory
     * throws an unknown-language or connection error, the assignment never happens, the old cached
     * value stays and null is returned.
     */
    fun connectPrinter(connection: Connection): Printer? {
        return try {
            printer = PrinterFactory.createPrinter(connection)
            printer
        } catch (e: ZebraPrinterLanguageUnknownException) {
            null
        } catch (e: ConnectionException) {
            null
        }
    }

    /**
     * Any connection error while reading status counts as offline, as does every state where
     * readyToPrint is false.
     */
    fun isPrinterOnline(printer: Printer): Boolean {
        try {
            val printerStatus = printer.getPrinter()
            if (printerStatus.readyToPrint) {
                return true
            }
        } catch (e: ConnectionException) {
            e.printStackTrace()
        }
        return false
    }

    /** The status flags are the ~HS fields; readyToPrint is set when none of the others is. */
    fun getPrinterStatus(context: Context, printer: Printer): String {
        // The first matching flag wins, so a printer that is both paused and out of paper reports
        // only the paused text. A connection error gives the generic failure text plus the
        // no-printer text.
        return try {
            val printerStatus = printer.getPrinter()
            if (printerStatus.readyToPrint) {
                context.getString(R.string.info_ready_to_print)
            } else if (printerStatus.paused) {
                context.getString(R.string.info_print_failed) + " " +
                        context.getString(R.string.info_printer_paused)
            } else if (printerStatus.headOpen) {
                context.getString(R.string.info_print_failed) + " " +
                        context.getString(R.string.info_printer_head_open)
            } else if (printerStatus.paperOut) {
                context.getString(R.string.info_print_failed) + " " +
                        context.getString(R.string.info_printer_paper_out)
            } else {
                context.getString(R.string.info_print_failed) + " " +
                        context.getString(R.string.info_printer_cannot_print)
            }
        } catch (e: ConnectionException) {
            e.printStackTrace()
            context.getString(R.string.info_print_failed) + " " + context.getString(R.string.info_no_printer)
        }
    }

    /**
     * The crop box width of the first page is in PDF points, 72 to the inch, and is truncated to
     * an Int before integer division. For example, 300 points gives 300 / 72 = 4 inches. The
     * document is closed by use even if reading fails.
     */
    private fun readPdfPageWidth(pdfFile: File): Int {
        return PDDocument.load(pdfFile).use { it.getPage(0).cropBox.width.toInt() / 72 }
    }

    /**
     * If close throws, the exception is swallowed and connection keeps the old object, because the
     * reset to null comes after the close.
     */
    fun closeConnection() {
        try {
            if (connection != null) {
                connection!!.close()
                connection = null
            }
        } catch (_: ConnectionException) {
        }
    }


    /**
     * Shown from PermissionListener when a Bluetooth permission is permanently denied. The only
     * button opens this app's system settings page, where the user can grant the permission by
     * hand.
     */
    private fun showBluetoothPermissionDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.label_title_dialog_permission_bluetooth))
            .setMessage(context.getString(R.string.label_message_dialog_permission_bluetooth))
            .setPositiveButton(
                android.R.string.ok,
                DialogInterface.OnClickListener { dialogInterface, _ ->
                    Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:<name>" URI to
                        // know which app's page to open.
                        data = Uri.fromParts("package", context.packageName, null)
                    }.also {
                        context.startActivity(it)
                        dialogInterface.dismiss()
                    }
                }).setIcon(R.mipmap.ic_launcher).show()
    }

    /**
     * Returns one of four things. It returns the same file if it opens without a password;
     * owner-password restrictions are ignored. It returns a decrypted copy next to
     * the file, null if neither password works, or the invalid-PDF marker on a PDF IO error.
     * Exceptions thrown inside the InvalidPasswordException handler, including those from
     * decryptPdf, are not caught by the IO clause below and propagate.
     */
    fun unlockPdf(file: File): Any? {
        // A plain open succeeds for unencrypted files and for files with an empty user password,
        // so the original file is returned as is.
        return try {
            PDDocument.load(file).close()


            file
        } catch (e: InvalidPasswordException) {
            // The decrypted copy always sits beside the source as "<path>_decrypted", the same
            // path decryptPdf writes to.
            val decryptedPath = File("${file.path}_decrypted")
            var decryptedFile: File? = decryptedPath
            // An existing copy is reused only if it opens without a password; a copy that fails to
            // open is deleted so it is rebuilt below.
            if (decryptedPath.exists()) {
                try {
                    PDDocument.load(decryptedPath).close()
                } catch (e: Exception) {
                    decryptedPath.delete()
                }
            }
            // The "-" password form is tried first. Only if that yields null is the "_" form
            // tried, and if both fail the result stays null.
            if (!decryptedPath.exists()) {

                decryptedFile = decryptPdf(file, decryptedPath, "-")
                if (decryptedFile == null) {
                    decryptedFile = decryptPdf(file, decryptedPath, "_")
                }
            }
            decryptedFile
        } catch (e: IOException) {
            // IOExceptions from the plain open end here; those raised inside the password handler
            // do not.
            AppGlobals.getInvalidPdfError()
        }
    }

    fun decryptPdf(file: File, decryptedFile: File, separator: String): File? {
        // The password is cut from the file name, so the same file always gets the same candidate
        // for a given separator.
        val password = extractPdfPassword(file.name, separator)

        return try {
            // Saving with the security removed copies the document without encryption.
            PDDocument.load(file, password).use {
                it.isAllSecurityToBeRemoved = true
                // The save path is rebuilt from file.path and matches the decryptedFile that
                // unlockPdf passes in. IOExceptions other than a wrong password propagate to the
                // caller.
                it.save("${file.path}_decrypted")
            }
            File("${file.path}_decrypted")
        } catch (e: InvalidPasswordException) {
            try {
                // Removes any partial or stale output before signalling failure with null.
                decryptedFile.delete()
            } catch (_: Exception) {
            }
            null
        }
    }

    fun extractPdfPassword(fileName: String, separator: String): String {
        // With "-": for "INV-123456.pdf" the index is 3 and the length 14 is at least 10, so the
        // result is the six characters "123456". With "_": "a_b_c_d.pdf" splits into four parts
        // and returns the third, "c". A name such as "a_b.pdf" has only two parts, and a missing
        // separator also returns an empty string.
        val index = fileName.indexOf(separator, 0)
        var extract = ""
        if (index > -1) {
            if (separator == "_") {
                val nameList = fileName.split("_")
                if (nameList.size > 2) {
                    extract = nameList[2]
                }
            } else if (fileName.length >= index + 7) extract = fileName.substring(index + 1, index + 7)
        }
        return extract
    }

    fun printBarcode(barcodeValue: String) {
        // ZPL labels get a native barcode command. All other kinds get a bitmap, except the
        // isSunmiPrinter branch, which hands the raw value to PrintHelper and ignores the bitmap.
        // An unrecognised printer id prints nothing.
        if (isZebraPrinter()) printBarcodeZpl(
            barcodeValue
        ) else {
            // Uri.encode percent-escapes characters outside the URI unreserved set, for example a
            // space becomes "%20". The matrix is requested at width 400 and height 1, so one row
            // holds the whole pattern.
            val bitMatrix = Code39Writer().encode(Uri.encode(barcodeValue), BarcodeFormat.CODE_39, 400, 1)
            val width = bitMatrix.width
            val height = 85
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (i in 0 until width) {
                val rowPixels = IntArray(height)
                // Each column takes its colour from row 0 of the matrix, opaque black (0xFF000000)
                // for a bar and -0x1 (0xFFFFFFFF, opaque white) for a gap, repeated over all 85
                // rows.
                Arrays.fill(rowPixels, if (bitMatrix[i, 0]) 0xFF000000.toInt() else -0x1)
                // With stride 1 and width 1, setPixels writes the 85 values down a single column
                // at x = i.
                bitmap.setPixels(rowPixels, 0, 1, i, 0, 1, height)
            }
            if (isNoPrinterSelected()) printBarcodeBitmap(
                bitmap, barcodeValue
            ) else if (isSunmiPrinter()) {
                PrintHelper.getInstance()
                    .printBarCode(barcodeValue, 4, 50, 400, 2)
            } else if (isWoosimPrinter()) printBarcodeBitmap(
                bitmap, barcodeValue
            ) else if (isJanzPrinter()) printBarcodeBitmap(
                bitmap, barcodeValue
            )
        }
    }

    fun printBarcodeBitmap(bitmap: Bitmap, barcodevalue: String) {
        // White margins are cropped first so the encoded image covers only the bars. The
        // isWoosimPrinter kind uses its own bitmap encoding and every other kind uses raster bytes
        // at the cropped width.
        val cropBitmap = ImageHelper.cropWhiteBorders(bitmap)
        val data: ByteArray = if (isWoosimPrinter()) {
            BitmapEncoder.printBitmap(0, 0, cropBitmap)
        } else {
            BitmapRaster.toRasterBytes(cropBitmap, cropBitmap.width, 0)
        }
        // The image and value text are sent between the page-mode command and the standard-mode
        // command at the end. The trailing text and feed differ by printer kind: the isJanzPrinter
        // text ends in two newlines, and the no-printer branch adds a separate feed.
        val setParameter = EscPosCommands.setPageMode()
        sendBytes(setParameter)
        sendBytes(data)
        if (isJanzPrinter()) {
            val selectChineseByte = TextCommands.POS_SetRightSpacing(1)
            sendBytes(selectChineseByte)
            val bytesText = TextCommands.POS_S_TextOut(
                "$barcodevalue                              \n\n", 0, 0, 1, 1, 0
            )
            sendBytes(bytesText)
        } else if (isNoPrinterSelected()) {
            val bytesText = PosCommands.POS_Print_Text(
                "$barcodevalue                              ", "UTF-8", 0, 0, 0, 1
            )
            sendBytes(bytesText)
            feedLineEscPos()
        } else {
            val bytesText = PosCommands.POS_Print_Text(
                "\n$barcodevalue                              ", "UTF-8", 0, 0, 0, 1
            )
            sendBytes(bytesText)
        }
        val returnText = EscPosCommands.PM_setStdMode()
        sendBytes(returnText)
    }

    // Code 39 barcode followed by the barcode value as text
    fun printBarcodeZpl(barcodevalue: String) {
        // Stored layout values override defaults only when set: x below 0 gives 230, y below 0
        // keeps the cursor, and a height of 0 or less gives 78. With all defaults and the cursor
        // at 30, it appends "^FO230,30^B3N,N,78,N,N^FD<value>^FS" and moves the cursor to 30 + 78
        // + 10 = 118. The fourth N turns off the printed interpretation line, so printBodyZPL
        // prints the value as text at 118.
        val pojoBodyPrint =
            (ControllerDb.readValue("DB_POJO_BODY_PRINT")
                ?: PojoBodyPrint()) as PojoBodyPrint
        val defaultX = if (pojoBodyPrint.x > -1) pojoBodyPrint.x else 230
        if (pojoBodyPrint.y > -1) zplYPosition = pojoBodyPrint.y
        val barcodeHeight = if (pojoBodyPrint.height > 0) pojoBodyPrint.height else 78
        val coordinate = "$defaultX,$zplYPosition"
        zplCommands += "^FO$coordinate^B3N,N,$barcodeHeight,N,N^FD$barcodevalue^FS"
        zplYPosition += barcodeHeight + 10
        printBodyZPL(barcodevalue)
        DebugLog.logDebug(
            "PrinterUtils",
            "printBarcodeWithTextZPL",
            "ZPLCurrentHeightCoordinate: $zplYPosition"
        )
    }

    fun printBody(body: String, alignment: String) {
        // Alignment is sent as a byte command only for byte-based printers; ZPL text alignment
        // comes from the stored PojoBodyPrint inside printBodyZPL. "center" maps to 1, "right" to
        // 2 and any other value to 0.
        val isZebra = isZebraPrinter()
        if (!isZebra) {
            var align = 0
            when (alignment) {
                "center" -> align = 1
                "right" -> align = 2
            }
            val bytes = PosCommands.POS_S_Align(align)
            sendBytes(bytes)
        }
        // Bodies that trim to empty or to the literal text "null", which is what a null turned
        // into a string gives, print nothing; the alignment command has already been sent.
        if (body.trim() != "null" && body.trim().isNotEmpty()) {
            if (isNoPrinterSelected()) printTextEscPos(body) else if (isSunmiPrinter()) printTextSunmi(
                body
            ) else if (isWoosimPrinter()) printTextWoosim(body) else if (isJanzPrinter()) printTextJanz(
                body
            ) else if (isZebraPrinter()) printBodyZPL(body)
        }
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so the white fill gives the raster encoder
     * an opaque white background. The width of 384 is the canvas width that the image printing
     * routines draw into.
     */
    fun createBlankBitmap(): Bitmap {
        val p = Paint()
        val width = 384
        val height = 100
        p.style = Paint.Style.FILL_AND_STROKE
        p.isAntiAlias = true
        p.isFilterBitmap = true
        p.isDither = true
        p.color = Color.WHITE
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), p)
        return bitmap
    }

    /**
     * Same white canvas at width 384, with the height chosen by the caller; the printImageGeneric
     * and printImageJanz branches pass the image height plus 10.
     */
    fun createBlankBitmapWithHeight(height: Int): Bitmap {
        val p = Paint()
        val width = 384
        p.style = Paint.Style.FILL_AND_STROKE
        p.isAntiAlias = true
        p.isFilterBitmap = true
        p.isDither = true
        p.color = Color.WHITE
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), p)
        return bitmap
    }

    /**
     * This is the only place that resets the ZPL buffer and cursor, so it must run before each
     * label, and anything still unsent is thrown away. For example, darkness "10" and
     * resolutionOutput "300" give "^XA^MD10^MUd,300"; blank settings add nothing.
     */
    fun initPrinter() {
        if (isZebraPrinter()) {
            zplCommands = "^XA"
            val darkness = getExtraSetting("darkness", "").toString()
            if (darkness.isNotBlank()) zplCommands += "^MD$darkness"
            val resolutionOutput = getExtraSetting("resolutionOutput", "").toString()
            if (resolutionOutput.isNotBlank()) zplCommands += "^MUd,$resolutionOutput"
            zplYPosition = 30
        } else {
            try {
                // Byte printers get left spacing 0 and then the init command; an IOException from
                // either is only logged.
                val font = PosCommands.POS_Set_LeftSP(0)
                sendBytes(font)
                val bytesTextWhite4 = PosCommands.POS_Set_PrtInit()
                sendBytes(bytesTextWhite4)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun printZplWithConnection(context: Context, copies: Int) {
        // The saved address is read up front so a failed open can reconnect to the last picked
        // device. connection must already be set, for example by connectBluetoothDevice, because
        // it is dereferenced with !! before the try can help.
        val deviceId = PrefsStore.getString("SHARED_CONNECTED_BLUETOOTH", "")
        var connectSuccess = false
        try {
            connection!!.open()
            connectSuccess = true
        } catch (e: ConnectionException) {
            Toast.makeText(
                context,
                e.message + ", Try to connecting",
                Toast.LENGTH_LONG
            ).show()
            // On failure, connectBluetoothDevice opens a new connection synchronously, and its
            // ConnectCallback calls this method again on success, so the retry prints through its
            // own call.
            connectBluetoothDevice(
                deviceId,
                ConnectCallback(context, copies)
            )
        }

        // The buffer and cursor are copied before the background job starts, so later initPrinter
        // or append calls on the shared fields cannot change what this job sends.
        val currentZPLCommands = zplCommands
        val currentZPLHeight = zplYPosition

        // Only the call whose own open succeeded sends data; after a reconnect, the nested call
        // from ConnectCallback does the sending.
        if (connectSuccess && connection!!.isOpen) {
            val notificationManager: NotificationManager =
                (context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
            val nb: NotificationCompat.Builder =
                NotificationCompat.Builder(
                    context.applicationContext,
                    "Print"
                )

            // An ongoing, non-auto-cancel notification with an indeterminate bar (setProgress with
            // true) stays until the print task removes it by id 101.
            nb.setOngoing(true)
            nb.setSmallIcon(NotifTools.getNotificationIcon())
            nb.setContentTitle("Sending data to printer")
            nb.setDefaults(Notification.DEFAULT_ALL)
            nb.setProgress(100, 0, true)
            nb.setAutoCancel(false)

            // From Android O, a notification needs a channel that exists. Creating the "Print"
            // channel again with the same id has no effect, so doing it on every print is
            // harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val appName: String =
                    (context.applicationContext.getString(context.applicationContext.applicationInfo.labelRes)
                            + " Print")
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel =
                    NotificationChannel("Print", appName, importance)
                notificationManager.createNotificationChannel(notificationChannel)
                notificationManager.notify(101, nb.build())
            } else {
                nb.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                notificationManager.notify(101, nb.build())
            }

            AppTools.showToast(context, "Sending data to printer", 1)

            // printZplTask writes the label once per copy and removes the notification with id
            // 101 on every exit.
            GlobalScope.launch(Dispatchers.IO) {
                printZplTask(currentZPLHeight, currentZPLCommands, copies, context, notificationManager, 101)
            }
        }
    }

    fun printImage(
        bitmap: Bitmap,
        heightCoordinate: Int,
        drawLogo: Boolean = false,
        centerImage: Boolean = true,
    ) {
        // Sunmi and Woosim kinds share one routine, which splits again inside. drawLogo selects
        // the logo layout, while other images are scaled by heightCoordinate or the organization's
        // printimagewidth.
        if (isNoPrinterSelected()) printImageGeneric(
            bitmap, heightCoordinate, drawLogo, centerImage
        ) else if (isJanzPrinter()) printImageJanz(
            bitmap, heightCoordinate, drawLogo, centerImage
        ) else if (isSunmiPrinter() || isWoosimPrinter()) printImageSunmiWoosim(
            bitmap, heightCoordinate, drawLogo, centerImage
        ) else if (isZebraPrinter()) printImageZpl(
            bitmap, heightCoordinate, drawLogo, centerImage
        )
    }

    fun printImageZpl(
        bitmap: Bitmap,
        heightCoordinate: Int,
        drawLogo: Boolean,
        centerImage: Boolean,
    ) {
        // Graphics are sent uncompressed, and the blackness threshold defaults to 90 unless
        // print_extra_settings sets blacknessLimitPercentage to something that parses as an Int.
        val compressGraphics = false
        val defaultBlacknessPercentage = 90

        // Logo mode ignores the stored layout. It places the cropped image at x 200 on the current
        // cursor and moves the cursor by the height of the uncropped bitmap.
        if (drawLogo) {
            val cutBitmap = ImageHelper.cropWhiteBorders(bitmap)
            val coordinateAndAlignment = "200,$zplYPosition"
            val blacknessLimitPercentage =
                getExtraSetting("blacknessLimitPercentage", defaultBlacknessPercentage)
                    .toString().toIntOrNull() ?: defaultBlacknessPercentage
            val zplForImage =
                ZplImage.getZplCode(cutBitmap, coordinateAndAlignment, compressGraphics, blacknessLimitPercentage)
            zplCommands += zplForImage
            zplYPosition += bitmap.height
            DebugLog.logDebug(
                "PrinterUtils",
                "generateZPL",
                "ZPLCurrentHeightCoordinate: $zplYPosition"
            )
        } else {
            // An organization-wide printimagewidth takes priority: the cropped image is scaled to
            // that width, with a height kept in proportion to the uncropped bitmap. Without it,
            // scaleToFit uses heightCoordinate and 200.
            val printImageWidth =
                ControllerDb.readItemOrganization("printimagewidth")
                    .toString().toIntOrNull()
            val pojoBodyPrint =
                (ControllerDb.readValue("DB_POJO_BODY_PRINT")
                    ?: PojoBodyPrint()) as PojoBodyPrint
            val cutBitmap = ImageHelper.cropWhiteBorders(bitmap)
            var resizedBitmap = if (printImageWidth != null) {
                val height =
                    ImageHelper.proportionalHeight(
                        bitmap.width,
                        bitmap.height,
                        printImageWidth
                    )
                Bitmap.createScaledBitmap(cutBitmap, printImageWidth, height, true)
            } else ImageHelper.scaleToFit(cutBitmap, heightCoordinate, 200)
            // Stored width and height apply only when printimagewidth is absent, and each one
            // replaces its own side without keeping the aspect ratio. For example, a 200x150 image
            // with stored width 300 and height -1 becomes 300x150.
            if (printImageWidth == null && (pojoBodyPrint.width > 0 || pojoBodyPrint.height > 0)) {
                val newWidth = if (pojoBodyPrint.width > 0) pojoBodyPrint.width else {
                    resizedBitmap.width
                }
                val newHeight = if (pojoBodyPrint.height > 0) pojoBodyPrint.height else {
                    resizedBitmap.height
                }
                resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, true)
            }
            cutBitmap.recycle()

            // x comes from the stored layout if it is at least 0, otherwise 0 when printimagewidth
            // is set, otherwise 200.
            val defaultX = if (pojoBodyPrint.x > -1) pojoBodyPrint.x
            else if (printImageWidth != null) 0 else 200

            val defaultY =
                if (pojoBodyPrint.y > -1) pojoBodyPrint.y else zplYPosition
            val coordinateAndAlignment = "$defaultX,$defaultY"
            val blacknessLimitPercentage =
                getExtraSetting("blacknessLimitPercentage", defaultBlacknessPercentage)
                    .toString().toIntOrNull() ?: 90
            val zplForImage =
                ZplImage.getZplCode(resizedBitmap, coordinateAndAlignment, compressGraphics, blacknessLimitPercentage)
            zplCommands += zplForImage
            // With a stored y, the cursor jumps to that y plus the image height, so y 50 and
            // height 120 give 170 whatever the cursor was before. Otherwise the cursor just grows
            // by the image height.
            if (pojoBodyPrint.y > -1) zplYPosition = defaultY + resizedBitmap.height
            else zplYPosition += resizedBitmap.height
            resizedBitmap.recycle()
            DebugLog.logDebug(
                "PrinterUtils",
                "generateZPL",
                "ZPLCurrentHeightCoordinate: $zplYPosition"
            )
        }
    }

    fun printImageGeneric(
        bitmap: Bitmap,
        heightCoordinate: Int,
        drawLogo: Boolean,
        centerImage: Boolean,
    ) {
        EscPosCommands.initPrinter()
        // The logo branch draws onto two 384x100 white canvases at offset (150, 100); centerImage
        // picks the one holding the cropped copy, and the other holds the uncropped resized image.
        val data: ByteArray = if (drawLogo) {

            val resized = ImageResizer.resize(bitmap)
            val cropBitmap = ImageHelper.cropWhiteBorders(resized)

            val positionLeftCoordinate = 150f
            val positionTopCoordinate = 100f
            val bitmapCentered = createBlankBitmap()
            val canvasCentered = Canvas(bitmapCentered)
            canvasCentered.drawBitmap(cropBitmap, positionLeftCoordinate, positionTopCoordinate, null)

            val alignedBitmap = createBlankBitmap()
            val canvasAligned = Canvas(alignedBitmap)
            canvasAligned.drawBitmap(resized, positionLeftCoordinate, positionTopCoordinate, null)

            if (centerImage) BitmapRaster.toRasterBytes(bitmapCentered, bitmapCentered.width, 0)
            else BitmapRaster.toRasterBytes(alignedBitmap, alignedBitmap.width, 0)
        } else {

            val resizedBitmap = ImageResizer.resize(bitmap)

            // With printimagewidth set, the original bitmap is scaled to that width, with a height
            // taken from the resized bitmap's proportions. Otherwise the resized bitmap goes
            // through scaleToFit.
            val printImageWidth =
                ControllerDb.readItemOrganization("printimagewidth")
                    .toString().toIntOrNull()
            val cutBitmap: Bitmap =
                if (printImageWidth != null) {
                    val height =
                        ImageHelper.proportionalHeight(
                            resizedBitmap.width,
                            resizedBitmap.height,
                            printImageWidth
                        )
                    Bitmap.createScaledBitmap(bitmap, printImageWidth, height, true)
                } else ImageHelper.scaleToFit(resizedBitmap, heightCoordinate, 200)
            val cropBitmap = ImageHelper.cropWhiteBorders(cutBitmap)
            val blankBitmap = createBlankBitmapWithHeight(cropBitmap.height + 10)
            val canvas = Canvas(blankBitmap)
            // The cropped image is centred on a canvas 384 wide and 10 taller. A 200x80 crop sits
            // on a 384x90 canvas at left (384 - 200) / 2 = 92 and top (90 - 80) / 2 = 5.
            val leftPosition = ((blankBitmap.width - cropBitmap.width) / 2).toFloat()
            val topPosition = ((blankBitmap.height - cropBitmap.height) / 2).toFloat()
            canvas.drawBitmap(cropBitmap, leftPosition, topPosition, null)
            BitmapRaster.toRasterBytes(blankBitmap, blankBitmap.width, 0)
        }
        // Raster bytes go between the page-mode and standard-mode commands, so the printer is back
        // in standard mode for any text that follows.
        val setParameter = EscPosCommands.setPageMode()
        sendBytes(setParameter)
        sendBytes(data)
        val returnText = EscPosCommands.PM_setStdMode()
        sendBytes(returnText)
    }

    fun printImageSunmiWoosim(
        bitmap: Bitmap,
        heightCoordinate: Int,
        drawLogo: Boolean,
        centerImage: Boolean,
    ) {
        val cropBitmap: Bitmap
        val data: ByteArray
        // The byte data is built for both kinds: logos fill an area 384 wide and 70 high from x 0,
        // and other images fill an area 384 wide from x 92 at the cropped height.
        if (drawLogo) {
            val resized = ImageResizer.resize(bitmap)
            cropBitmap = ImageHelper.cropWhiteBorders(resized)
            data = BitmapEncoder.printBitmapArea(0, 0, 384, 70, cropBitmap)
        } else {
            cropBitmap = ImageHelper.cropWhiteBorders(ImageHelper.scaleToFit(bitmap, heightCoordinate, 200))
            data = BitmapEncoder.printBitmapArea(92, 0, 384, cropBitmap.height, cropBitmap)
        }
        // The isSunmiPrinter kind resizes and crops the cropped image again and prints it through
        // PrintHelper, leaving data unused; only the other kind sends data, wrapped in page mode.
        if (isSunmiPrinter()) {
            val sunmiBitmap: Bitmap = if (drawLogo) {
                val resized = ImageResizer.resize(cropBitmap)
                ImageHelper.cropWhiteBorders(resized)
            } else {
                val gray = ImageResizer.resize(cropBitmap)
                ImageHelper.cropWhiteBorders(ImageHelper.scaleToFit(gray, heightCoordinate, 200))
            }
            PrintHelper.getInstance().printBitmap(sunmiBitmap)
        } else {
            val setParameter = EscPosCommands.setPageMode()
            sendBytes(setParameter)
            sendBytes(data)
            val returnText = EscPosCommands.PM_setStdMode()
            sendBytes(returnText)
        }
    }


    fun printTextEscPos(body: String) {
        // Same text call as printTextWoosim except the fifth argument, 2 here and 0 there.
        val bytesText = PosCommands.POS_Print_Text(body, "UTF-8", 0, 0, 2, 1)
        sendBytes(bytesText)
    }

    fun printTextWoosim(body: String) {
        val bytesText = PosCommands.POS_Print_Text(body, "UTF-8", 0, 0, 0, 1)
        sendBytes(bytesText)
    }

    fun printTextSunmi(body: String) {
        PrintHelper.getInstance().printText(body, 0, 18.2f, true, false)
    }

    fun printTextJanz(body: String) {
        // The right-spacing command goes before every text call on this kind, and the text always
        // ends with a newline.
        val selectChineseByte = TextCommands.POS_SetRightSpacing(1)
        sendBytes(selectChineseByte)

        val bytesText = TextCommands.POS_S_TextOut(body + "\n", 0, 0, 1, 1, 0)
        sendBytes(bytesText)

    }

    fun printFooter(footer: String, titleFooter: String) {
        // Dispatches on the selected printer kind; with an unrecognised id no footer is printed.
        if (isNoPrinterSelected()) printFooterDefault(
            footer, titleFooter
        ) else if (isSunmiPrinter()) printFooterSunmi(
            footer, titleFooter
        ) else if (isWoosimPrinter()) printFooterWoosim(
            footer, titleFooter
        ) else if (isJanzPrinter()) printFooterJanz(
            footer, titleFooter
        ) else if (isZebraPrinter()) printFooterZPL(
            footer, titleFooter
        )
    }

    fun printFooterDefault(footer: String, titleFooter: String) {
        // The first command sent is bold off, then underline on for the title; the title goes
        // through printBody, so it is left aligned and skipped when blank or "null".
        val alignLeft = PosCommands.POS_Set_Bold(0)
        sendBytes(alignLeft)
        val doubleSizeMultiple = PosCommands.POS_Set_UnderLine(1)
        sendBytes(doubleSizeMultiple)
        printBody(titleFooter, "left")

        val doubleSizeMultiple2 = PosCommands.POS_Set_UnderLine(0)
        sendBytes(doubleSizeMultiple2)
        // A line of spaces is printed with underline already turned off, separating the underlined
        // title from the footer text before the two trailing feeds.
        val str = "                                "
        val bytesTextWhite5 = PosCommands.POS_Print_Text(str, "UTF-8", 0, 0, 2, 1)
        sendBytes(bytesTextWhite5)
        printBody(footer, "left")

        feedLineEscPos()
        feedLineEscPos()
    }

    fun printFooterSunmi(footer: String, titleFooter: String) {
        // Title and footer are two PrintHelper text calls at size 18.2 that differ only in their
        // last flag, followed by two line wraps.
        PrintHelper.getInstance().printText(titleFooter, 0, 18.2f, true, true)
        PrintHelper.getInstance().printText(footer, 0, 18.2f, true, false)
        PrintHelper.getInstance().lineWrap(2)
    }

    fun printFooterWoosim(footer: String, titleFooter: String) {
        val alignLeft = PosCommands.POS_Set_Bold(0)
        sendBytes(alignLeft)
        val doubleSizeMultiple = PosCommands.POS_Set_UnderLine(1)
        sendBytes(doubleSizeMultiple)
        // The underlined title and the footer are printed with the same text settings; the
        // footer's two added newlines act as the trailing feed.
        val bytesTextWhite6 =
            PosCommands.POS_Print_Text(titleFooter, "UTF-8", 0, 0, 2, 1)
        sendBytes(bytesTextWhite6)
        val doubleSizeMultiple2 = PosCommands.POS_Set_UnderLine(0)
        sendBytes(doubleSizeMultiple2)
        val str1 = footer + "\n\n"
        val bytesTextWhite7 =
            PosCommands.POS_Print_Text(str1, "UTF-8", 0, 0, 2, 1)
        sendBytes(bytesTextWhite7)
    }

    fun printFooterJanz(footer: String, titleFooter: String) {
        val stringBuilder = StringBuilder()
        val alignLeft = PosCommands.POS_Set_Bold(0)
        sendBytes(alignLeft)
        val doubleSizeMultiple = PosCommands.POS_Set_UnderLine(1)
        sendBytes(doubleSizeMultiple)

        val selectChineseByte = TextCommands.POS_SetRightSpacing(1)
        sendBytes(selectChineseByte)
        // The title's text call passes 128 as the last argument, while the footer's passes 0.
        val bytesText = TextCommands.POS_S_TextOut(
            "$titleFooter\n", 0, 0, 1, 1, 128
        )
        sendBytes(bytesText)

        // The footer ends up with three newlines: two appended here and one more in the text
        // template below.
        stringBuilder.append(footer).append("\n").append("\n")

        val selectChineseByte2 = TextCommands.POS_SetRightSpacing(1)
        sendBytes(selectChineseByte2)
        val bytesText1 = TextCommands.POS_S_TextOut(
            "${stringBuilder}\n", 0, 0, 1, 1, 0
        )
        sendBytes(bytesText1)
    }

    fun feedPaper() {
        // Each kind's single-line feed; with an unrecognised printer id nothing is fed.
        if (isNoPrinterSelected()) feedLineEscPos() else if (isSunmiPrinter()) feedLineSunmi() else if (isWoosimPrinter()) feedLineWoosim() else if (isJanzPrinter()) feedLineJanz() else if (isZebraPrinter()) feedLineZPL()
    }

    fun feedLineEscPos() {
        val textLine = TextCommands.POS_FeedLine()
        sendBytes(textLine)
    }

    fun feedLineSunmi() {
        PrintHelper.getInstance().lineWrap(1)
    }

    fun feedLineWoosim() {
        val textLine = TextCommands.POS_FeedLine()
        sendBytes(textLine)
    }

    fun feedLineJanz() {
        // This kind feeds by printing a bare newline through the text command instead of a feed
        // command.
        val fontTextLine = TextCommands.POS_S_TextOut("\n", 0, 0, 1, 1, 0)
        sendBytes(fontTextLine)
    }

    fun printImageJanz(
        bitmap: Bitmap,
        heightCoordinate: Int,
        drawLogo: Boolean,
        centerImage: Boolean,
    ) {
        // The init command is sent both before and after the image, so styles set earlier are
        // cleared and none carry on to later text.
        val bytesRasterBegin = EscPosCommands.initPrinter()
        sendBytes(bytesRasterBegin)

        // The logo layout matches printImageGeneric: two 384x100 canvases with the drawing at
        // offset (150, 100), and centerImage choosing between the cropped and uncropped copy.
        val data: ByteArray = if (drawLogo) {

            val resized: Bitmap = ImageResizer.resize(bitmap)
            val cropBitmap = ImageHelper.cropWhiteBorders(resized)

            val positionLeftCoordinate = 150f
            val positionTopCoordinate = 100f
            val bitmapCentered: Bitmap = createBlankBitmap()
            val canvasCentered = Canvas(bitmapCentered)
            canvasCentered.drawBitmap(cropBitmap, positionLeftCoordinate, positionTopCoordinate, null)

            val alignedBitmap = createBlankBitmap()
            val canvasAligned = Canvas(alignedBitmap)
            canvasAligned.drawBitmap(resized, positionLeftCoordinate, positionTopCoordinate, null)

            if (centerImage) BitmapRaster.toRasterBytes(bitmapCentered, bitmapCentered.width, 0)
            else BitmapRaster.toRasterBytes(alignedBitmap, alignedBitmap.width, 0)
        } else {

            // The scaled, cropped image is centred on a 384-wide canvas 10 dots taller than
            // itself, as in printImageGeneric, for example at left 92 and top 5 for a 200x80
            // image.
            val resizeImage =
                ImageHelper.cropWhiteBorders(ImageHelper.scaleToFit(bitmap, heightCoordinate, 200))
            val cropBitmap =
                createBlankBitmapWithHeight(resizeImage.height + 10)
            val canvas = Canvas(cropBitmap)
            val leftPosition = ((cropBitmap.width - resizeImage.width) / 2).toFloat()
            val topPosition = ((cropBitmap.height - resizeImage.height) / 2).toFloat()
            canvas.drawBitmap(resizeImage, leftPosition, topPosition, null)
            BitmapRaster.toRasterBytes(cropBitmap, cropBitmap.width, 0)
        }

        val setParameter = EscPosCommands.setPageMode()
        sendBytes(setParameter)
        sendBytes(data)

        val returnText = EscPosCommands.PM_setStdMode()
        sendBytes(returnText)

        val bytesRasterEnd = EscPosCommands.initPrinter()
        sendBytes(bytesRasterEnd)
    }


    fun printTitleZPL(title: String) {
        // Centering assumes an 800-dot label and a width of titleTextSize per character. "INVOICE"
        // (7 characters) gives (800 - 490) / 2 = 155, while titles over 11 characters give a
        // negative x.
        val centerPosition = (800 - (titleTextSize * title.length)) / 2
        zplCommands += "^FO$centerPosition,$zplYPosition" +
                "^$titleFontName,${titleTextSize}^FD$title^FS"
        // The cursor moves down by lineHeight (30), not by the 70-dot title height.
        zplYPosition += this.lineHeight
        DebugLog.logDebug(
            "PrinterUtils",
            "printTitleZPL",
            "ZPLCurrentHeightCoordinate: $zplYPosition"
        )

    }

    fun printTitleJanz(title: String) {

        // Init resets the printer, then center alignment and right spacing apply to the title. The
        // text carries a blank line before and after it plus one more newline.
        val bytesRasterBegin = EscPosCommands.initPrinter()
        sendBytes(bytesRasterBegin)

        val stringBuilder = StringBuilder()
        // Center alignment is not reset inside this method; later printBody calls send their own
        // alignment.
        val setFontParameterVariants = PosCommands.POS_S_Align(1)
        stringBuilder.append("\n").append(title).append("\n")
        sendBytes(setFontParameterVariants)

        val selectChineseByte = TextCommands.POS_SetRightSpacing(1)
        sendBytes(selectChineseByte)
        val strData = TextCommands.POS_S_TextOut(
            "${stringBuilder}\n", 0, 1, 1, 1, 0
        )
        sendBytes(strData)

        val alignLeft = PosCommands.POS_Set_Bold(0)
        sendBytes(alignLeft)

        val bytesRasterEnd = PosCommands.POS_Set_LF()
        sendBytes(bytesRasterEnd)
    }

    fun printTitle(title: String) {
        // Each kind has its own title routine; the no-printer and isWoosimPrinter versions send
        // identical bytes.
        if (isNoPrinterSelected()) printTitleEscPos(title) else if (isSunmiPrinter()) printTitleSunmi(
            title
        ) else if (isWoosimPrinter()) printTitleWoosim(title) else if (isJanzPrinter()) printTitleJanz(
            title
        ) else if (isZebraPrinter()) printTitleZPL(title)

    }

    fun printTitleWoosim(title: String) {

        val bytesRasterBegin = EscPosCommands.initPrinter()
        sendBytes(bytesRasterBegin)

        val setFontParameterVariants = PosCommands.POS_S_Align(1)
        sendBytes(setFontParameterVariants)
        val bytesTextWhite8 =
            PosCommands.POS_Print_Text("\n$title\n", "UTF-8", 2, 2, 2, 1)
        sendBytes(bytesTextWhite8)

        val alignLeft = PosCommands.POS_Set_Bold(0)
        sendBytes(alignLeft)

        val bytesRasterEnd = PosCommands.POS_Set_LF()
        sendBytes(bytesRasterEnd)
    }

    fun printTitleSunmi(title: String) {
        // Printed through PrintHelper at size 30 with alignment 1, followed by one line wrap.
        PrintHelper.getInstance().printText(title, 1, 30.0f, true, false)
        PrintHelper.getInstance().lineWrap(1)
    }

    fun printTitleEscPos(title: String) {

        // Init, center alignment, a double-size title between newlines, bold off and a final line
        // feed, in that order.
        val bytesRasterBegin = EscPosCommands.initPrinter()
        sendBytes(bytesRasterBegin)

        val setFontParameterVariants = PosCommands.POS_S_Align(1)
        sendBytes(setFontParameterVariants)
        val bytesTextWhite9 =
            PosCommands.POS_Print_Text("\n$title\n", "UTF-8", 2, 2, 2, 1)
        sendBytes(bytesTextWhite9)

        val alignLeft = PosCommands.POS_Set_Bold(0)
        sendBytes(alignLeft)

        val bytesRasterEnd = PosCommands.POS_Set_LF()
        sendBytes(bytesRasterEnd)
    }

    fun printBodyZPL(body: String) {
        // The stored layout is read on every call; when nothing is stored, a fresh PojoBodyPrint
        // supplies the defaults.
        val storedBodyPrint = ControllerDb.readValue("DB_POJO_BODY_PRINT")
        val pojoBodyPrint =
            (storedBodyPrint
                ?: PojoBodyPrint()) as PojoBodyPrint

        val defaultX = if (pojoBodyPrint.textXPosition > -1) pojoBodyPrint.textXPosition
        else defaultXPosition

        // A stored textYPosition of 0 or more moves the cursor there before printing; it is reset
        // below so it affects only this one call.
        if (pojoBodyPrint.textYPosition > -1) zplYPosition = pojoBodyPrint.textYPosition

        val currentDefaultTextSize =
            if (pojoBodyPrint.textSize > -1) pojoBodyPrint.textSize else defaultTextSize

        var orientationText = "L"
        // With a stored width, the text goes into a one-line ^FB block of that width, justified by
        // alignment. Any unknown alignment value stays "L".
        if (pojoBodyPrint.width > 0) {
            when (pojoBodyPrint.alignment) {
                "center" -> orientationText = "C"
                "left" -> orientationText = "L"
                "right" -> orientationText = "R"
            }

            // ^FH turns on hex escapes with the default underscore indicator, so in this branch an
            // underscore followed by two hex digits in body is decoded rather than printed as is.
            zplCommands += "^FO$defaultX,$zplYPosition" + "^$fontName,$currentDefaultTextSize" +
                    "^FB${pojoBodyPrint.width},1,0,$orientationText^FH^FD$body^FS"
        } else {
            zplCommands += "^$fontName,$currentDefaultTextSize" +
                    "^FO$defaultX,$zplYPosition,^FD$body^FS"
        }

        // The cursor moves only when newLine is true, by the text size plus the stored lineHeight.
        // For example, textSize -1 falls back to 30, and with lineHeight 5 the cursor moves 35.
        if (pojoBodyPrint.newLine) zplYPosition += currentDefaultTextSize + pojoBodyPrint.lineHeight
        // Writing back textYPosition -1 makes the absolute y one-shot. Nothing is written when no
        // layout was stored.
        if (storedBodyPrint != null) {
            pojoBodyPrint.textYPosition = -1
            ControllerDb.writeValue(pojoBodyPrint, "DB_POJO_BODY_PRINT")
        }
        DebugLog.logDebug("PrinterUtils", "printBodyZPL", "ZPLCurrentHeightCoordinate: $zplYPosition")
    }

    fun printCenteredTextZPL(data: String, pojoBodyPrint: PojoBodyPrint) {
        // Centers data in a 600-dot block from x 0. ^FH\ makes the backslash the hex-escape
        // indicator, and the cursor moves by textSize.
        zplCommands += "\n^FO0,$zplYPosition^CF0,${pojoBodyPrint.textSize}^FB600,1,0,C^FH\\^FD$data^FS\n"
        zplYPosition += pojoBodyPrint.textSize
    }

    fun printSevenColumnRowZPL(data: Map<String, Any?>, pojoBodyPrint: PojoBodyPrint) {
        // The keys "0" to "6" map to fixed right-justified columns at font height 20. A missing
        // key is printed as the text "null", because the string template turns a null into "null".
        zplCommands += "\n^FO90,$zplYPosition^CF0,20^FB29,1,0,R^FH\\^FD${data["0"]}" +
                "^FS\n^FO124,$zplYPosition^CF0,20^FB39,1,0,R^FH\\^FD${data["1"]}" +
                "^FS\n^FO168,$zplYPosition^CF0,20^FB49,1,0,R^FH\\^FD${data["2"]}" +
                "^FS\n^FO223,$zplYPosition^CF0,20^FB39,1,0,R^FH\\^FD${data["3"]}" +
                "^FS\n^FO266,$zplYPosition^CF0,20^FB69,1,0,R^FH\\^FD${data["4"]}" +
                "^FS\n^FO330,$zplYPosition^CF0,20^FB99,1,0,R^FH\\^FD${data["5"]}" +
                "^FS\n^FO419,$zplYPosition^CF0,20^FB129,1,0,R^FH\\^FD${data["6"]}^FS"
        // The cursor moves by the stored textSize, even though the row is drawn at height 20.
        zplYPosition += pojoBodyPrint.textSize
    }

    fun printThreeColumnRowZPL(data: Map<String, Any?>, pojoBodyPrint: PojoBodyPrint) {
        // Three right-justified columns at fixed x positions 135, 245 and 430; missing keys print
        // "null".
        zplCommands += "\n^FO135,$zplYPosition^CF0,20^FB100,1,0,R^FH\\^FD${data["0"]}" +
                "^FS\n^FO245,$zplYPosition^CF0,20^FB140,1,0,R^FH\\^FD${data["1"]}" +
                "^FS\n^FO430,$zplYPosition^CF0,20^FB140,1,0,R^FH\\^FD${data["2"]}^FS\n"
        zplYPosition += pojoBodyPrint.textSize
    }

    fun printProductRowZPL(data: Map<String, Any?>, pojoBodyPrint: PojoBodyPrint) {
        // Reads the keys "no", "prod" and "jumlah": the first two are left-justified and the last
        // is right-justified.
        zplCommands += "\n^FO4,$zplYPosition^CF0,20^FB30,1,0,L^FH\\^FD${data["no"]}" +
                "^FS\n^FO32,$zplYPosition^CF0,20^FB460,1,0,L^FH\\^FD${data["prod"]}" +
                "^FS\n^FO460,$zplYPosition^CF0,20^FB80,1,0,R^FH\\^FD${data["jumlah"]}^FS\n"
        zplYPosition += pojoBodyPrint.textSize
    }

    fun finishZpl() {
        // Closes the label started by initPrinter's "^XA"; it should come last so the buffer ends
        // with the closing command.
        zplCommands += "^XZ"
    }


    fun printFooterZPL(footer: String, titleFooter: String) {
        // The title and a row of underscores of the same length are drawn at the same point, so
        // the second overprints the first as an underline; "Notes" gets "_____".
        zplCommands += "^FO$defaultXPosition,$zplYPosition" +
                "^$fontName,$defaultTextSize^FD$titleFooter^FS"
        val pipeLine = StringBuilder()
        for (c in titleFooter.toCharArray()) pipeLine.append("_")
        zplCommands += "^FO$defaultXPosition,$zplYPosition" +
                "^$fontName,$defaultTextSize^FD$pipeLine^FS"
        // The cursor moves one lineHeight, then the footer body and two blank feeds follow.
        zplYPosition += this.lineHeight
        DebugLog.logDebug("PrinterUtils", "printFooterZPL", "ZPLCurrentHeightCoordinate: $zplYPosition")

        printBodyZPL(footer)
        feedLineZPL()
        feedLineZPL()
    }

    fun feedLineZPL() {
        // The stored height, also used for barcode and image sizing, doubles as the feed distance
        // when it is above 0; otherwise lineHeight (30) is used.
        val pojoBodyPrint =
            (ControllerDb.readValue("DB_POJO_BODY_PRINT")
                ?: PojoBodyPrint()) as PojoBodyPrint
        if (pojoBodyPrint.height > 0) {
            zplYPosition += pojoBodyPrint.height
        } else {
            zplYPosition += this.lineHeight
        }
        // A single-space field at font height 1 is placed at the new cursor position.
        zplCommands += "^$fontName,1" + "^FO0,$zplYPosition,^FD ^FS"
        DebugLog.logDebug("PrinterUtils", "feedLineZPL", "ZPLCurrentHeightCoordinate: $zplYPosition")
    }


    val requestConnectDevice: Int
        get() = REQUEST_CONNECT_DEVICE
    val requestEnableBt: Int
        get() = REQUEST_ENABLE_BT


    /**
     * An empty SHARED_PRINTER_ID counts as no printer selected, which still routes output through
     * the generic byte commands and bluetoothService.
     */
    fun isNoPrinterSelected() = isPrinterType("")


    /**
     * BluetoothAdapter.checkBluetoothAddress accepts only upper-case colon-separated form such as
     * "00:11:22:AA:BB:CC".
     */
    fun isValidAddress(address: String) = BluetoothAdapter.checkBluetoothAddress(address)

    fun isSunmiPrinter() = isPrinterType("sunmi_v2")

    fun isWoosimPrinter() = isPrinterType("woosim")

    fun isJanzPrinter() = isPrinterType("janz")

    fun isZebraPrinter() = isPrinterType("zebrazd230")

    /**
     * The preference is read again on every call, so changing the printer id takes effect at the
     * next dispatch, even in the middle of a sequence of print calls.
     */
    fun isPrinterType(name: String) =
        PrefsStore.getString("SHARED_PRINTER_ID", "") == name


    fun isBluetoothEnabled(): Boolean {
        // getDefaultAdapter returns null on devices without Bluetooth, and the !! below then
        // throws.
        if (bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter!!.isEnabled
    }

    fun isPrinterConnected(): Boolean {
        if (isZebraPrinter()) {
            // ZPL printers count as connected only with an open connection. Other kinds need
            // bluetoothService to exist, since it is dereferenced with !!, so
            // ensureBluetoothService must run first.
            if (connection != null && connection!!.isOpen) return true
        } else {
            if (bluetoothService!!.state == BluetoothService.STATE_CONNECTED) return true
        }
        return false
    }

    /**
     * For ZPL, an open connection is reused and otherwise opened synchronously. For byte printers,
     * connect starts in the background and onNotConnected is reported at once. When the service
     * later reaches STATE_CONNECTED, the handler calls onConnected on the same listener, so a
     * caller can receive onNotConnected followed by onConnected.
     */
    @SuppressLint("MissingPermission")
    fun connectDevice(address: String, listener: PrinterConnectionCallback) {
        connectionListener = listener
        if (isZebraPrinter()) {
            if (connection != null && connection!!.isOpen) listener.onConnected()
            else connectBluetoothDevice(address, listener)
        } else {
            val device = bluetoothAdapter?.getRemoteDevice(address)
            // A null device, which happens while bluetoothAdapter has not been fetched yet, is
            // reported as connected.
            if (device == null || bluetoothService!!.state == BluetoothService.STATE_CONNECTED) {
                listener.onConnected()
            } else {
                DebugLog.logDebug(
                    PrinterUtils::class.java.simpleName,
                    "isDeviceConnected",
                    "try to connect"
                )
                bluetoothService!!.connect(device)
                listener.onNotConnected()
            }
        }
    }

    fun connectBluetoothDevice(macAddress: String, listener: PrinterConnectionCallback) {
        // Any earlier connection is closed first. open() blocks the calling thread, and the
        // listener is called synchronously, before this method returns.
        closeConnection()
        connection = null
        val bluetoothConnection: Connection = BluetoothConnection(macAddress)
        connection = bluetoothConnection
        try {
            bluetoothConnection.open()
            listener.onConnected()
        } catch (e: ConnectionException) {
            // The listener hears of the failure before the failed connection is closed and
            // cleared.
            listener.onNotConnected()
            closeConnection()
        }
    }

    fun requestBluetoothPermission(activity: AppCompatActivity, target: PojoAction) {
        // Before Android 12 (S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are not runtime permissions,
        // so the enable request is made directly. The pending action is saved first so
        // handleActivityResult can read it back after the activity returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            ControllerDb.writeValue(target, "DB_POJO_ACTION_PRINT")
            activity.startActivityForResult(intent, requestEnableBt)
            return
        }
        // On S and later, both permissions are checked; PermissionListener saves the action and
        // asks to enable Bluetooth only when both are granted.
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            .withListener(PermissionListener(target, activity)).check()
    }

    /**
     * ZPL printers do not use BluetoothService, so no service is created for them. For other kinds
     * the service is created once and bound to handler, and later calls reuse it.
     */
    fun ensureBluetoothService(activity: AppCompatActivity): Boolean = if (isZebraPrinter()) true
    else {
        if (bluetoothService == null) {
            bluetoothService = BluetoothService(activity, handler)
        }
        bluetoothService != null
    }


    /**
     * Only the service state is checked; unlike sendBytes, being on the isSunmiPrinter kind does
     * not count as ready.
     */
    fun isPrinterReady(): Boolean = if (bluetoothService == null) {
        DebugLog.logDebug(
            PrinterUtils::class.java.simpleName,
            "isPrinterReady",
            "${TAG}Bluetooth service is NULL. Initial begins."
        )
        false
    } else if (bluetoothService!!.state != BluetoothService.STATE_CONNECTED) {
        DebugLog.logDebug(
            PrinterUtils::class.java.simpleName, "isPrinterReady",
            "$TAG try print send data string"
        )
        val context = PaketDriverV2App.instance.applicationContext
        DebugLog.logDebugContext(context, "Belum terhubung ke printer")
        false
    } else true

    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        activity: AppCompatActivity,
    ) {
        if (requestCode == requestConnectDevice) {
            // Both branches read the pending action and remove it before checking resultCode, so a
            // cancelled result drops the action.
            val action = (ControllerDb.readValue("DB_POJO_ACTION_PRINT")
                ?: PojoAction()) as PojoAction

            ControllerDb.removeOngoingOrSyncedTasks("DB_POJO_ACTION_PRINT")

            // -1 is Activity.RESULT_OK. An OK result must carry extras, because they are
            // dereferenced with !!, and a missing address becomes an empty string.
            if (resultCode == -1) {
                val extras = data?.extras
                val deviceAddress = extras!!.getString(
                    DeviceListActivity.EXTRA_DEVICE_ADDRESS
                ) ?: ""
                // The picked address is saved even if it fails validation, so a later reconnect
                // from printZplWithConnection uses this value.
                PrefsStore.putString("SHARED_CONNECTED_BLUETOOTH", deviceAddress)
                DebugLog.logDebug(
                    PrinterUtils::class.java.simpleName,
                    "onActivityResult",
                    "connect To device"
                )
                if (isValidAddress(deviceAddress)) {
                    val title = "Info"
                    val message = activity.getString(
                        R.string.connecting_to_device
                    )
                    val progressDialog: ProgressDialog? =
                        DialogHelper.showProgressDialog(activity, title, message)
                    // The coroutine runs on the main dispatcher under its own Job, which is passed
                    // into activityResultCoroutine and completed once that call returns.
                    val job = Job()
                    CoroutineScope(Dispatchers.Main + job).launch {
                        // Once connected, the stored action is printed on the picked printer
                        // (ConnectResultCallback -> ActionHandler.handlePrint, directPrint).
                        activityResultCoroutine(deviceAddress, activity, job, progressDialog, action)
                        job.complete()
                    }
                }
            }
        } else if (requestCode == requestEnableBt) {
            val action = (ControllerDb.readValue("DB_POJO_ACTION_PRINT")
                ?: PojoAction()) as PojoAction

            ControllerDb.removeOngoingOrSyncedTasks("DB_POJO_ACTION_PRINT")

            // Bluetooth is now enabled, so set up a session
            if (resultCode == -1) {
                if (ensureBluetoothService(activity)) {
                    // For ZPL, the device list opens when there is no connection or it is closed.
                    // The following check skips ZPL, so the list opens at most once.
                    if (isZebraPrinter()) {
                        if (connection == null) {
                            startDeviceListActivity(activity, action)
                        } else if (!connection!!.isOpen) {
                            startDeviceListActivity(activity, action)
                        }
                    }
                    // Byte printers open the device list only when not yet connected; if they are
                    // already connected, the action read above is not acted on here.
                    if (!(isZebraPrinter()
                                || bluetoothService!!.state == BluetoothService.STATE_CONNECTED)
                    ) {
                        startDeviceListActivity(activity, action)
                    }
                }
            }
        }
    }

    fun startDeviceListActivity(activity: AppCompatActivity, target: PojoAction) {
        val serverIntent = Intent(activity, DeviceListActivity::class.java)
        // The action is saved before launching so the requestConnectDevice branch of
        // handleActivityResult can read it back.
        ControllerDb.writeValue(target, "DB_POJO_ACTION_PRINT")
        activity.startActivityForResult(serverIntent, requestConnectDevice)
    }

    private fun sendBytes(bytes: ByteArray) {
        // Bytes are written only while the service is connected, or whenever the isSunmiPrinter
        // kind is selected; in that case a null service makes the safe call skip the write without
        // notice. Otherwise a short toast is shown and the bytes are dropped.
        if (bluetoothService?.state == BluetoothService.STATE_CONNECTED || isSunmiPrinter()) {
            bluetoothService?.write(bytes)
        } else {
            val context = PaketDriverV2App.instance.applicationContext
            AppTools.showToast(context, "Belum terhubung ke printer", Toast.LENGTH_SHORT)
        }
    }

    /**
     * Holds the pending action and activity so the permission result can continue the same print
     * request.
     */
    private class PermissionListener(
        private val action: PojoAction, private val activity: AppCompatActivity
    ) : MultiplePermissionsListener {
        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
            // When the permissions are denied but not permanently, nothing happens, and the action
            // is not saved.
            if (report.areAllPermissionsGranted()) {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                ControllerDb.writeValue(action, "DB_POJO_ACTION_PRINT")
                activity.startActivityForResult(intent, requestEnableBt)
            } else {
                if (report.isAnyPermissionPermanentlyDenied) showBluetoothPermissionDialog(activity)
            }
        }

        override fun onPermissionRationaleShouldBeShown(
            permissions: List<PermissionRequest>, token: PermissionToken
        ) {
            // Continues without a custom rationale, so the system permission dialog is shown
            // again.
            token.continuePermissionRequest()
        }
    }


    /**
     * A ditherScale of 0 returns the scale-to-fit text without querying the printer. Otherwise the
     * first five characters of the host identification pick a factor, and the percentage is factor
     * / ditherScale * 100, truncated. For example, factor 4.0 with scale 4 gives "dither
     * scale=100x100", and 2.0 with 3 gives 66. Host ids shorter than five characters give the
     * unknown-device text.
     */
    private fun getDitherScaleText(connection: Connection, ditherScale: Int): String = when (ditherScale) {
        0 -> "dither scale-to-fit"
        else -> {
            val host =
                ZplCommands.getVarValue("device.host_identification", connection)
            if (host.length >= 5) {
                val ditherX =
                    when (host.substring(0, 5)) {
                        "ZT230", "ZT410", "ZT220", "ZQ520", "ZD500", "ZD420", "QLn42" -> 4.0
                        "ZT420" -> 6.5
                        "QLn32", "iMZ32", "ZQ510" -> 3.0
                        "ZQ320" -> 2.83
                        "ZD410", "iMZ22", "QLn22" -> 2.0
                        else -> null
                    }
                // Prefixes not listed fall back to 100 percent.
                val ditherXScale: Double = if (ditherX != null) ((ditherX / ditherScale) * 100) else 100.0
                val ditherXScaleInt = ditherXScale.toInt()
                "dither scale=${ditherXScaleInt}x$ditherXScaleInt"
            } else "Unknown zebra device"
        }
    }

    /**
     * Returns the stored value only when the key exists and is non-null, else default. A stored
     * print_extra_settings that is not a Map throws ClassCastException at the cast.
     */
    fun getExtraSetting(key: String, default: Any?): Any? =
        run {
            val extraSettingsObject = ControllerDb.readItemOrganization("print_extra_settings")
            // A missing settings entry becomes an empty map, so every key falls back to its
            // default.
            val extraSettings = extraSettingsObject as MutableMap<String, Any?>? ?: mutableMapOf()

            if (extraSettings.containsKey(key) && extraSettings[key] != null) {
                extraSettings[key]
            } else default
        }

    fun printPdf(context: Context, printerConnection: Connection?, file: File) {
        // Runs on the IO dispatcher; the connection must be non-null, and any exception, including
        // the NullPointerException from !!, is only printed.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                printerConnection!!.open()
                // The dither text is derived from the first page width in inches but is only
                // logged; the PDF bytes are written raw. The connection is left open afterwards.
                val ditherScale = getDitherScaleText(printerConnection, readPdfPageWidth(file))
                DebugLog.logDebug("PrinterUtils", "printPdfZPL", ditherScale)
                printerConnection.write(file.readBytes())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun sendCustomZebraCommand(
        context: Context,
        printerConnection: Connection?,
        commandList: List<String>,
        listener: ValueSubmitter,
    ) {
        // Each command is written in list order as UTF-8 bytes, which is Kotlin's default for
        // toByteArray. A null connection makes every step a no-op, and a connection error stops
        // the remaining commands.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                printerConnection?.open()
                for (command in commandList) {
                    printerConnection?.write(command.toByteArray())
                }
            } catch (e: ConnectionException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Passed to connectBluetoothDevice by printZplWithConnection, so a successful reconnect reruns
     * printZplWithConnection with the same context and copy count.
     */
    private class ConnectCallback(
        private val context: Context,
        private val copies: Int,
    ) : PrinterConnectionCallback {
        override fun onNotConnected() {
            AppTools.showToast(
                context,
                "Tidak bisa terhubung ke Printer via bluetooth",
                Toast.LENGTH_LONG
            )
            // After the failure toast, the remembered device name is cleared.
            deviceName = null
        }

        override fun onConnected() = printZplWithConnection(context, copies)

    }
}
