/*
 * Captures a drawn signature and a signer name, saves the signature as an image file and returns
 * it to the caller. Intent extras preset whether the name can be edited, its initial value and an
 * optional info text, and organization settings colour the toolbar, header and status bar. Save
 * validates on the UI thread and then writes the bitmap on a background thread through
 * ControllerFile. The result data is a PojoImage holding the file path and the name, returned with
 * RESULT_OK.
 */
package app.paket.mile.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.customview.MyButton
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoImage
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.sync.AppGlobals
import app.sync.DialogHelper
import app.sync.SessionManager
import app.sync.PrefsStore
import app.sync.AppTools
import com.github.gcacace.signaturepad.views.SignaturePad
import org.json.JSONObject

class SignatureActivity : AppCompatActivity() {
    private fun clearSignature(activity: SignatureActivity, view: View) {
        activity.findViewById<SignaturePad>(ViewIds.signaturePad).clear()
    }

    /**
     * Checks run in a fixed order: an empty pad is reported first, then an empty name, which also
     * takes focus. Either failure stops the save before any bitmap or dialog is made.
     */
    private fun submitSignature(activity: SignatureActivity, view: View) {
        val signaturePad = activity.findViewById<SignaturePad>(ViewIds.signaturePad)
        if (signaturePad.isEmpty) {
            val nameBar = activity.findViewById<MyEditText>(ViewIds.edtSignatureName)
            AppTools.showErrorSnackbar(nameBar, "Please sign.")
            return
        } else {
            val nameBar = activity.findViewById<MyEditText>(ViewIds.edtSignatureName)
            val passData = nameBar.text
            if(passData == null || passData.isEmpty()) {
                // if signature name is empty then user have to filled
                AppTools.showErrorSnackbar(nameBar, "Please insert name.")
                nameBar.requestFocus()
                return
            }
        }

        // If building the bitmap runs out of memory, a garbage collection is requested and the
        // bitmap is built once more; a second OutOfMemoryError is not caught.
        val signatureBitmap = try {
            activity.findViewById<SignaturePad>(ViewIds.signaturePad).getSignatureBitmap()
        } catch (e: OutOfMemoryError) {
            Runtime.getRuntime().gc()
            activity.findViewById<SignaturePad>(ViewIds.signaturePad).getSignatureBitmap()
        }
        
        // The dialog is shown here on the UI thread and handed to the worker, which dismisses it
        // on both the blank and the saved paths.
        val progressDialog = DialogHelper.showLoadingDialog(activity)
        val bitmap = signatureBitmap 

        // Pixel scanning and file writing happen off the UI thread; only the final navigation is
        // posted back with runOnUiThread.
        Thread {
            saveSignature(bitmap, progressDialog, activity)
        }.start()
    }

    /**
     * A second blank check on the real pixels: the bitmap counts as blank only when every pixel is
     * exactly white.
     */
    private fun saveSignature(bitmap: Bitmap, progressDialog: ProgressDialog?, activity: SignatureActivity) {
        val width = bitmap.width
        val height = bitmap.height
        var isBitmapBlank = true

        // Scans column by column and stops at the first non-white pixel. For example, in a 3x2
        // bitmap whose only mark is at (1,0), only (0,0), (0,1) and (1,0) are read.
        for (i in 0 until width) {
            for (j in 0 until height) {
                if (bitmap.getPixel(i, j) != Color.WHITE) {
                    isBitmapBlank = false
                    break
                }
            }
            if (!isBitmapBlank) break
        }

        // On a blank image the dialog is dismissed and the method returns without setting a
        // result, so the screen stays open.
        if (isBitmapBlank) {
            progressDialog?.let { try { it.dismiss() } catch (_: Exception) {} }
            AppTools.showErrorSnackbar(activity.findViewById(ViewIds.edtSignatureName), "Please sign.")
            return
        }

        val targetComponentId = activity.intent.getStringExtra("EXTRA_TARGET_COMPONENT") ?: ""
        var taskId = PrefsStore.getString2("SHARED_SELECTED_TASK_ID", "")
        // With no selected task id, the first name from AppGlobals.getFileNames() is used; if that
        // list is empty too, the id stays blank.
        if (taskId.isBlank() && AppGlobals.getFileNames().isNotEmpty()) {
            taskId = AppGlobals.getFileNames()[0]
        }
        val firm = PrefsStore.getString2("SHARED_USER_NAME", SessionManager.username)
        // The suffix keeps only the last path segment of the target component, so "form/step/sig1"
        // gives "signature.sig1", and no target gives plain "signature".
        val suffix = if (targetComponentId.isNotEmpty()) {
            "signature.${targetComponentId.substringAfterLast("/")}"
        } else {
            "signature"
        }
        val connoteId: String = activity.intent.getStringExtra("EXTRA_CONNOTE_CODE") ?: ""

        // The connote code, which may be empty, is passed as the extra folder for the saved file.
        val filePath = ControllerFile.saveBitmapToFile(
            bitmap, 
            suffix,
            taskId, 
            firm, 
            extraFolder = connoteId
        )

        val dataIntent = Intent()
        val dataSign = PojoImage()
        dataSign.localFilename = filePath
        dataSign.signatureName = activity.findViewById<MyEditText>(ViewIds.edtSignatureName).text.toString()
        dataIntent.putExtra("EXTRA_SIGNATURE_DATA", dataSign)
        // The target component id the caller sent is echoed back unchanged next to the signature
        // data.
        dataIntent.putExtra("EXTRA_TARGET_COMPONENT", targetComponentId)
        activity.setResult(Activity.RESULT_OK, dataIntent)
        activity.runOnUiThread { dismissAndGoBack(activity, progressDialog) }
    }

