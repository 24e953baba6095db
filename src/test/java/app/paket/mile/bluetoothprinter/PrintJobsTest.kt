/*
 * Drives the task page's print buttons end to end. PairedPrinter bonds one Bluetooth device,
 * stores the printer id, presses a button and picks the device in the list the app opens. It then
 * bridges the app's RFCOMM socket to a TCP printer that records what it receives. Tests read that
 * record as ZPL labels or printer settings, or read the calls made on the Sunmi PrintHelper. One
 * test leaves the socket unanswered to check how the page copes.
 */
package app.paket.mile.bluetoothprinter

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.widget.ListView
import app.paket.mile.LoggedIn
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.TaskPage
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.printer.connection.AbstractConnection
import app.sync.PrefsStore
import app.ui.component.TextComponent2
import lib.mobile.common.device.sunmi.service.PrintHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import standin.ZplPrinter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import printer.connection.BluetoothConnection as RfcommChannel

/** The user's side of printing: a paired printer of the org's type, picked in "Select a printer". */
object PairedPrinter {
    /**
     * The default MAC is the one the Zebra receipt test expects to find saved as the connected
     * device.
     */
    fun pair(printerId: String, name: String = "ZD410", mac: String = "AC:3F:A4:00:00:01") {
        // Without BLUETOOTH_CONNECT and BLUETOOTH_SCAN, newer Android versions refuse access to
        // bonded devices, and the device list would show nothing.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = ShadowBluetoothDevice.newInstance(mac)
        shadowOf(device).setName(name)
        // Only this one device is bonded, so it becomes row 0 of the list that printFrom clicks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        // The printer id selects the print path. zebrazd230 sends ZPL over the socket, and
        // sunmi_v2 ends in PrintHelper calls, as the tests below show.
        PrefsStore.putString("SHARED_PRINTER_ID", printerId)
    }

    /** Presses the page's print button and picks the paired printer in the device list it opens. */
    fun printFrom(page: MainActivity, button: String) {
        // click returns the intent the button started an activity with, together with its request
        // code.
        val (request, code) = TaskPage.click(page, button)
        // Comparing both values as one pair makes a single failure report show the class name and
        // the request code together.
        assertEquals(DeviceListActivity::class.java.name to PrinterUtils.requestConnectDevice, request.component!!.className to code)
        // setup takes the activity through to resumed, which fills the paired-devices list.
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, request).setup().get()
        val rows = list.findViewById<ListView>(R.id.paired_devices)
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // Delivers the list's result back to the page as if the chosen activity had returned it.
        // Connecting to the printer follows from there.
        TaskPage.returnWith(request, shadowOf(list).resultCode, shadowOf(list).resultIntent)
    }

    /** The app's RFCOMM socket to the picked printer. */
    fun socket() = shadowOf(((PrinterUtils.connection as AbstractConnection).channel as RfcommChannel).socket)

    /** Joins the app's RFCOMM socket, both ways, to the stand-in printer's loopback port. */
    fun wireTo(zebra: ZplPrinter) {
        // socket() casts down the connection chain, so this fails with an exception if the app is
        // not holding a Bluetooth connection at this point.
        val socket = socket()
        val tcp = Socket(InetAddress.getLoopbackAddress(), zebra.port())
        // Two pumps are needed. One carries the app's writes to the printer, and the other feeds
        // the printer's replies back, which commands that read settings depend on.
        pump(socket.outputStreamSink, tcp.getOutputStream())
        pump(tcp.getInputStream(), socket.inputStreamFeeder)
    }

    /**
     * The threads are daemons so that pumps left running after a test do not keep the JVM alive.
     */
    private fun pump(from: InputStream, to: OutputStream) = thread(isDaemon = true) {
        val buffer = ByteArray(1024)
        while (true) {
            // An IOException counts as zero bytes after a 10 ms pause, so the loop retries instead
            // of ending. Only end of stream (-1) stops it.
            val n = try { from.read(buffer) } catch (e: IOException) { Thread.sleep(10); 0 }
            if (n < 0) break
            to.write(buffer, 0, n)
            to.flush()
        }
    }
}

