/*
 * Checks that a task's password-protected PDF ends up printed unlocked. The encrypted file is
 * placed in the object store, and the page's print action makes the app start DownloadService. The
 * bytes that reach the printer socket are then read back and parsed with pdfbox. A second test
 * calls PrinterUtils.unlockPdf directly on files written into the downloads directory. After each
 * test, stop() disconnects the printer and closes both the printer and the store.
 */
package app.paket.mile.bluetoothprinter

import app.backend.ObjectStore
import app.paket.mile.LoggedIn
import app.paket.mile.activity.TaskPage
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.service.DownloadService
import app.paket.mile.tools.ControllerFile
import app.sync.AppGlobals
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
import standin.ZplPrinter
import java.io.ByteArrayOutputStream
import java.io.File

/** The page's PDF print: the task's password-protected PDF is fetched, unlocked with the password in its name, and printed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class PdfPrintTest {
    /**
     * The getter fetches the application on every use rather than once when the instance is
     * constructed.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val zebra = ZplPrinter(0)
    private val store = ObjectStore.start(0)

    @After
    fun stop() {
        PrinterUtils.disconnectPrinter()
        zebra.close()
        store.stop()
    }

    /**
     * The user password is the one the app has to derive from the file name. The owner password is
     * never passed to the app, and the empty AccessPermission grants nothing beyond opening.
     */
    private fun protectedPdf(password: String, pages: Int = 1) = ByteArrayOutputStream().also { out ->
        PDDocument().use { doc ->
            repeat(pages) { doc.addPage(PDPage()) }
            doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()).apply { encryptionKeyLength = 128 })
            doc.save(out)
        }
    }.toByteArray()

    @Test
    fun taskPdfIsDownloadedUnlockedAndPrinted() {
        // The six digits after the dash in the object name equal the password, which is what lets
        // the app unlock the file.
        store.objects["mile/inv-123456.pdf"] = protectedPdf("123456", pages = 2)
        AwsS3Util.endpoint = store.url()
        AwsS3Util.bucket = "mile"
        PairedPrinter.pair("zebrazd230")
        val page = TaskPage.open("Print")
        page.actionHandler.setValue("\$task/UserVar/invoice", "${store.url()}/mile/inv-123456.pdf")

        // wireTo reads the connection that picking the printer sets up, so it has to come after
        // printFrom.
        PairedPrinter.printFrom(page, "printInvoice")
        PairedPrinter.wireTo(zebra)
        // Drains the started-service queue and keeps the first intent that carries
        // forceDownloadKey. If none is found, first throws once the queue runs out. Robolectric
        // does not run the service itself, so the test builds it from that intent and gives it one
        // start command.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra(AppGlobals.forceDownloadKey) }
        Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)

        // Drops everything before the first %PDF, which leaves only the PDF sent to the printer.
        // The result is empty until that marker arrives.
        val printed = { zebra.text().substringAfter("%PDF", "") }
        // Waiting for the %%EOF trailer ensures the whole file has been received before it is
        // parsed.
        LoggedIn.await { printed().trimEnd().endsWith("%%EOF") }
        // The %PDF that substringAfter removed is put back. ISO-8859-1 maps each char back to one
        // byte of the same value.
        PDDocument.load(("%PDF" + printed()).toByteArray(Charsets.ISO_8859_1)).use {
            assertFalse(it.isEncrypted)
            assertEquals(2, it.numberOfPages)
        }
        // The unlocked copy is kept under the downloaded name with _decrypted appended.
        assertTrue(ControllerFile.getDownloadedFile("t1_inv-123456.pdf_decrypted").exists())
    }

    /** The password comes from the six characters after the first "-", else the third "_" piece; a wrong one or a non-PDF fails. */
    @Test
    fun pdfPasswordRules() {
        // mkdirs makes sure the directory exists before the files below are written into it.
        val dir = ControllerFile.getDownloadsDirectory().apply { mkdirs() }
        val underscored = File(dir, "t1_doc_pw42_a.pdf").apply { writeBytes(protectedPdf("pw42")) }
        val wrong = File(dir, "t1_inv-999999.pdf").apply { writeBytes(protectedPdf("123456")) }
        val text = File(dir, "t1_note.pdf").apply { writeText("not a pdf") }

        // The name has no dash, so the underscore rule applies: the third piece of
        // t1_doc_pw42_a.pdf is pw42, which matches the password.
        assertEquals(File("${underscored.path}_decrypted"), PrinterUtils.unlockPdf(underscored))
        // The dash rule yields 999999, but the file was locked with 123456. Unlocking fails,
        // returns null and leaves no _decrypted file behind.
        assertEquals(null, PrinterUtils.unlockPdf(wrong))
        assertFalse(File("${wrong.path}_decrypted").exists())
        // A file that is not a PDF yields a String rather than a File or null, so callers can tell
        // it apart from a wrong password.
        assertTrue(PrinterUtils.unlockPdf(text) is String)
    }
}
