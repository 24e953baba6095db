/*
 * Covers the Scan step's buttons on a task page, following each one into the activity it starts
 * and back. The scan helper builds ScanActivity from the requested intent, feeds its private
 * decoder callback a QR result and returns the scanner's result to the caller, which is how the
 * scanned value reaches globalData and the task's user vars. Other tests drive the bulk status
 * page, the PasswordConfirmationActivity gate by keypad, NFC tag and QR code, and the SMS and
 * WhatsApp contact buttons.
 */
package app.paket.mile.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import app.paket.mile.LoggedIn
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.scanmultistatuspage.ScanMultipleStatusPageActivity
import app.paket.mile.activity.sendsms.SmsActivity
import app.ui.component.TextComponent2
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.notbytes.barcode_reader.BarcodeReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Scanning into the form, bulk AWB statuses, gated steps and contacting the recipient, from the seed's "Scan" flow. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class ScanInTaskTest {
    /**
     * Runs everything queued on the main looper, so results handed back through posted work are
     * applied before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun MainActivity.status() = (findComponent("status") as TextComponent2).getValue2()

    /** Opens the scanner that was asked for and hands its decoder callback a code, as the camera decoder does. */
    private fun scan(caller: Activity, request: Pair<Intent, Int>, code: String) {
        val scanner = Robolectric.buildActivity(ScanActivity::class.java, request.first).setup().get()
        // Reads the private scanCallback field by reflection so the decoder can be called
        // directly, without a camera frame.
        val decoder = ScanActivity::class.java.getDeclaredField("scanCallback").apply { isAccessible = true }.get(scanner) as BarcodeCallback
        decoder.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        // A decoded code must make the scanner finish at once, with its result set.
        assertTrue(scanner.isFinishing)
        // Hands the scanner's result to the caller under the original request, as Android would on
        // return.
        shadowOf(caller).receiveResult(request.first, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idle()
    }

    @Test
    fun scannedCodeGoesIntoTheTaskAndTheScannerField() {
        val activity = TaskPage.open("Scan")
        val request = TaskPage.click(activity, "scan")
        assertEquals(3, request.second)
        assertEquals("Scan the AWB", request.first.getStringExtra("EXTRA_SCANNER_LABEL"))
        scan(activity, request, " AWB-123 ")
        assertEquals("AWB-123", PaketDriverV2App.globalData["scanResult"])
        assertEquals("AWB-123", TaskPage.userVar("scan"))

        ((activity.findComponent("awb")!!.createView() as ViewGroup).getChildAt(2)).performClick()
        // The third child of the awb field's view is its own scan button; it opens a second
        // scanner whose result fills the EditText tagged awb.
        val fieldScan = shadowOf(activity).nextStartedActivityForResult
        scan(activity, fieldScan.intent to fieldScan.requestCode, "AWB-777")
        assertEquals("AWB-777", activity.window.decorView.findViewWithTag<EditText>("awb").text.toString())
    }

    @Test
    fun jsonCodesAreStoredAsMapsFromTheScannerAndTheBarcodeReader() {
        val activity = TaskPage.open("Scan")
        // A code that is a JSON object is stored parsed, as a map, both in globalData and in the
        // scan user var.
        scan(activity, TaskPage.click(activity, "scan"), """{"awb":"AWB-9","cod":5}""")
        assertEquals("AWB-9", (PaketDriverV2App.globalData["scanResult"] as Map<*, *>)["awb"])
        assertEquals("AWB-9", (TaskPage.userVar("scan") as Map<*, *>)["awb"])

        val (reader, code) = TaskPage.click(activity, "reader")
        assertEquals(BarcodeReaderActivity::class.java.name to 5, reader.component!!.className to code)
        // Results from BarcodeReaderActivity are fed directly with the raw text under
        // KEY_CAPTURED_RAW_BARCODE; JSON is parsed into a map and plain text is trimmed.
        shadowOf(activity).receiveResult(reader, Activity.RESULT_OK,
            Intent(reader).putExtra(BarcodeReaderActivity.KEY_CAPTURED_RAW_BARCODE, """{"awb":"AWB-10"}"""))
        assertEquals("AWB-10", (PaketDriverV2App.globalData["scanResult"] as Map<*, *>)["awb"])
        shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, Intent(reader).putExtra(BarcodeReaderActivity.KEY_CAPTURED_RAW_BARCODE, " R-1 "))
        assertEquals("R-1", TaskPage.userVar("scan"))
    }

    @Test
    fun bulkScannedAwbsGetAStatusStepByStep() {
        val activity = TaskPage.open("Scan")
        val (intent, code) = TaskPage.click(activity, "bulk")
        assertEquals(12, code)
        val page = Robolectric.buildActivity(ScanMultipleStatusPageActivity::class.java, intent).setup().visible().get()
        idle()
        val input = page.findViewById<EditText>(ViewIds.codeInput)
        for (awb in listOf("AWB-1", "AWB-2", "AWB-3")) input.setText("$awb\n")
        // Checking and then unchecking select-all leaves nothing selected, so the submit below is
        // refused with a toast.
        page.findViewById<CheckBox>(ViewIds.checkAllBox).apply { isChecked = true; isChecked = false }
        page.findViewById<android.view.View>(ViewIds.submitButton).performClick()
        assertEquals("Silahkan pilih awb terlebih dahulu", ShadowToast.getTextOfLatestToast())

        // The two AWBs entered here are the ones that end up Delivered; entering AWB-1 again
        // afterwards only brings the toast saying it already has that status.
        input.setText("AWB-1\n"); input.setText("AWB-2\n")
        page.findViewById<android.view.View>(ViewIds.submitButton).performClick()
        input.setText("AWB-1\n")
        assertEquals("Data sudah di beri status Delivered", ShadowToast.getTextOfLatestToast())
        // AWB-3 is submitted last and ends up FLD, and this second submit closes the page.
        input.setText("AWB-3\n")
        page.findViewById<android.view.View>(ViewIds.submitButton).performClick()
        assertTrue(page.isFinishing)

        shadowOf(activity).receiveResult(intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        // The summary counts two Delivered and one Failed, joined with no separator between them.
        assertEquals("Delivered \t 2Failed \t 1", PaketDriverV2App.globalData["multipleStatusResultSummaryString"])
        val awbs = TaskPage.userVar("awbs") as List<*>
        // Each AWB gets its own entry in the awbs user var, with the status code under its status
        // key.
        assertEquals(listOf("DLV", "DLV", "FLD"), awbs.map { (it as Map<*, *>)["status"] })
    }

    /**
     * Clicking a gated button must start the gate with request code 6; the gate is built from that
     * intent so its result can be returned under the same request.
     */
    private fun gate(activity: MainActivity, button: String): Pair<Intent, PasswordConfirmationActivity> {
        val (intent, code) = TaskPage.click(activity, button)
        assertEquals(6, code)
        return intent to Robolectric.buildActivity(PasswordConfirmationActivity::class.java, intent).setup().get()
    }

    private fun type(gate: Activity, pin: String) = pin.forEach {
        // Presses the keypad button for each digit; the digit minus '0' indexes the list of keypad
        // ids, so the input must hold only digits.
        gate.findViewById<android.view.View>(listOf(ViewIds.btnKeypad0, ViewIds.btnKeypad1, ViewIds.btnKeypad2, ViewIds.btnKeypad3,
            ViewIds.btnKeypad4, ViewIds.btnKeypad5, ViewIds.btnKeypad6, ViewIds.btnKeypad7, ViewIds.btnKeypad8, ViewIds.btnKeypad9)[it - '0']).performClick()
    }

    @Test
    fun rightPinOpensTheStep() {
        val activity = TaskPage.open("Scan")
        val (intent, gate) = gate(activity, "pin")
        // The right PIN makes the gate finish, and its result turns the task status to Unlocked.
        type(gate, "123456")
        assertTrue(gate.isFinishing)
        shadowOf(activity).receiveResult(intent, shadowOf(gate).resultCode, shadowOf(gate).resultIntent)
        assertEquals("Unlocked", activity.status())
    }

    private fun nfcTag(text: String): Tag {
        val extras = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(NdefRecord.createTextRecord("en", text)))
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512); putInt(Ndef.EXTRA_NDEF_CARDSTATE, 2); putInt(Ndef.EXTRA_NDEF_TYPE, 2)
        }
        // Builds a Tag by reflection through the platform's createMockTag, carrying one NDEF
        // message with a single text record that holds the given text.
        return ReflectionHelpers.callStaticMethod(Tag::class.java, "createMockTag", from(ByteArray::class.java, byteArrayOf(1, 2)),
            from(IntArray::class.java, intArrayOf(6)), from(Array<Bundle>::class.java, arrayOf(extras)), from(Long::class.javaPrimitiveType, 0L))
    }

    /** The tag as Android hands it to the reading screen. */
    private fun readTag(request: Intent, text: String): NFCReadActivity {
        // Copies the request and adds the NDEF_DISCOVERED action, the text/plain type and the tag,
        // which is the form in which the reading screen receives a tag.
        val found = Intent(request).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, nfcTag(text))
        val reader = Robolectric.buildActivity(NFCReadActivity::class.java, found).setup().get()
        // Waits until the reader has either finished or shown a dialog, so both a right tag and a
        // wrong one return from here.
        LoggedIn.await { reader.isFinishing || ShadowDialog.getLatestDialog() != null }
        return reader
    }

    @Test
    fun nfcTagOrQrCodeOpensTheStepAndWrongOnesDoNot() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = TaskPage.open("Scan")
        val (intent, gate) = gate(activity, "pin")
        type(gate, "111111")
        idle()
        // A wrong PIN keeps the gate open and shows the wrong-password snackbar.
        assertEquals(listOf(gate.getString(R.string.wrong_password)), TaskPage.snackbars(gate))
        assertTrue(!gate.isFinishing)

        gate.findViewById<android.view.View>(ViewIds.btnKeypadNFC).performClick()
        val nfc = shadowOf(gate).nextStartedActivityForResult
        assertTrue(!readTag(nfc.intent, "999999").isFinishing)
        val reader = readTag(nfc.intent, "123456")
        assertTrue(reader.isFinishing)
        shadowOf(gate).receiveResult(nfc.intent, shadowOf(reader).resultCode, null)
        shadowOf(activity).receiveResult(intent, shadowOf(gate).resultCode, shadowOf(gate).resultIntent)
        assertEquals("Unlocked", activity.status())

        val (qrIntent, qrGate) = gate(activity, "qrGate")
        val qrScan = shadowOf(qrGate).nextStartedActivityForResult
        scan(qrGate, qrScan.intent to qrScan.requestCode, "GATE-2")
        // A QR code that does not match makes the gate cancel, and the task page then shows the
        // wrong-QR snackbar.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qrGate).resultCode)
        shadowOf(activity).receiveResult(qrIntent, shadowOf(qrGate).resultCode, shadowOf(qrGate).resultIntent)
        idle()
        assertEquals(listOf(qrGate.getString(R.string.wrong_qr_code)), TaskPage.snackbars(activity))
    }

    @Test
    fun recipientIsContactedBySmsOrWhatsApp() {
        val activity = TaskPage.open("Scan")
        (activity.findComponent("sms")!!.createView() as ViewGroup).getChildAt(0).performClick()
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(SmsActivity::class.java.name, sms.component!!.className)
        // The recipient's number and message reach SmsActivity through the phoneNumberValue and
        // messagesValue extras.
        assertEquals("+62811000111" to "Parcel for Ani", sms.getStringExtra("phoneNumberValue") to sms.getStringExtra("messagesValue"))

        val wa = "https://api.whatsapp.com/send?phone=62811000111&text=Parcel+for+Ani"
        // Registers an app that resolves the WhatsApp link, so the view intent can be aimed at
        // that package.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(wa)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "com.whatsapp.Main" } })
        (activity.findComponent("wa")!!.createView() as ViewGroup).getChildAt(0).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "com.whatsapp", chat.action to chat.`package`)
        // The link carries the number without its plus sign and the message with its spaces as
        // plus signs.
        assertEquals(wa, chat.dataString)
    }
}
