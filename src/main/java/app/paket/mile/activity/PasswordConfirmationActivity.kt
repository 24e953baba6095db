/*
 * Gates a screen behind the EXTRA_PASSWORD string passed in by its caller and finishes with
 * RESULT_OK once the user proves they know it. The user can type six digits on an on-screen
 * keypad, or press the keypad's extra button to verify by NFC tag (NFCReadActivity) or QR code
 * (ScanActivity), as chosen by EXTRA_PASSWORD_TYPE. Typed input is compared in onClick, and tag
 * and scan results come back through onActivityResult. With no usable password the activity
 * finishes successfully at once, and all view lookups go through findViewCached.
 */
package app.paket.mile.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.sync.AppTools

class PasswordConfirmationActivity : AppCompatActivity(),View.OnClickListener {

    /**
     * Request code that onActivityResult matches to the NFC read; the QR scan uses 3.
     */
    private val nfcRequestCode = 0x11b
    private var passwordInput: String = ""
    private val passDigitViews: MutableList<View> = mutableListOf()
    private var passwordType = "INPUT_PASSWORD"
    /**
     * Filled lazily by findViewCached; only views that were found are stored, so a missing id is
     * looked up again on each call.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks a view up once and keeps it in viewCache for later calls.
    private fun findViewCached(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById<View>(viewId) ?: return view
            viewCache[viewId] = view
        }
        return view
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        val extraPassword = if (intent.hasExtra("EXTRA_PASSWORD")) intent.getStringExtra("EXTRA_PASSWORD") ?: "" else ""

        // A missing, empty or literal "null" password means there is nothing to check, so the
        // caller gets RESULT_OK without the keypad being set up.
        if (extraPassword.isNotEmpty() && extraPassword != "null") {
            setSupportActionBar(findViewCached(ViewIds.toolbar) as Toolbar?)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)

            collectDigitViews()

            initInputType()

        } else {
            finishWithSuccess()

        }
    }

    private fun finishWithSuccess() {
        // Passes the incoming intent back as result data, so the caller receives the extras it
        // sent.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun initInputType() {

        var stringRes = R.drawable.nfc_image

        if (intent.hasExtra("EXTRA_PASSWORD_TYPE")) {
            val passType = intent.getStringExtra("EXTRA_PASSWORD_TYPE")
            // An extra that is present but null leaves the type empty, and startVerificationFlow
            // then does nothing when the button is pressed.
            passwordType = passType ?: ""
        }

        // In QR mode the scanner opens straight away from onCreate, and the extra button shows the
        // QR image instead of the NFC one.
        if (passwordType == "PASSWORD_QR") {
            stringRes = R.drawable.qrcode
            startVerificationFlow()
        }

        (findViewCached(ViewIds.btnKeypadNFC) as ImageButton).setImageResource(stringRes)

    }

    private fun startVerificationFlow() {
        when (passwordType) {
            "INPUT_PASSWORD" -> {
                startNfcRead()
            }
            "PASSWORD_QR" -> {
                startQrScan()
            }
            else -> {
            }
        }
    }

    private fun startQrScan() {
        val scanIntent = Intent(this, ScanActivity::class.java)
        startActivityForResult(scanIntent, 3)
    }

    /**
     * Order matters: the view at index i lights up once at least i+1 digits are entered. Each id
     * must exist in the layout, or the !! throws.
     */
    private fun collectDigitViews() {
        passDigitViews.add(findViewCached(ViewIds.passDigit1)!!)
        passDigitViews.add(findViewCached(ViewIds.passDigit2)!!)
        passDigitViews.add(findViewCached(ViewIds.passDigit3)!!)
        passDigitViews.add(findViewCached(ViewIds.passDigit4)!!)
        passDigitViews.add(findViewCached(ViewIds.passDigit5)!!)
        passDigitViews.add(findViewCached(ViewIds.passDigit6)!!)
    }

