package app.sync

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import app.AppConfig
import app.api.RequestCallback
import app.callback.DismissCallback
import app.callback.PrepareCallback
import app.callback.RangeCallback
import app.callback.SimpleCallback
import app.callback.TextSuccessCallback
import app.paket.mile.R
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.UploadImage
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class SyncTools {

    /**
     * Merges the server's organization list into the stored login JSON and reloads the session
     * from it, then either continues to the task-list fetch or closes the dialog.
     */
    class OrgDataSyncCallback (
            private val dialog: ProgressDialog?,
            private val activity: AppCompatActivity?,
            private val callback: TextSuccessCallback?
    ): RequestCallback {
        override fun onStart() {
            dialog?.setMessage("Update Organization Data")
        }

        override fun onSuccess2(clazzSimpleName: String, s: String?) {
            // A blank response skips all updates and is reported only in dev builds, to the
            // callback if there is one, otherwise as a toast.
            if ((s != null) && (s.isNotBlank())) {
                val jsonMapper = ObjectMapper()
                val rspMap = jsonMapper.readValue(s, MutableMap::class.java) as MutableMap<String, Any?>
                val sharedLoginData = PrefsStore.getString2("SHARED_LOGIN_DATA", "")

                // Nothing is merged unless a stored login exists to merge into and the response
                // carries org_data.
                if ((sharedLoginData.isNotEmpty()) && (rspMap["org_data"] != null)) {
                    val orgDataMap = rspMap["org_data"] as MutableMap<String, Any?>
                    var orgDataTotal = 0
                    try {
                        // total_data may be text like "3.0", so it goes through Double and is
                        // truncated ("3.0" -> 3, "2.7" -> 2); missing or non-numeric values leave
                        // the total at 0.
                        var strTotalData: String = orgDataMap["total_data"].toString()
                        if (strTotalData.contains(".")) {
                            orgDataTotal = strTotalData.toDouble().toInt()
                        } else {
                            orgDataTotal = strTotalData.toInt()
                        }
                    } catch (e: NumberFormatException) {}
                    // Runs whenever org_data is present, even when the total is 0 and nothing else
                    // changes.
                    AwsS3Util.clearClients()

                    // A zero or unparsable total keeps the old organization data and only marks
                    // images as not uploaded.
                    if (orgDataTotal > 0) {
                        val loginMap = jsonMapper.readValue(sharedLoginData, MutableMap::class.java) as MutableMap<String, Any?>
                        loginMap["organization_data"] = orgDataMap["list"]
                        val jsonStr = Gson().toJson(loginMap)

                        // Preferences and the session are filled from the same JSON string, so
                        // both hold identical login data before the refresh.
                        PrefsStore.putString("SHARED_LOGIN_DATA", jsonStr)
                        val loginDeserialize = Gson().fromJson(jsonStr, PojoLogin::class.java)
                        SessionManager.setLoginJson(jsonStr)
                        SessionManager.setLogin(loginDeserialize)
                        SessionManager.refreshSession()

                        // Theme, panic-button and status-bar settings are applied after the
                        // organization data is restored, since that is the data they follow.
                        AppTools.saveOrganizationData(loginDeserialize.organization_data)
                        ControllerDb.restoreItemOrganization()
                        SyncTools.instance.applyThemeColour(activity)
                        SyncTools.instance.savePanicButtonSettings()
                        SyncTools.instance.applyStatusBarColour(activity)
                        SyncTools.instance.saveAppVersion()

                        // The version check runs only when no callback was given; a
                        // BadTokenException from a window that is already gone is ignored.
                        if (callback == null) {
                            try {
                                AppTools.checkAppVersion(activity)
                            } catch (bte: WindowManager.BadTokenException) {}
                        }
                    } else {
                        UploadImage.markNotUploadedInDb()
                    }
                }
            } else {
                if (AppConfig.isDev) {
                    if (callback != null) {
                        callback.onFailure("Organization data from server is empty")
                    } else {
                        AppTools.showToast(activity, "Organization data from server is empty")
                    }
                }
            }
            // Runs for blank and non-blank responses alike; the task list is fetched only when
            // isLocationAllowed returns false, otherwise the dialog is just dismissed.
            try {
                if (!AppTools.isLocationAllowed(null, activity, true)) {
                    SyncTools.instance.fetchServerTaskList(activity, dialog, callback)
                } else {
                    dialog?.dismiss()
                }
            } catch (e: Exception) {}
        }

        /**
         * Without a callback an error is silent, and the dialog is not dismissed here.
         */
        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            if (callback != null) {
                callback.onFailure(errorMessage)
            }
        }

        override fun onFinish() {
        }
    }

    /**
     * The dialog sits in a Ref so it can be assigned after construction; it must be non-null
     * before select or setRange is called.
     */
    class UploadProgressCallback (
            private val dialog: Ref.ObjectRef<ProgressDialog>,
            private val context: Context,
            private val listener: UploadSyncListener,
            private val cancelable: Boolean
    ): RangeCallback {

        class UploadSyncCallback(
                private val listener: UploadSyncListener,
                private val context: Context
        ) : PrepareCallback {
            override fun onPrepare() {
                val msg = context.getString(R.string.info_failed_to_sync_data)
                AppTools.showToast(context, msg)
            }

            override fun onSuccess() {
                listener.onSuccess()
            }
        }

        class UploadDismissCallback(
                private val listener: UploadSyncListener
        ) : DismissCallback {
            override fun onDismiss() {
                // Action codes: 1 retry, 2 copy, 3 dismiss.
                listener.onAction(3) // DISMISS
            }
        }

        companion object {
            fun handleDialogChoice(
                    listener: UploadSyncListener,
                    context: Context,
                    msgToCopy: String,
                    di: DialogInterface,
                    i: Int
            ) {
                // Any other button is ignored; copying leaves the dialog open.
                when (i) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        di.dismiss()
                        listener.onAction(1) // RETRY
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        AppTools.copyToClipboard(context, msgToCopy)
                        listener.onAction(2) // COPY
                    }
                }
            }
        }

        override fun select(position: Int) {
            // Position 0 leaves the message unchanged; otherwise the counter reads 0 out of
            // position.
            if (position > 0) {
                dialog.element!!.setMessage(
                    context.getString(
                        R.string.label_upload_data_with_counter,
                        "0",
                        position.toString()
                    )
                )
            }
        }

        /**
         * Shows the dialog if hidden and dismisses it once position reaches total, e.g.
         * setRange(5, 5); an IllegalArgumentException from dismissing is ignored.
         */
        override fun setRange(position: Int, total: Int) {
            dialog.element!!.setMessage(
                context.getString(
                    R.string.label_upload_data_with_counter,
                    "$position",
                    "$total"
                )
            )
            if (!dialog.element!!.isShowing) {
                dialog.element!!.show()
            }
            if (position == total) {
                try {
                    dialog.element!!.dismiss()
                } catch (e: IllegalArgumentException) {
                    // do nothing
                }
            }
        }

        override fun clear() {
            // Starts a new upload in "ONLY_GRAY" mode, reporting back through the same listener.
            SyncTools.instance.uploadWithDialog(
              context, "ONLY_GRAY",
              prepareCallback = SyncTools.UploadProgressCallback.UploadSyncCallback(listener, context),
              dismissCallback = SyncTools.UploadProgressCallback.UploadDismissCallback(listener)
            )
        }

        override fun setItems(listErrorMessages: List<String>) {
            var msg = ""
            // One trailing period or comma is stripped from each message, and messages are
            // separated by a blank line, e.g. "Timeout." becomes "Timeout".
            listErrorMessages.forEach {
                var finalString = it
                if ((finalString.isNotEmpty()) && (finalString.last() == '.')) {
                    //  remove last char on string
                    finalString = finalString.substring(0, finalString.length - 1)
                } else if ((finalString.isNotEmpty()) && (finalString.last() == ',')) {
                    finalString = finalString.substring(0, finalString.length - 1)
                }

                msg += "$finalString\n\n"
            }
            // Taken before the question is appended, so only the error text is copied; an empty
            // list gives empty copy text.
            val msgToCopy = msg.trim()
            msg += "Apakah Anda ingin mencoba lagi?"

            val di = DialogInterface.OnClickListener { dialogInterface, i ->
                handleDialogChoice(listener, context, msgToCopy, dialogInterface, i)
            }
            DialogHelper.createYesNoDialog(msg, context, "YA", "SALIN KE CLIPBOARD", di, cancelable)
        }
    }

    /**
     * Calls onTick when the server's collection version is newer than the stored one.
     */
    class AppViewVersionCallback (
            private val callback: SimpleCallback,
            private val activity: TaskListActivity
    ): RequestCallback {
        private class MapTypeToken : TypeToken<MutableMap<String, Any?>>()

        override fun onStart() {
            DebugLog.logDebug("Tools", "validateAppviewVersionWithAPI", "Start validate appview_version with API")
        }

        override fun onSuccess2(clazzSimpleName: String, s: String?) {
            if ((s != null) && (s != "")) {
                // The parsed map is copied into a LinkedHashMap, which keeps the key order.
                val rspMap: MutableMap<String, Any?> = LinkedHashMap()
                rspMap.putAll(
                    Gson().fromJson<MutableMap<String, Any?>>(s, MapTypeToken().type)
                )
                if (s.indexOf("collection") > -1) {
                    val orgDataMap = rspMap["org_data"] as MutableMap<String, Any?>

                    if (orgDataMap != null) {
                        val collMap = orgDataMap["collection"] as MutableMap<String, Any?>

                        if (collMap != null) {
                            // Stored or server values that do not parse as Int count as 0.
                            var lastVersion = PrefsStore
                              .getString2("SHARED_APPVIEW_VERSION", "")
                              .toIntOrNull() ?: 0
                            val currVersion = collMap["data"].toString().toIntOrNull() ?: 0
                            if (currVersion > lastVersion) {
                                callback.onTick()
                            }
                            // The stored version is overwritten even when the server's version is
                            // not newer.
                            PrefsStore.putString("SHARED_APPVIEW_VERSION", "$currVersion")
                        }
                    }
                }
            }
        }

        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            // A null error clears the stored version, so the next success with any version above 0
            // triggers onTick.
            if (errorMessage == null) {
                PrefsStore.putString("SHARED_APPVIEW_VERSION", "")
            }
        }

        override fun onFinish() {
            // The task list is refreshed after every request, whether it succeeded or failed.
            LocationReporter.refreshTaskList(activity)
        }
    }
}
