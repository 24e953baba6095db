/*
 * Runs a list of SGD-style command strings against an open printer connection on a background
 * coroutine and reports the results to a ValueSubmitter. Each string is split on double quotes:
 * the text before the first quote selects the mode, the first quoted part is the setting name, and
 * the third part, if any, is its argument. getvar results and a disconnect request collect into
 * one map that is submitted at the end. If any do command ran, the stored Bluetooth device is
 * reconnected first and a stillConnected flag is added. Failures are reported as one pair keyed by
 * an AppGlobals constant.
 */
package app.paket.mile.bluetoothprinter

import android.content.Context
import app.sync.AppGlobals
import app.sync.PrefsStore
import app.ui.PrinterConnectionCallback
import app.ui.bridge.ValueSubmitter
import app.printer.connection.Connection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException
import kotlinx.coroutines.Dispatchers
import printer.core.ZplCommands
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

fun sendCustomZebraCommand(connection: Connection?, commandList: List<String>, listener: ValueSubmitter, context: Context) = GlobalScope.launch {
    // With no open connection, nothing is sent and only the not-connected pair is reported.
    if (connection == null || !connection.isOpen) {
        listener.submitPair(AppGlobals.zebraNotConnected, "")
        return@launch
    }
    // Initialize the printer connection
    val printer = PrinterUtils.connectPrinter(connection)
    if (printer == null) {
        listener.submitPair(AppGlobals.zebraPrinterNotReady, AppGlobals.zebraPrintCanceled)
        return@launch
    }
    try {
        val map = mutableMapOf<String, String>()
        var macroCommand = false
        commandList.forEach { command ->
            val parts = command.split("\"")
            // For example, `! U1 setvar "device.languages" "zpl"` splits into "! U1 setvar ",
            // "device.languages", " ", "zpl" and "". A string with no quote fails at parts[1] and
            // is reported through the generic Exception handler.
            val mode = parts[0]
            val commandMode = parts[1]
            val commandArg = if (parts.size > 3) parts[3] else ""
            // The setvar check comes first, and modes that match no branch are skipped without an
            // error.
            when {
                //execute command via SGD setvar (variable setting)
                mode.contains("setvar", true) -> {
                    ZplCommands.setVar(commandMode, commandArg, connection)
                }
                //execute command via SGD do
                mode.contains("do", true) -> {

                    ZplCommands.doCommand(commandMode, commandArg, connection)
                    // The flag switches the final report to the reconnect path below.
                    macroCommand = true
                }
                //execute command via SGD getvar (variable retrieval)
                mode.contains("getvar", true) -> {
                    // Dots become underscores in the key, so "device.languages" is stored as
                    // "device_languages".
                    map[commandMode.replace(".", "_")] = ZplCommands.getVarValue(commandMode, connection)
                }
                //misc commands
                mode.isBlank() -> {
                    when {
                        // Only "disconnect" is recognised here, and its argument is passed to the
                        // listener under the key "disconnect".
                        commandMode.lowercase(Locale.ENGLISH) == "disconnect" -> {
                            map[commandMode.lowercase(Locale.ENGLISH)] = commandArg
                        }
                    }
                }
            }
        }
        //after a do command, reconnect to the stored bluetooth device and report whether it is still connected
        if (macroCommand) {
            // An empty default is passed on when no device has been stored.
            var mac = PrefsStore.getString2("SHARED_CONNECTED_BLUETOOTH", "")
            PrinterUtils.connectBluetoothDevice(mac, object : PrinterConnectionCallback{
                override fun noConnectedDevice() {
                    // Each callback submits the map on the main thread, so the result arrives only
                    // after the reconnect attempt finishes.
                    GlobalScope.launch(Dispatchers.Main) {
                        map["stillConnected"] = "false"
                        listener.submitValues(map)
                    }
                }
                override fun onDeviceConnected() {
                    GlobalScope.launch(Dispatchers.Main) {
                        map["stillConnected"] = "true"
                        listener.submitValues(map)
                    }
                }
            })
            // Returning here keeps the map from also being submitted directly below, which would
            // report it twice.
            return@launch
        }
        listener.submitValues(map)
    } catch (e: ConnectionException) {
        listener.submitPair(AppGlobals.zebraConnectionException, e.message ?: "")
    } catch (e: ZebraPrinterLanguageUnknownException) {
        listener.submitPair(AppGlobals.zebraUnknownLanguageException, e.message ?: "")
    } catch (e: Exception) {
        listener.submitPair(AppGlobals.exceptionType, e.message ?: "")
    }
}
