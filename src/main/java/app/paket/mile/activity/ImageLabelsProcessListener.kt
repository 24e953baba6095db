/*
 * Callback for one image-labelling pass that records whether VALID or FAILED statuses arrived and
 * acts on them in onFinish, so onStatus calls must come first. On a valid label it dismisses the
 * progress dialog, stores the value under key and runs the follow-up actions. Otherwise it
 * refreshes the component and reports labelText to it, dismisses the dialog, and, unless the pass
 * failed, asks in a yes/no dialog whether to start another photo capture.
 */
package app.paket.mile.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.WindowManager
import app.paket.mile.R
import app.paket.mile.pojo.PojoAction
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.DataTools
import app.paket.mile.tools.ImageLabelsProcessStatus
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DialogHelper
import app.ui.component.BaseComponent
import app.callback.StatusCallback
import java.util.Locale

internal class ImageLabelsProcessListener(private val visibilityComponent: BaseComponent?,
                                          private val activity: MainActivity,
                                          private val progressDialog: ProgressDialog?,
                                          private val key: String?,
                                          private val actions: Array<PojoAction>,
                                          private val component: BaseComponent?,
                                          private val labelText: String,
                                          private val actionValue: String?,
                                          private val value: String?) :
    StatusCallback {
    /**
     * Set by the first VALID status and never reset, so a later FAILED status still leaves
     * onFinish on the valid path.
     */
    private var validLabel = false
    /**
     * Only suppresses the retake prompt in onFinish; the FAILED status already showed its own
     * message.
     */
    private var failed = false

    override fun onStatus(status: ImageLabelsProcessStatus) {
        when (status) {
            ImageLabelsProcessStatus.VALID -> {
                visibilityComponent?.setVisibility2("visible")
                validLabel = true
            }
            ImageLabelsProcessStatus.FAILED -> {
                failed = true
                AppTools.showMessage(activity, activity.getString(R.string.message_failed_process_image_labeling))
            }
            ImageLabelsProcessStatus.CANCELED -> {
                AppTools.showMessage(activity, activity.getString(R.string.message_canceled_process_image_labeling))
            }
            else -> {}
        }
    }

    override fun onFinish() {
        if (validLabel) {
            try {
                // A dismiss that throws IllegalArgumentException, as when the dialog's window is
                // already detached, is ignored so the value is still stored and the actions still
                // run.
                progressDialog?.dismiss()
            } catch (ować: IllegalArgumentException) {
            }
            key?.let {
                // A null value is stored as an empty string; with no key nothing is written.
                ControllerDb.writeComponentValue(key, value ?: "")
            }
            activity.actionHandler.executeActions(actions)
        } else {
            component?.let {
                try {
                    // The component is refreshed only while the progress dialog is still showing;
                    // with no dialog there is no refresh.
                    progressDialog?.let { dialog ->
                        if (dialog.isShowing) {
                            activity.actionHandler.refreshComponent(it)
                        }
                    }
                } catch (ować: IllegalArgumentException) {
                }
                it.onValueChange(labelText, "processingImageLabeling")
            }

            val validLabels = ControllerDb.readValidLabels()
            // Built before the dialog so the positive button and the fallback run the same capture
            // action, with actionValue (empty if null) and the primary actions as callback.
            val action = PojoAction(action= "CAPTURE_PHOTO", value= actionValue ?: "", callBack= AppGlobals.getPrimaryActions(), isLoadingShown= true, isImageLabeling= true)
            try {
                progressDialog?.dismiss()
            } catch (ować: IllegalArgumentException) {
            }

            if (!failed) {
                try {
                    AppTools.showMessage(activity, "Valid label : $validLabels")
                    // An organization name equal to "pos" in any letter case selects a different
                    // prompt text.
                    val text = if (DataTools.getOrganizationName().lowercase(Locale.getDefault()) == "pos") {
                        activity.getString(R.string.info_taken_picture_invalid_pos)
                    } else {
                        activity.getString(R.string.info_taken_picture_invalid)
                    }

                    DialogHelper.createDefaultYesNoDialog(text, activity) { dialog: DialogInterface, actionID: Int ->
                        dialog.dismiss()
                        // Only the positive button starts a new capture; any other choice just
                        // closes the dialog.
                        if (actionID == DialogInterface.BUTTON_POSITIVE) {
                            activity.actionHandler.executeAction(action)
                        }
                    }
                } catch (e: WindowManager.BadTokenException) {
                    // When the dialog cannot attach to a window, the capture runs without asking.
                    activity.actionHandler.executeAction(action)
                }
            }
        }
    }
}