    /**
     * Going back finishes the activity with the result already set, and the dialog is dismissed
     * afterwards. If either step throws, finish() is called directly.
     */
    private fun dismissAndGoBack(activity: SignatureActivity, progressDialog: ProgressDialog?) {
        try {
            activity.onBackPressed()
            progressDialog?.dismiss()
        } catch (e: Exception) {
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.signatureToolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The info text is hidden while a stroke is drawn and shown again once signing completes;
        // clearing leaves it as it is.
        findViewById<SignaturePad>(ViewIds.signaturePad).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                findViewById<MyTextView>(ViewIds.txtSignatureInfo).visibility = View.GONE
            }

            override fun onSigned() {
                findViewById<MyTextView>(ViewIds.txtSignatureInfo).visibility = View.VISIBLE
            }

            override fun onClear() {}
        })
        findViewById<MyButton>(ViewIds.btnClearSignature).setOnClickListener { clearSignature(this, it) }
        findViewById<ImageButton>(ViewIds.btnSaveSignature).setOnClickListener { submitSignature(this, it) }

        // The name field is enabled or disabled only when the caller sends this extra.
        if (intent.hasExtra("EXTRA_IS_NAME_EDITABLE")) {
            val isNameEditable = intent.getBooleanExtra("EXTRA_IS_NAME_EDITABLE", true)
            findViewById<MyEditText>(ViewIds.edtSignatureName).isEnabled = isNameEditable
        }

        if (intent.hasExtra("EXTRA_NAME_VALUE")) {
            val signatureName = intent.getStringExtra("EXTRA_NAME_VALUE") ?: ""
            // The literal text "null" is treated like an empty name and is not filled in.
            if (signatureName.isNotEmpty() && signatureName != "null") {
                findViewById<MyEditText>(ViewIds.edtSignatureName).setText(signatureName)
            }
        }

        if (intent.hasExtra("EXTRA_PASS_DATA")) {
            val passData = intent.getStringExtra("EXTRA_PASS_DATA") ?: ""
            // The info text is trimmed before both checks and display; blank or "null" values hide
            // it, as does a missing extra.
            if (passData.trim().isNotEmpty() && passData.trim() != "null") {
                findViewById<MyTextView>(ViewIds.txtPassData).text = passData.trim()
                findViewById<MyTextView>(ViewIds.txtPassData).visibility = View.VISIBLE
            } else {
                findViewById<MyTextView>(ViewIds.txtPassData).visibility = View.GONE
            }
        } else {
            findViewById<MyTextView>(ViewIds.txtPassData).visibility = View.GONE
        }

        // The colour lookup works as in ScanActivity: database value first, and the preferences
        // JSON only when the database has no such key. Here the header layout is tinted along with
        // the toolbar.
        val organization : String = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
        val obj = JSONObject(organization.ifEmpty { "{}" })
        if (ControllerDb.containsItemOrganization("theme_colour")) {
            val dataValue = ControllerDb.readItemOrganization("theme_colour").toString()
            if (dataValue.isNotEmpty()) {
                findViewById<Toolbar>(ViewIds.signatureToolbar).setBackgroundColor(Color.parseColor(dataValue))
                findViewById<LinearLayout>(ViewIds.signatureHeaderLayout).setBackgroundColor(Color.parseColor(dataValue))
            }
        } else {
            if (obj.has("theme_colour")) {
                val dataValue = obj.getString("theme_colour")
                findViewById<Toolbar>(ViewIds.signatureToolbar).setBackgroundColor(Color.parseColor(dataValue))
                findViewById<LinearLayout>(ViewIds.signatureHeaderLayout).setBackgroundColor(Color.parseColor(dataValue))
            }
        }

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
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Status bar colouring needs API 21 or later; on older devices nothing changes.
     */
    fun applyStatusBarColor(activity: Activity, statusBarColor: String) {
        // code below is to set the status bar color accordingly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }
}
