package app.paket.mile.bluetoothprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.widget.ListView
import app.backend.ObjectStore
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.handler.ActionHandler
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoBodyPrint
import app.paket.mile.pojo.PojoPrintLayout
import app.paket.mile.pojo.PojoTask
import app.paket.mile.service.DownloadService
import app.paket.mile.tools.ControllerFile
import app.printer.connection.AbstractConnection
import app.sync.PrefsStore
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.ZplPrinter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import printer.connection.BluetoothConnection as RfcommChannel

/** J40: a task's password-protected PDF is fetched from the object store, unlocked with the password in its name, and printed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PdfPrintTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val zebra = ZplPrinter(0)
    private val store = ObjectStore.start(0)

    @After
    fun stop() {
        PrinterUtils.disconnectPrinter()
        zebra.close()
        store.stop()
    }

    /** The paired printer picked in the device list, its RFCOMM socket piped to the stand-in printer. */
    private fun connectPrinter(): DeviceListActivity {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = ShadowBluetoothDevice.newInstance("AC:3F:A4:00:00:01")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        PrefsStore.putString("SHARED_PRINTER_ID", "zebrazd230")
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        list.findViewById<ListView>(R.id.paired_devices).performItemClick(null, 0, 0)
        PrinterUtils.handleActivityResult(PrinterUtils.requestConnectDevice, shadowOf(list).resultCode, shadowOf(list).resultIntent, list)
        shadowOf(Looper.getMainLooper()).idle()
        val socket = shadowOf(((PrinterUtils.connection as AbstractConnection).channel as RfcommChannel).socket)
        val tcp = Socket(InetAddress.getLoopbackAddress(), zebra.port())
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            while (true) {
                val n = try { socket.outputStreamSink.read(buffer) } catch (e: IOException) { Thread.sleep(10); 0 }
                if (n < 0) break
                tcp.getOutputStream().write(buffer, 0, n)
            }
        }
        return list
    }

    private fun protectedPdf(password: String) = ByteArrayOutputStream().also { out ->
        PDDocument().use { doc ->
            doc.addPage(PDPage())
            doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()).apply { encryptionKeyLength = 128 })
            doc.save(out)
        }
    }.toByteArray()

    @Test
    fun protectedPdfIsDownloadedUnlockedAndPrinted() {
        store.objects["mile/inv-123456.pdf"] = protectedPdf("123456")
        AwsS3Util.endpoint = store.url()
        AwsS3Util.bucket = "mile"
        val host = connectPrinter()

        PrefsStore.putString("SHARED_SELECTED_TASK_ID", "t1")
        val page = MainActivity()
        page.setTask(PojoTask().apply { printLayouts = listOf(PojoPrintLayout().apply {
            body = listOf(PojoBodyPrint().apply { printAction = "PRINT_PDF"; pdfUrl = "${store.url()}/mile/inv-123456.pdf" })
        }) })
        ActionHandler(host, page).handlePrint(PojoAction(), true, null)
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DownloadService::class.java.name }
        Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)

        val decrypted = ControllerFile.getDownloadedFile("t1_inv-123456.pdf_decrypted")
        val printed = { String(zebra.received.toByteArray(), Charsets.ISO_8859_1) }
        LoggedIn.await { decrypted.exists() && printed().contains(String(decrypted.readBytes(), Charsets.ISO_8859_1)) }
        assertTrue(printed().contains(String(decrypted.readBytes(), Charsets.ISO_8859_1)))
        PDDocument.load(decrypted).use { assertFalse(it.isEncrypted) }
    }

    /** The password comes from the six characters after the first "-", else the third "_" piece; a wrong one or a non-PDF fails. */
    @Test
    fun pdfPasswordRules() {
        val dir = ControllerFile.getDownloadsDirectory().apply { mkdirs() }
        val underscored = File(dir, "t1_doc_pw42_a.pdf").apply { writeBytes(protectedPdf("pw42")) }
        val wrong = File(dir, "t1_inv-999999.pdf").apply { writeBytes(protectedPdf("123456")) }
        val text = File(dir, "t1_note.pdf").apply { writeText("not a pdf") }

        assertEquals(File("${underscored.path}_decrypted"), PrinterUtils.unlockPdf(underscored))
        assertEquals(null, PrinterUtils.unlockPdf(wrong))
        assertFalse(File("${wrong.path}_decrypted").exists())
        assertTrue(PrinterUtils.unlockPdf(text) is String)
    }
}
