/*
 * Builds Android dialogs: confirmations, OK messages, app-settings prompts, validated text input
 * and progress spinners. Most methods show the dialog through the builder and hand back the result
 * already on screen. createLoadingDialog leaves showing to the caller, and showAppSettingsDialog
 * returns nothing. Several methods catch WindowManager.BadTokenException from show(), which is
 * raised when the context's window can no longer host a dialog, and return null instead, so their
 * callers must check for null. The short names near the end forward to these builders with fixed
 * options.
 */
package app.sync

import java.util.Locale
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import androidx.appcompat.app.AlertDialog

/**
 * Stateless helpers. The create* methods show the dialog and return it. The show*
 * methods call show() themselves and return null when the window token is rejected.
 */
object DialogHelper {

    /**
     * Callback for createInputDialog's positive button. Returning true closes the dialog, and
     * false keeps it open so the user can correct the text. It is called only when the field is
     * not empty.
     */
    interface InputValidator {
        fun validate(input: MyEditText): Boolean
    }

    /**
     *  Method to create yes no dialog
     *
     * @param message      to be shown in dialog
     * @param context context
     * @return dialog
     */
    fun createYesNoDialog(message: String,
                          context: Context,
                          yesOption: String,
                          noOption: String,
                          listener: DialogInterface.OnClickListener,
                          isCancelable: Boolean = true): AlertDialog {

        // Both buttons share one listener, so it must tell them apart by its which argument
        // (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). Labels are uppercased with the
        // default locale.
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton(yesOption.uppercase(Locale.getDefault()), listener)
        builder.setNegativeButton(noOption.uppercase(Locale.getDefault()), listener)
        builder.setCancelable(isCancelable)

        val alert = builder.show()

        return alert
    }

    /**
     *  Method to create yes no dialog
     *
     * @param message      to be shown in dialog
     * @param context context
     * @return dialog
     */
    fun createDefaultYesNoDialog(message: String, context: Context, listener: DialogInterface.OnClickListener): AlertDialog {
        // Works like createYesNoDialog but uses the app's yes and no strings. It stays cancelable
        // because the builder default is left in place.
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton(context.getString(R.string.btn_positive_yes).uppercase(Locale.getDefault()), listener)
        builder.setNegativeButton(context.getString(R.string.btn_negative_no).uppercase(Locale.getDefault()), listener)

        val alert = builder.show()
        return alert
    }

    /**
     * Creates a cancelable loading dialog without showing it
     *
     * @param context context
     */
    fun createLoadingDialog(context: Context):ProgressDialog {
        // The caller must call show() and later dismiss(). The title and message are fixed English
        // text, not string resources.
        val progressDialog = ProgressDialog(context)
        progressDialog.setCancelable(true)
        progressDialog.setTitle("Loading...")
        progressDialog.setMessage("Loading Data.")
        return progressDialog
    }

    /**
     * Uses the platform AlertDialog rather than the AppCompat one and returns nothing, so callers
     * cannot dismiss it themselves. It closes through OK, and also by back or an outside tap when
     * isCancelable is true. OK hands off to openAppSettings.
     */
    fun showAppSettingsDialog(title: String,
                              message: String,
                              packageName: String,
                              activity: Activity,
                              isCancelable: Boolean = false) {
        android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(android.R.string.ok) { di, i ->
                    openAppSettings(packageName, activity, di, i)
                }
                .setIcon(R.mipmap.ic_launcher)
                .show()
    }

    /**
     * Opens the system app-details screen through a URI of the form package:<packageName>, then
     * dismisses the dialog. The click index i is not used.
     */
    private fun openAppSettings(packageName: String, activity: Activity, di: DialogInterface, i: Int) {
        val intent = Intent()
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        activity.startActivity(intent)
        di.dismiss()
    }

    /**
     *  Method to create a dialog that opens the app settings
     *
     * @param message      to be shown in dialog
     * @return dialog
     */
    fun createOpenSettingsDialog(title: String,
                                 message: String,
                                 icon: Int,
                                 packageName: String,
                                 activity: Activity,
                                 isCancelable: Boolean): AlertDialog {

        // Works like showAppSettingsDialog but on the AppCompat builder. It takes an icon from the
        // caller, uses the open_setting label and returns the shown dialog. Its click goes through
        // openAppSettingsOnClick, which takes the same steps as openAppSettings.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setIcon(icon)
        builder.setCancelable(isCancelable)

        builder.setPositiveButton(R.string.open_setting, { dialog, which ->
            openAppSettingsOnClick(packageName, activity, dialog, which)
        })

        val alert = builder.show()

        return alert
    }

    private fun openAppSettingsOnClick(packageName: String, activity: Activity, di: DialogInterface, i: Int) {
        val intent = Intent()
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        activity.startActivity(intent)
        di.dismiss()
    }

