package app.paket.mile.bluetoothprinter

import app.paket.mile.activity.mainpage.CrashlyticsOff
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.widget.ListView
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoBodyPrint
import app.paket.mile.pojo.PojoPrintLayout
import app.paket.mile.pojo.PojoTask
import app.printer.connection.AbstractConnection
import app.sync.PrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.ZplPrinter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import printer.connection.BluetoothConnection as RfcommChannel

/**
 * The Zebra print jobs from the app's own screens: a paired printer is picked in the device list
 * and connected over Bluetooth (Robolectric's RFCOMM socket, piped to the stand-in printer), then
 * layouts and commands are printed and what reached the printer is checked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PrintJobsTest {
    private val mac = "AC:3F:A4:00:00:01"
    private lateinit var zebra: ZplPrinter

    @Before
    fun pairPrinter() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = ShadowBluetoothDevice.newInstance(mac)
        shadowOf(device).setName("ZD410")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        PrefsStore.putString("SHARED_PRINTER_ID", "zebrazd230")
        zebra = ZplPrinter(0)
    }

    @After
    fun stop() {
        PrinterUtils.disconnectPrinter()
        zebra.close()
    }

    /** Picks the paired printer in the device list and hands the result on as the app does. */
    private fun pickPrinter(): DeviceListActivity {
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        val rows = list.findViewById<ListView>(R.id.paired_devices)
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val result = shadowOf(list)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        PrinterUtils.handleActivityResult(PrinterUtils.requestConnectDevice, result.resultCode, result.resultIntent, list)
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    /** Joins the app's RFCOMM socket to the stand-in printer's loopback port. */
    private fun wireToStandIn() {
        val channel = (PrinterUtils.connection as AbstractConnection).channel as RfcommChannel
        val socket = shadowOf(channel.socket)
        val tcp = Socket(InetAddress.getLoopbackAddress(), zebra.port())
        pump(socket.outputStreamSink, tcp.getOutputStream())
        pump(tcp.getInputStream(), socket.inputStreamFeeder)
    }

    private fun pump(from: InputStream, to: OutputStream) = thread(isDaemon = true) {
        val buffer = ByteArray(1024)
        while (true) {
            val n = try { from.read(buffer) } catch (e: IOException) { Thread.sleep(10); 0 }
            if (n < 0) break
            to.write(buffer, 0, n)
            to.flush()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun printTask(host: Activity, layout: PojoPrintLayout) {
        val page = MainActivity()
        page.setTask(PojoTask().apply { printLayouts = listOf(layout) })
        ActionHandler(host, page).handlePrint(PojoAction(), true, null)
    }

    @Test
    fun choosingAPairedPrinterConnectsToIt() {
        pickPrinter()

        assertEquals(mac, PrefsStore.getString("SHARED_CONNECTED_BLUETOOTH", ""))
        assertTrue(PrinterUtils.isPrinterConnected())
    }

    @Test
    fun layoutIsSentAsOneZplLabel() {
        val host = pickPrinter()
        wireToStandIn()
        printTask(host, PojoPrintLayout().apply {
            title = "RESI"
            body = listOf(PojoBodyPrint().apply {
                printAction = "ADD_DATA"; stringFormat = "Penerima: %1\$10s"; stringValue = listOf("Ani")
            })
        })

        waitFor { zebra.text().endsWith("^XZ") }
        val label = zebra.text()
        assertTrue(label, label.startsWith("^XA") && label.indexOf("^XA", 1) < 0)
        assertTrue(label, label.contains("^FDRESI^FS") && label.contains("Penerima:        Ani"))
    }

    @Test
    fun customCommandsSetAndReadPrinterSettings() {
        val host = pickPrinter()
        wireToStandIn()
        printTask(host, PojoPrintLayout().apply {
            body = listOf(PojoBodyPrint().apply {
                printAction = "ZEBRA_COMMAND"
                stringValue = listOf("! U1 setvar \"device.languages\" \"line_print\"",
                    "! U1 getvar \"device.languages\"", "\"disconnect\" \"false\"")
            })
        })

        waitFor { PaketDriverV2App.globalData["device_languages"] != null }
        assertEquals("line_print", PaketDriverV2App.globalData["device_languages"])
        assertEquals("line_print", zebra.settings["device.languages"])
        assertTrue(PrinterUtils.isPrinterConnected())
    }
}
