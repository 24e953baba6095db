/*
 * Runs a continuous camera barcode scan and returns the first decoded text to the caller as the
 * EXTRA_SCAN_RESULT extra with RESULT_OK. On creation it reads the current action from
 * ControllerDb, which sets the title and picks the skip or complete button to show. It also
 * colours the toolbar and status bar from organization settings. The scanner view is paused and
 * resumed with the activity, and it sees each key press before the activity does.
 */
package app.paket.mile.activity

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.base.BaseToolbarActivity
import app.paket.mile.pojo.PojoAction
import app.paket.mile.tools.ControllerDb
import app.sync.PrefsStore
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.json.JSONObject

class ScanActivity : BaseToolbarActivity() {
    override fun getLayoutId(): Int = R.layout.activity_scan
    override fun getRootView(): View = findViewById<LinearLayout>(ViewIds.scannerRootLayout)
    override fun getToolbar(): Toolbar = findViewById(ViewIds.scannerToolbar)

    /**
     * A result ends the scan only when its text is non-null, and the activity then finishes on that
     * first result. Results whose text is null are ignored.
     */
    private val scanCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            if (result.text != null) {
                // The text is stored on the activity's own launching intent, which is then
                // returned as the result, so any extras the caller passed come back with it.
                intent.putExtra("EXTRA_SCAN_RESULT", result.text)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        }
    }

    /**
     * Returns RESULT_OK with the launching intent as it is, so no EXTRA_SCAN_RESULT is added by
     * this path.
     */
    private fun finishWithResult(activity: ScanActivity, view: View) {
        activity.setResult(Activity.RESULT_OK, activity.intent)
        activity.finish()
    }

    /**
     * Finishes without calling setResult, so the caller receives the default result,
     * RESULT_CANCELED, with no data.
     */
    private fun cancelScan(activity: ScanActivity, view: View) {
        activity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The stored action sets the toolbar title and decides which of the skip and complete
        // buttons appear below.
        val action = ControllerDb.readAction()

        val organization : String = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
        // An empty stored string becomes "{}", so JSONObject parsing succeeds and every has()
        // check below is false.
        val obj = JSONObject(organization.ifEmpty { "{}" })
        // A theme colour in the database wins over the one in the preferences JSON. If the
        // database has the key but its value is empty, no colour is applied and the JSON is not
        // consulted.
        if (ControllerDb.containsItemOrganization("theme_colour")) {
            val dataValue = ControllerDb.readItemOrganization("theme_colour").toString()
            if (dataValue.isNotEmpty()) {
                findViewById<Toolbar>(ViewIds.scannerToolbar).setBackgroundColor(Color.parseColor(dataValue))
            }
        } else {
            if (obj.has("theme_colour")) {
                val dataValue = obj.getString("theme_colour")
                findViewById<Toolbar>(ViewIds.scannerToolbar).setBackgroundColor(Color.parseColor(dataValue))
            }
        }
        // Same precedence as the theme colour: database first, and the preferences JSON only when
        // the database lacks the key.
        if (ControllerDb.containsItemOrganization("status_bar_colour")) {
            val dataValue = ControllerDb.readItemOrganization("status_bar_colour").toString()
            if (dataValue.isNotEmpty()) {
                applyStatusBarColor(this, dataValue)
            }
        } else {
            if (obj.has("status_bar_colour")) {
                val dataValue = obj.getString("status_bar_colour")
                applyStatusBarColor(this, dataValue)
            }
        }

        if(action.title.isNotEmpty()){
          this.title = (action.title)
        }

        // Decoding runs continuously and reports through scanCallback, which ends the activity on
        // the first non-null text.
        findViewById<DecoratedBarcodeView>(ViewIds.barcodeScanner).decodeContinuous(this.scanCallback)
        val barcodeScannerLabel = intent.getStringExtra("EXTRA_SCANNER_LABEL")
        // The label is shown only when the caller passed EXTRA_SCANNER_LABEL; an empty string
        // still makes the view visible.
        if (barcodeScannerLabel != null) {
            findViewById<TextView>(ViewIds.txtScannerLabel).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txtScannerLabel).text = barcodeScannerLabel
        }

        // At most one button is made visible here, and skip wins when both flags are set.
        if(action.isSkip){
            findViewById<Button>(ViewIds.btnSkip).visibility = View.VISIBLE
        } else if(action.isComplete){
            findViewById<Button>(ViewIds.btnComplete).visibility = View.VISIBLE
        }

        // Both listeners are attached whatever the flags say: skip returns RESULT_OK and complete
        // finishes without a result.
        findViewById<Button>(ViewIds.btnSkip).setOnClickListener{  finishWithResult(this,it) }
        findViewById<Button>(ViewIds.btnComplete).setOnClickListener { cancelScan(this, it) }

    }
    override fun onDestroy() { super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) {super.onSaveInstanceState(outState)}
    /**
     * The scanner view handles each key press first; the activity's default handling runs only
     * when the view returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = findViewById<DecoratedBarcodeView>(ViewIds.barcodeScanner).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    override fun onPause() {
        super.onPause()
        // Pausing the scanner view stops the camera while the activity is off screen, and onResume
        // restarts it.
        findViewById<DecoratedBarcodeView>(ViewIds.barcodeScanner).pause()
    }
    override fun onResume() {
        super.onResume()
        findViewById<DecoratedBarcodeView>(ViewIds.barcodeScanner).resume()
    }

    /**
     * Status bar colouring needs API 21 (Lollipop) or later; on older devices the call changes
     * nothing.
     */
    fun applyStatusBarColor(activity: Activity, statusBarColor: String) {
        // code below is to set the status bar color accordingly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }
}