    /**
     * This method shows dialog
     */
    fun createAlertDialog(title: String,
                          message: String,
                          context: Context,
                          listener: DialogInterface.OnClickListener? = null,
                          throwException: Boolean = false,
                          cancelable: Boolean = true): AlertDialog? {
        // Stays null when cancelable is true and the token is rejected without throwException.
        var dialog: AlertDialog? = null
        // On the cancelable path, a rejected token from show() returns null. If throwException is
        // true, a new BadTokenException is thrown in place of the caught one.
        if (cancelable) {
            try {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(title)
                builder.setMessage(message)
                // The dialog is dismissed before the optional listener runs, so the listener sees
                // a dialog that is already closing.
                builder.setPositiveButton(context.getString(R.string.btn_ok)) {di, i ->
                    di.dismiss()
                    listener?.onClick(di, i)
                }
                dialog = builder.show()
            } catch (battle: WindowManager.BadTokenException) {
                if (throwException)
                    throw WindowManager.BadTokenException()
            }

        } else {
            // With cancelable false a dialog is still built, but it is non-cancelable and not
            // wrapped in the BadTokenException catch.
            dialog = createOkDialog(context, message, title, listener)
        }

        return dialog
    }

    /**
     * Always non-cancelable, so only OK closes it. Unlike createAlertDialog, the listener runs
     * before dismiss(). A null title leaves the title area out. A BadTokenException from show() is
     * not caught and reaches the caller.
     */
    fun createOkDialog(context: Context,
                       message: String,
                       titleLine: String? = null,
                       listener: DialogInterface.OnClickListener? = null): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)

        builder.setMessage(message)
        builder.setPositiveButton(context.getString(R.string.btn_ok)) {di, which ->
            listener?.onClick(di, which)
            di.dismiss()
        }

        if (titleLine != null) {
            builder.setTitle(titleLine)
        }

        val alert = builder.show()
        return alert
    }

    /**
     * This method creates a input type dialog
     */
    fun createInputDialog(context: Context,
                          dialogTitle: CharSequence,
                          inputText: CharSequence,
                          inputTextHint: CharSequence,
                          inputButtonLabel: Array<String>,
                          inputType: Int,
                          listener: InputValidator): AlertDialog {
        // Views are looked up by id in dialog_input_text. A missing id, or a view of another type,
        // makes the cast throw.
        val dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_input_text, null)
        val dialogTitleTextView = dialogView.findViewById(R.id.title) as MyTextView
        val dialogHelperTextView = dialogView.findViewById(R.id.textViewHelper) as MyTextView
        val userInputDialogEditText = dialogView
                .findViewById(R.id.userInputDialog) as MyEditText

        // The field is prefilled and given focus so that the keyboard forced open below types into
        // it. setRawInputType picks the keyboard kind, for example InputType.TYPE_CLASS_NUMBER
        // when called from showInputDialog.
        userInputDialogEditText.setText(inputText)
        userInputDialogEditText.requestFocusFromTouch()
        userInputDialogEditText.requestFocus()
        userInputDialogEditText.setRawInputType(inputType)
        dialogTitleTextView.text = dialogTitle

        // An empty hint hides the helper line entirely instead of leaving a blank gap.
        if (inputTextHint.isEmpty()) {
            dialogHelperTextView.visibility = View.GONE
        } else {
            dialogHelperTextView.text = inputTextHint
        }

        val builder = AlertDialog.Builder(context)
        // The dialog is built non-cancelable, but it is made cancelable again after show(). In the
        // end state, back therefore closes it.
        builder.setCancelable(false)
        builder.setTitle(null)

        builder.setView(dialogView)

        // Add action buttons
        builder.setPositiveButton(inputButtonLabel[0], null)
        // inputButtonLabel must hold at least one label, or the [0] lookup throws. A negative
        // button is added only when there are exactly two labels, and it hides the keyboard before
        // closing.
        if (inputButtonLabel.size == 2) {
            builder.setNegativeButton(inputButtonLabel[1]) {dialog, id ->
                val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(userInputDialogEditText.windowToken, 0)
                dialog.dismiss()
            }
        }

        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open before the dialog appears. Both button paths hide it again with
        // hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        val alert = builder.show()

        alert.setCancelable(true)
        // The positive button was given a null listener and is rewired here, after show(). This is
        // needed because getButton returns a button only once the dialog exists, and a builder
        // listener would close the dialog on every click.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Empty text puts the error on the field and never calls the validator. Otherwise the
            // keyboard is hidden whatever the result, and only a true from validate dismisses the
            // dialog; with false it stays open for another try.
            if (userInputDialogEditText.text.isNullOrEmpty()) {
                userInputDialogEditText.error = context.getString(R.string.message_input_empty)
            } else {
                val error = listener.validate(userInputDialogEditText)
                // Hide keyboard after done button is pushed
                val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(userInputDialogEditText.windowToken, 0)

                if (error)
                    alert.dismiss()
            }
        }

        return alert
    }

    /**
     * Shown at once and cancelable. A rejected window token returns null instead of throwing.
     */
    fun showLoadingDialog(context: Context): ProgressDialog? {
        var loadingDialog: ProgressDialog? = null

        try {
            loadingDialog = ProgressDialog(context)
            loadingDialog.setCancelable(true)
            loadingDialog.setTitle("Loading...")
            loadingDialog.setMessage("Loading Data.")

            loadingDialog.show()
        } catch (b: WindowManager.BadTokenException) {
            loadingDialog = null
        }

        return loadingDialog
    }

    /**
     * Same as showLoadingDialog, but the caller supplies the title, the message and whether it can
     * be cancelled.
     */
    fun showProgressDialog(context: Context,
                           title: CharSequence,
                           msg: CharSequence,
                           isCancelable: Boolean = true
                           ): ProgressDialog? {
        var loadingDialog: ProgressDialog? = null

        try {
            loadingDialog = ProgressDialog(context)
            loadingDialog.setTitle(title)
            loadingDialog.setMessage(msg)
            loadingDialog.setCancelable(isCancelable)

            loadingDialog.show()
        } catch (b: WindowManager.BadTokenException) {
            loadingDialog = null
        }

        return loadingDialog
    }

    /**
     * Cannot be closed by back or an outside tap, so the caller must dismiss it. The caller gets
     * null if the token was rejected.
     */
    fun showNonCancelableProgressDialog(context: Context,
                           title: String = "Loading...",
                           msg: String = "Loading Data." ): ProgressDialog? {
        var loadingDialog: ProgressDialog? = null

        try {
            loadingDialog = ProgressDialog(context)
            loadingDialog.setCancelable(false)
            loadingDialog.setTitle(title)
            loadingDialog.setMessage(msg)

            loadingDialog.show()
        } catch (b: WindowManager.BadTokenException) {
            loadingDialog = null
        }

        return loadingDialog
    }


    // The names below are the ones callers use for the dialogs above.

    /** Shown at once, like showLoadingDialog; null when the window token is rejected. */
    fun createProgressDialog(context: Context): ProgressDialog? = showLoadingDialog(context)

    /**
     * Keeps showAppSettingsDialog's non-cancelable default, so only OK closes it.
     */
    fun createPermissionDialog(title: String, message: String, packageName: String, activity: Activity) =
        showAppSettingsDialog(title, message, packageName, activity)

    /**
     * Cancelable, with BadTokenException swallowed, so a null result means nothing was shown.
     */
    fun showInfoDialog(title: String,
                       message: String,
                       context: Context,
                       listener: DialogInterface.OnClickListener? = null): AlertDialog? =
        createAlertDialog(title, message, context, listener)

    /**
     * With cancelable false this goes to createOkDialog, which does not catch BadTokenException,
     * so it can throw instead of returning null.
     */
    fun showAlertDialog(title: String,
                        message: String,
                        context: Context,
                        listener: DialogInterface.OnClickListener? = null,
                        cancelable: Boolean = true): AlertDialog? =
        createAlertDialog(title, message, context, listener, cancelable = cancelable)

    /**
     * Passes every option through; createAlertDialog decides how throwException and cancelable
     * interact.
     */
    fun showMessageDialog(title: String,
                          message: String,
                          context: Context,
                          onPositiveClick: DialogInterface.OnClickListener? = null,
                          throwException: Boolean = false,
                          cancelable: Boolean = true): AlertDialog? =
        createAlertDialog(title, message, context, onPositiveClick, throwException, cancelable)

    /**
     * Shows no title and cannot be cancelled, since it goes through createOkDialog.
     */
    fun showMessage(context: Context, message: String, listener: DialogInterface.OnClickListener? = null): AlertDialog =
        createOkDialog(context, message, listener = listener)

    /**
     * Always cancelable.
     */
    fun showProgress(context: Context, title: CharSequence, msg: CharSequence): ProgressDialog? =
        showProgressDialog(context, title, msg)

    /**
     * Two-choice dialog on the activity in front, for callers that hold no context. Returns null
     * when no activity is in front or its window token is rejected.
     */
    fun showAlertDialog(title: String,
                        message: String,
                        positiveLabel: String,
                        onPositive: () -> Unit,
                        negativeLabel: String,
                        onNegative: () -> Unit): Dialog? {
        // PaketDriverV2App.currentActivity picks the host, and a null value returns null with
        // nothing shown.
        val activity = PaketDriverV2App.currentActivity ?: return null
        // Each button runs its own lambda, and the dialog closes after either click. Closing it
        // with back calls neither lambda.
        return try {
            AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveLabel) { _, _ -> onPositive() }
                    .setNegativeButton(negativeLabel) { _, _ -> onNegative() }
                    .show()
        } catch (b: WindowManager.BadTokenException) {
            null
        }
    }

    /**
     * Number input: label is the helper text under the title and value the starting text. The
     * buttons keep the dialog theme's colour, so buttonsColorId is not applied.
     */
    fun showInputDialog(context: Context,
                        label: CharSequence,
                        value: CharSequence,
                        dialogTitle: CharSequence,
                        buttonsText: Array<String>,
                        buttonsColorId: Int,
                        validator: InputValidator): AlertDialog =
        createInputDialog(context, dialogTitle, value, label, buttonsText, InputType.TYPE_CLASS_NUMBER, validator)

}