/**
 * The print buttons of the seed's Print flow, pressed on task t1's page, with the printer
 * picked in the device list; what reached the printer is read back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PrintJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own printer.
     */
    private val zebra = ZplPrinter(0)

    @After
    fun stop() {
        PrinterUtils.disconnectPrinter()
        zebra.close()
    }

    @Test
    fun receiptPrintsTheTaskValuesOnTheZebraInItsCopies() {
        PairedPrinter.pair("zebrazd230")
        val page = TaskPage.open("Print")
        PairedPrinter.printFrom(page, "printReceipt")
        PairedPrinter.wireTo(zebra)

        // The non-greedy match with DOT_MATCHES_ALL captures each multi-line ^XA…^XZ label on its
        // own. The lambda re-reads the printer text on every call because that text keeps growing.
        val labels = { Regex("\\^XA.*?\\^XZ", RegexOption.DOT_MATCHES_ALL).findAll(zebra.text()).map { it.value }.toList() }
        // The wait only needs two labels, but the next line requires exactly two, so a third copy
        // fails the test.
        LoggedIn.await { labels().size >= 2 }
        assertEquals(2, labels().size)
        assertEquals(labels()[0], labels()[1])
        // The regex allows any run of spaces after "Receiver:", since the column padding is not
        // fixed.
        assertTrue(labels()[0], labels()[0].contains("^FDParcel to Jl. Merdeka 1^FS") && labels()[0].contains(Regex("Receiver: +Ani")))
        // The MAC of the picked device is saved as the connected printer.
        assertEquals("AC:3F:A4:00:00:01", PrefsStore.getString("SHARED_CONNECTED_BLUETOOTH", ""))
    }

    @Test
    fun receiptPrintsOnTheSunmiBuiltInPrinter() {
        // PrintHelper is a shared instance, so calls recorded by earlier tests are cleared first.
        PrintHelper.getInstance().calls.clear()
        PairedPrinter.pair("sunmi_v2", "InnerPrinter", "00:11:22:33:44:55")
        val page = TaskPage.open("Print")
        // No wireTo here: this path never touches the socket, and the calls are read as soon as
        // printFrom returns.
        PairedPrinter.printFrom(page, "printReceipt")

        val calls = PrintHelper.getInstance().calls
        // Each recorded call is compared as an exact string made of the call name and its
        // arguments. The failure message prints every call.
        assertTrue(calls.toString(), calls.contains("text 1 30.0 true false Parcel to Jl. Merdeka 1"))
        assertTrue(calls.toString(), calls.any { it.startsWith("text 0 18.2") && it.contains(Regex("Receiver: +Ani")) })
    }

    @Test
    fun zebraCommandsSetAndReadPrinterSettingsThenRunTheCallBack() {
        PairedPrinter.pair("zebrazd230")
        val page = TaskPage.open("Print")
        PairedPrinter.printFrom(page, "setPrinter")
        PairedPrinter.wireTo(zebra)

        val status = page.findComponent("status") as TextComponent2
        // The status text appears only once the callback has run, after the write and the
        // read-back have finished.
        LoggedIn.await { status.getValue2() == "Printer set" }
        assertEquals("Printer set", status.getValue2())
        // The printer holds the value it was sent, and the app stores the value it read back under
        // device_languages in globalData.
        assertEquals("line_print", zebra.settings["device.languages"])
        assertEquals("line_print", PaketDriverV2App.globalData["device_languages"])
        assertTrue(PrinterUtils.isPrinterConnected())
    }

    @Test
    fun aPrinterThatStopsAnsweringShowsPrinterIsBusyAndThePageStays() {
        // Uncaught exceptions from every thread are collected here, so a background crash fails
        // the empty-list check below instead of being lost.
        val thrown = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        PairedPrinter.pair("zebrazd230")
        val page = TaskPage.open("Print")
        PairedPrinter.printFrom(page, "printReceipt")
        // The printer takes the first command and then neither reads nor answers.
        thread { PairedPrinter.socket().outputStreamSink.read(ByteArray(1024)) }

        // The toast is compared with the app's own string resource.
        val busy = page.getString(R.string.info_printer_is_busy)
        LoggedIn.await { ShadowToast.getTextOfLatestToast() == busy }
        assertEquals(busy, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<Throwable>(), thrown)
        // The page is not closing, so the error left the user on the task.
        assertFalse(page.isFinishing)
    }
}