    override fun onStart() {
        super.onStart()
        val padViews =

            listOf(
                findViewCached(ViewIds.btnKeypad1)!!, findViewCached(ViewIds.btnKeypad2)!!, findViewCached(
                    ViewIds.btnKeypad3
                )!!, findViewCached(ViewIds.btnKeypad4)!!, findViewCached(ViewIds.btnKeypad5)!!, findViewCached(
                    ViewIds.btnKeypad6
                )!!, findViewCached(ViewIds.btnKeypad7)!!, findViewCached(ViewIds.btnKeypad8)!!, findViewCached(
                    ViewIds.btnKeypad9
                )!!, findViewCached(ViewIds.btnKeypadNFC)!!, findViewCached(ViewIds.btnKeypad0)!!, findViewCached(
                    ViewIds.btnKeypadDelete
                )!!
            )
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val screenWidth = dm.widthPixels
        for (v in padViews) {
            // Each pad button is at least a fifth of the screen width tall, e.g. 216 px on a
            // display 1080 px wide. This runs on every onStart and repeats the same settings.
            v.minimumHeight = screenWidth / 5
            v.setOnClickListener(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onClick(v: View?) {

        if (v == findViewCached(ViewIds.btnKeypad0)) {
            passwordInput += "0"
        } else if (v == findViewCached(ViewIds.btnKeypad1)) {
            passwordInput += "1"
        } else if (v == findViewCached(ViewIds.btnKeypad2)) {
            passwordInput += "2"
        } else if (v == findViewCached(ViewIds.btnKeypad3)) {
            passwordInput += "3"
        } else if (v == findViewCached(ViewIds.btnKeypad4)) {
            passwordInput += "4"
        } else if (v == findViewCached(ViewIds.btnKeypad5)) {
            passwordInput += "5"
        } else if (v == findViewCached(ViewIds.btnKeypad6)) {
            passwordInput += "6"
        } else if (v == findViewCached(ViewIds.btnKeypad7)) {
            passwordInput += "7"
        } else if (v == findViewCached(ViewIds.btnKeypad8)) {
            passwordInput += "8"
        } else if (v == findViewCached(ViewIds.btnKeypad9)) {
            passwordInput += "9"
        } else if (v == findViewCached(ViewIds.btnKeypadNFC)) {
            startVerificationFlow()
        } else if (v == findViewCached(ViewIds.btnKeypadDelete)) {
            // Removes the last digit; on empty input, delete does nothing.
            if (passwordInput.length > 1) {
                passwordInput = passwordInput.substring(0, passwordInput.length - 1)
            } else if (passwordInput.length == 1) {
                passwordInput = ""
            }
        } else if (v == findViewCached(ViewIds.btnKeypad0)) {
            passwordInput += "0"
        }

        when {
            // The check runs when the input reaches six characters. On a mismatch the six digits
            // stay, so the next digit press makes seven; the branch below trims that back to six
            // and shakes without checking again, and the user must delete first.
            passwordInput.length == 6 -> {
                val loginPassword = intent.getStringExtra("EXTRA_PASSWORD")

                if (passwordInput == loginPassword) {
                    finishWithSuccess()
                } else {
                    val errorMessage:String = getString(R.string.wrong_password)
                    AppTools.showErrorSnackbar(
                        (findViewCached(ViewIds.btnKeypadDelete)) as ImageButton,
                        errorMessage
                    )
                    val animShake: Animation = AnimationUtils.loadAnimation(this, R.anim.shake)
                    (findViewCached(ViewIds.layoutPassDigits) as LinearLayout).startAnimation(animShake)
                }
            }
            passwordInput.length > 6 -> {
                passwordInput = passwordInput.substring(0, 6)
                val animShake: Animation = AnimationUtils.loadAnimation(this, R.anim.shake)
                (findViewCached(ViewIds.layoutPassDigits) as LinearLayout).startAnimation(animShake)
            }
        }

        // Redraws the six dots: the first passwordInput.length of them turn white and the rest
        // black, e.g. three digits give three white dots and three black ones.
        passDigitViews.forEachIndexed { index, view ->
            if (index < passwordInput.length) {
                view.setBackgroundResource(R.drawable.circle_white)
            } else {
                view.setBackgroundResource(R.drawable.circle_black)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled; a cancelled NFC read or scan leaves this screen open for
        // another try.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == nfcRequestCode) {
                finishWithSuccess()
            } else if (requestCode == 3 && data != null && data.hasExtra("EXTRA_SCAN_RESULT")) {
                val scannedQRString = data.getStringExtra("EXTRA_SCAN_RESULT")

                if (intent.hasExtra("EXTRA_PASSWORD")) {
                    val qrCodePass = intent.getStringExtra("EXTRA_PASSWORD")

                    // A wrong QR code ends this activity with RESULT_CANCELED and the
                    // wrong_qr_code text under EXTRA_MESSAGE, whereas a wrong typed password only
                    // shakes the dots.
                    if (qrCodePass == scannedQRString) {
                        finishWithSuccess()
                    } else {
                        val intent = Intent()
                        val message = getString(R.string.wrong_qr_code)
                        intent.putExtra("EXTRA_MESSAGE", message)
                        setResult(Activity.RESULT_CANCELED, intent)
                        finish()
                    }
                }
            }
        }
    }

    private fun startNfcRead() {
        // NFCReadActivity compares the tag text with the EXTRA_PASSWORD forwarded here and returns
        // RESULT_OK on a match, which onActivityResult turns into success.
        val intent = Intent(this, NFCReadActivity::class.java)
        intent.putExtra(
            "EXTRA_PASSWORD", getIntent().getStringExtra(
                "EXTRA_PASSWORD"
            )
        )
        intent.putExtra(
            "EXTRA_PAGE_ID", getIntent().getStringExtra(
                "EXTRA_PAGE_ID"
            )
        )
        startActivityForResult(intent, nfcRequestCode)
    }

}
