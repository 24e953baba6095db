/*
 * Sends a ZPL label job over the shared PrinterUtils connection, which must already be open. It
 * briefly switches the printer's command language to ZPL and may override the label length.
 * Afterwards it restores both, clears PrinterUtils.printer and closes the connection. Connection
 * and unknown-language errors show a toast, and the progress notification is cancelled in every
 * case.
 */
package app.paket.mile.bluetoothprinter

import android.app.NotificationManager
import android.content.Context
import android.widget.Toast
import app.paket.mile.R
import app.sync.AppTools
import app.sync.DebugLog
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException
import printer.core.PrinterFactory
import printer.core.ZplCommands

suspend fun printZplTask(
    zplCurrentHeightCoordinate: Int,
    mainZplCode: String,
    copies: Int,
    context: Context,
    notifManager: NotificationManager,
    notifId: Int,
) {
    try {
        //setup printer
        PrinterUtils.printer = PrinterFactory.createPrinter(PrinterUtils.connection)

        val printerLanguage =
            ZplCommands.getVarValue("device.languages", PrinterUtils.connection)
        // The old language is kept in printerLanguage so the last step can restore it.
        if (printerLanguage != "zpl") PrinterUtils.printer!!.writeCommand("! U1 setvar \"device.languages\" \"zpl\"\r\n")

        //adjust label length for continuous/cut roll
        val extraSpace = PrinterUtils.getExtraSetting("highOutput", "").toString()
        if (extraSpace.isNotBlank()) {
            // With "auto", the height passed in is used, so 800 gives ^LL800; any other non-blank
            // setting is inserted verbatim. ^MNN selects continuous media and ^JUS saves the
            // configuration.
            val ll = if (extraSpace == "auto") zplCurrentHeightCoordinate else extraSpace
            PrinterUtils.printer!!.writeCommand("^XA^MNN^LL${ll}^XZ^XA^JUS^XZ")
        }
        DebugLog.logDebug("PrinterUtils", "printZPL2", "^XA^MNN^LL${zplCurrentHeightCoordinate}^XZ^XA^JUS^XZ")
        val zpl = mainZplCode.toByteArray(Charsets.UTF_8)
        // The same encoded bytes are written once per copy, so copies of zero or less sends no
        // label.
        for (i  in 0 until copies) {
            PrinterUtils.connection!!.write(zpl)
        }
        //reset label length for continuous/cut roll
        if (extraSpace.isNotBlank()) {
            var value: Any? = extraSpace
            if (extraSpace == "auto") {
                // In "auto" mode the length is reset to a fixed 240 instead of the height used for
                // printing.
                value = 240
            }
            // A failed reset is ignored so that the language restore and the connection close
            // still run.
            try {
                PrinterUtils.printer?.writeCommand("^XA^MNN^LL${value}^XZ^XA^JUS^XZ")
            } catch (e: ConnectionException) {
            }
        }
        //reset printers language back to previous language
        if (printerLanguage != "zpl") PrinterUtils.printer!!.writeCommand("! U1 setvar \"device.languages\" \"${printerLanguage}\"\r\n")
        // Cleared before closing so the next job creates its printer again from the connection.
        PrinterUtils.printer = null
        PrinterUtils.closeConnection()
    } catch (e: ConnectionException){
        val msg = context.getString(R.string.info_printer_is_busy)
        AppTools.showToast(context, msg, Toast.LENGTH_LONG)
        PrinterUtils.printer = null
        PrinterUtils.closeConnection()
    } catch (e: ZebraPrinterLanguageUnknownException) {
        AppTools.showToast(context, "ZebraPrinterLanguageUnknownException", Toast.LENGTH_LONG)
        PrinterUtils.printer = null
        PrinterUtils.closeConnection()
    } finally {
        // Runs whether the job succeeded or either handled exception was caught.
        notifManager.cancel(notifId)
    }
}
