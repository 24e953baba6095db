/*
 * Reads a password from an NFC tag and finishes with RESULT_OK when it equals the EXTRA_PASSWORD
 * string the activity was started with. While the activity is resumed, foreground dispatch sends
 * text/plain NDEF discoveries back to it through onNewIntent, and the launch intent is checked as
 * well. handleIntent filters each intent and hands the tag to ReadTagTask, which decodes the first
 * NFC Forum text record off the main thread and compares it in onPostExecute. A mismatch or an
 * unreadable tag only shows a dialog, so another tag can be tried.
 */
package app.paket.mile.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.R
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.AppTools
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.experimental.and

class NFCReadActivity : AppCompatActivity() {

    lateinit var context: Context
    var nfcAdapter: NfcAdapter? = null
    val mimeType = "text/plain"

    private fun onNfcDialogConfirm(dialog: DialogInterface?, which: Int) {
        openNfcSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_nfc)

        // Null when the device has no NFC hardware; the lifecycle methods below check it before
        // use.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        if (nfcAdapter == null) {
            DebugLog.logDebugContext(this, "This device doesn't support NFC.")
            finish()
        } else {

            context = this
            // The dialog does not stop the flow: its confirm button opens the NFC settings, and
            // the launch intent is still handled below.
            if (!nfcAdapter!!.isEnabled) {
                DialogHelper.createAlertDialog(
                    "NFC is turned off",
                    "Please turn on NFC to scan NFC tag.",
                    context,
                    {dialog:DialogInterface,which:Int -> onNfcDialogConfirm(dialog,which)})
            }
            handleIntent(intent)
            // Clears the action so that the handleIntent call in onResume, which reads the same
            // launch intent, does not start a second read of this tag.
            intent.action = null
        }
    }



    /**
     * The new intent is not stored with setIntent, so getIntent still returns the launch intent
     * here and in onResume.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            handleIntent(intent)
        }
    }

    override fun onPause() {
        if (nfcAdapter != null) {
            disableNfcForeground(this, nfcAdapter!!)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (nfcAdapter != null) {
            handleIntent(intent)
            enableNfcForeground(this, nfcAdapter!!)
        }
    }

    private fun handleIntent(intent: Intent) {
        val action = intent.action
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val type = intent.type
            if (mimeType == type) {
                val myTag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                if (myTag != null) {
                    ReadTagTask().execute(myTag)
                } else {
                    AppTools.showToast(this, "tag null")
                }
            } else {
                DebugLog.logDebugContext(this, "Wrong mime flow: $type")
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            val myTag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (myTag != null) {
                val techList = myTag.techList
                // A tag is read only if its tech list names the Ndef class; the break keeps it to
                // one task per tag.
                val searchedTech = Ndef::class.java.name
                for (tech in techList) {
                    if (searchedTech == tech) {
                        ReadTagTask().execute(myTag)
                        break
                    }
                }
            } else {
                AppTools.showToast(this, "tag null 2")
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class ReadTagTask : AsyncTask<Tag, Void?, String?>() {
        /**
         * Uses the NDEF message cached at discovery instead of connecting to the tag. Returns the
         * text of the first well-known text record, or null when the tag has no NDEF support, no
         * cached message or no text record; a record that fails to decode is logged and the search
         * moves on.
         */
        override fun doInBackground(vararg params: Tag?): String? {
            val tag = params[0]
            val ndef = Ndef.get(tag)
                ?: // NDEF is not supported by this Tag.
                return null
            val ndefMessage = ndef.cachedNdefMessage ?: return null
            val records = ndefMessage.records
            for (ndefRecord in records) {
                if ((ndefRecord.tnf == NdefRecord.TNF_WELL_KNOWN
                            ) && ndefRecord.type.contentEquals(NdefRecord.RTD_TEXT)
                ) {
                    try {
                        return extractText(ndefRecord)
                    } catch (e: UnsupportedEncodingException) {
                        DebugLog.logDebugContext(context, "Unsupported Encoding $e")
                    }
                }
            }
            return null
        }

        /**
         * The first payload byte is the status byte: bit 7 selects UTF-16 over UTF-8, and the low
         * six bits give the length of the language code, which is skipped. For example, 0x02 'e'
         * 'n' 'H' 'i' gives UTF-8 and length 2, so the two bytes from offset 3 decode to "Hi".
         */
        fun extractText(ndefRecord: NdefRecord): String {
            val payload = ndefRecord.payload
            val textEncoding =
                if ((payload[0] and 128.toByte()).toInt() == 0) "UTF-8" else "UTF-16"
            val languageCodeLength = (payload[0] and 0x3F).toInt()
            val text = String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, Charset.forName(textEncoding))
            return text
        }

        override fun onPostExecute(result: String?) {
            // Taken from the activity's launch intent; a null result or a mismatch keeps the
            // activity open with a dialog.
            val expectedPassword = intent.getStringExtra("EXTRA_PASSWORD")
            if (result != null) {
                DebugLog.logDebugContext(context,"Read content: $result")
                if (result == expectedPassword) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    DialogHelper.createAlertDialog("Info","Wrong NFC Tag.",context)
                }
            } else {
                DialogHelper.createAlertDialog("Info","Wrong NFC Tag.",context)
            }
        }
    }

    private fun enableNfcForeground(activity: Activity, adapter: NfcAdapter) {
        // FLAG_ACTIVITY_SINGLE_TOP sends a discovered tag to the running instance through
        // onNewIntent rather than starting a new one.
        val intent = Intent(activity.applicationContext, activity.javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // From Android 12 the PendingIntent must be mutable so the system can add the tag extras
        // to it.
        val pendingIntent = PendingIntent.getActivity(
            activity.applicationContext,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        val mimeTypeFilter = arrayOfNulls<IntentFilter>(1)
        val techList = arrayOf<Array<String>>()
        mimeTypeFilter[0] = IntentFilter()
        mimeTypeFilter[0]!!.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
        mimeTypeFilter[0]!!.addCategory(Intent.CATEGORY_DEFAULT)
        try {
            mimeTypeFilter[0]!!.addDataType(mimeType)
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            throw RuntimeException("Check your mime flow.")
        }
        adapter.enableForegroundDispatch(activity, pendingIntent, mimeTypeFilter, techList)
    }

    private fun disableNfcForeground(activity: Activity, adapter: NfcAdapter) {
        adapter.disableForegroundDispatch(activity)
    }

    /**
     * Open device's NFC settings screen
     */
    private fun openNfcSettings() {
        // Below API 16 there is no NFC settings action, so the wireless settings screen opens
        // instead.
        if (Build.VERSION.SDK_INT >= 16) { //jellybean
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } else {
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }


}
