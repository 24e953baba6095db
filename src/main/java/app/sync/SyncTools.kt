/*
 * Keeps the device and the server in step: the organization data, app-view data, item queue, task
 * queue and uploads, plus small preference helpers the sync steps use. A sync started by
 * startSyncWithDialog or startServerSync calls fetchPublicItems, whose OrgDataSyncCallback stores
 * the new organization data and then calls fetchAppviewData, so later steps always see the
 * refreshed settings. The task and item queues report through LocalBroadcastManager to one
 * receiver each, which forwards to whichever listener is held in taskQueueListener or
 * itemQueueListener; the start functions unregister before registering again. Task lists are
 * walked one index at a time, with callbacks passing the next index back in.
 */
package app.sync

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.AppConfig
import app.api.ApiEndpoints
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.DismissCallback
import app.callback.IndexCallback
import app.callback.PrepareCallback
import app.callback.ProgressCallback
import app.callback.RangeCallback
import app.callback.SimpleCallback
import app.callback.TextSuccessCallback
import app.client.core.sync.SyncController.AppViewDataListener
import app.client.core.sync.SyncController.ItemSendListener
import app.client.core.sync.SyncController.ItemSyncListener
import app.client.core.sync.SyncController.TaskFlowListener
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.customview.MyTextView
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.pojo.PojoKeys
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.pojo.PojoMfaStatus
import app.paket.mile.pojo.PojoParameterChooseItemForUser
import app.paket.mile.pojo.PojoTaskFlowData
import app.paket.mile.service.HttpRequestService
import app.paket.mile.service.ItemRequestService
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.FailedCode
import app.paket.mile.tools.SaveTools
import app.paket.mile.tools.UploadImage
import app.sync.SyncController.ConfigSaveCallback
import app.sync.SyncController.ItemChoiceCallback
import app.sync.SyncController.ItemSyncCallback
import app.sync.SyncController.MfaStatusCallback
import app.sync.SyncController.MinVersionCallback
import app.sync.SyncController.PrinterIdCallback
import app.sync.SyncController.SyncDoneCallback
import app.sync.SyncController.TaskFetchCallback
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * A singleton, so the two broadcast receivers and their listener fields are shared by every caller
 * in the process.
 */
object SyncTools {

    /**
     * Handles the public organization-data response, merges it into the stored login JSON,
     * refreshes the session and derived settings, and then moves on to the app-view fetch. The
     * success path dereferences activity with !!, so a non-null activity is a precondition there.
     */
    class OrgDataSyncCallback (
            private val dialog: ProgressDialog?,
            private val activity: AppCompatActivity?,
            private val callback: TextSuccessCallback?
    ): RequestCallback {
        override fun onStart() {
            dialog?.setMessage("Update Organization Data")
        }

        /**
         * The response is parsed with Jackson into a plain map. Nothing is stored unless saved
         * login data exists and the response carries an org_data entry.
         */
        override fun onSuccess2(clazzSimpleName: String, s: String?) {
            if ((s != null) && (s.isNotBlank())) {
                val jsonMapper = ObjectMapper()
                val rspMap = jsonMapper.readValue(s, MutableMap::class.java) as MutableMap<String, Any?>
                val sharedLoginData = PrefsStore.getString2("SHARED_LOGIN_DATA", "")

                if ((sharedLoginData.isNotEmpty()) && (rspMap["org_data"] != null)) {
                    val orgDataMap = rspMap["org_data"] as MutableMap<String, Any?>
                    var orgDataTotal = 0
                    try {
                        var strTotalData: String = orgDataMap["total_data"].toString()
                        if (strTotalData.contains(".")) {
                            orgDataTotal = strTotalData.toDouble().toInt()
                        } else {
                            orgDataTotal = strTotalData.toInt()
                        }
                    } catch (e: NumberFormatException) {}
                    // The S3 clients are cleared before the branch, so this happens whether the
                    // total is positive or zero.
                    AwsS3Util.clearClients()

                    if (orgDataTotal > 0) {
                        // The saved login JSON is read again, and its organization_data is
                        // replaced by org_data.list. It is written back to preferences and
                        // SessionManager, and is deserialized into PojoLogin from that same JSON
                        // text.
                        val loginMap = jsonMapper.readValue(sharedLoginData, MutableMap::class.java) as MutableMap<String, Any?>
                        loginMap["organization_data"] = orgDataMap["list"]
                        val jsonStr = Gson().toJson(loginMap)

                        PrefsStore.putString("SHARED_LOGIN_DATA", jsonStr)
                        val loginDeserialize = Gson().fromJson(jsonStr, PojoLogin::class.java)
                        SessionManager.setLoginJson(jsonStr)
                        SessionManager.setLogin(loginDeserialize)
                        SessionManager.refreshSession()

                        // These steps run after the organization data is saved and restored,
                        // because the theme, panic, status bar and version helpers below all read
                        // it through ControllerDb.readItemOrganization.
                        AppTools.saveOrganizationData(loginDeserialize.organization_data)
                        ControllerDb.restoreItemOrganization()
                        SyncTools.applyThemeFromDb(activity!!)
                        SyncTools.savePanicSettings()
                        SyncTools.applyStatusBarFromDb(activity)
                        SyncTools.saveAppVersionToPrefs()

                        // The app-version check runs only when no callback was supplied. A
                        // BadTokenException from showing a window on an activity that is going
                        // away is swallowed.
                        if (callback == null) {
                            try {
                                AppTools.checkAppVersion(activity)
                            } catch (bte: WindowManager.BadTokenException) {}
                        }
                    } else {
                        // A total of 0, including one that did not parse, marks images as not
                        // uploaded instead of updating the login data.
                        UploadImage.markNotUploadedInDb()
                    }
                }
            } else {
                // A blank response is reported only in dev builds, through the callback when there
                // is one and otherwise as a toast.
                if (AppConfig.isDev) {
                    if (callback != null) {
                        callback.onFailure("Organization data from server is empty")
                    } else {
                        AppTools.showToast(activity!!, "Organization data from server is empty")
                    }
                }
            }
            // Runs for blank and non-blank responses alike; the task list is fetched only when
            // isLocationMocked returns false, otherwise the dialog is just dismissed.
            try {
                if (!AppTools.isLocationMocked(null, activity!!, true)) {
                    SyncTools.fetchAppviewData(activity!!, dialog, callback)
                } else {
                    dialog?.dismiss()
                }
            } catch (e: Exception) {}
        }

        /**
         * The error reaches the caller only through callback, and a null message becomes an empty
         * string. The dialog is left as it is here.
         */
        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            if (callback != null) {
                callback.onFailure(errorMessage ?: "")
            }
        }

        override fun onFinish() {
        }
    }

    /**
     * Receives upload progress from UploadImage.startUpload and updates a progress dialog. When
     * the upload calls clear it starts the item sync, and an error list becomes a retry-or-copy
     * dialog whose choice goes to listener as a code. dialog is a Ref, so it is the same dialog
     * that uploadAndSyncData creates, and its element must be set before any callback because
     * every access uses !!.
     */
    class UploadProgressCallback (
            private val dialog: Ref.ObjectRef<ProgressDialog>,
            private val context: Context,
            private val listener: RemainingCallback,
            private val cancelable: Boolean
    ): RangeCallback {

        /**
         * Connects the follow-up item sync to listener. onPrepare only shows a failure toast and
         * does not call listener, while onSuccess forwards success.
         */
        class UploadSyncCallback(
                private val listener: RemainingCallback,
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

        /**
         * Passed as the dismiss callback of the item sync that clear starts.
         */
        class UploadDismissCallback(
                private val listener: RemainingCallback
        ) : DismissCallback {
            override fun onDismiss() {
                // Codes passed to onError: 1 retry, 2 copy, 3 dismiss (uploadAndSyncData uses 4 for a failed start).
                listener.onError(3) // DISMISS
            }
        }

        companion object {
            /**
             * The positive button closes the dialog before reporting. The negative button copies
             * the text and reports without calling dismiss. Any other button, such as neutral, is
             * ignored.
             */
            fun handleDialogChoice(
                    listener: RemainingCallback,
                    context: Context,
                    msgToCopy: String,
                    di: DialogInterface,
                    i: Int
            ) {
                when (i) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        di.dismiss()
                        listener.onError(1) // RETRY
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        AppTools.copyToClipboard(context, msgToCopy)
                        listener.onError(2) // COPY
                    }
                }
            }
        }

        /**
         * position fills the second counter slot, with "0" in the first. Zero or negative
         * positions leave the message unchanged.
         */
        override fun select(position: Int) {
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
         * Each step rewrites the counter and shows the dialog if it is hidden. Reaching the total
         * closes it: setRange(5, 5) shows "5" and "5" and then dismisses. An
         * IllegalArgumentException from a dialog whose window is gone is ignored.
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

        /**
         * No dialog is passed, so startItemSync creates its own. "ONLY_GRAY" goes in as its
         * ownDialogTitle.
         */
        override fun clear() {
            SyncTools.startItemSync(
              context, "ONLY_GRAY",
              prepareCallback = SyncTools.UploadProgressCallback.UploadSyncCallback(listener, context),
              dismissCallback = SyncTools.UploadProgressCallback.UploadDismissCallback(listener)
            )
        }

        /**
         * One trailing '.' or ',' is cut from each message, and the messages are joined with blank
         * lines. For example, ["Timeout.", "Bad id,"] becomes "Timeout\n\nBad id\n\n". msgToCopy
         * is trimmed before the retry question is added, so only the errors go to the clipboard.
         */
        override fun setItems(listErrorMessages: List<String>) {
            var msg = ""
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
            val msgToCopy = msg.trim()
            msg += "Apakah Anda ingin mencoba lagi?"

            val di = DialogInterface.OnClickListener { dialogInterface, i ->
                handleDialogChoice(listener, context, msgToCopy, dialogInterface, i)
            }
            // cancelable comes from the constructor, which uploadAndSyncData fills with its
            // tasklistRefreshInActivity argument.
            DialogHelper.createYesNoDialog(msg, context, "YA", "SALIN KE CLIPBOARD", di, cancelable)
        }
    }

    /**
     * Compares the server's appview_version with the stored one, calls onTick when the server's is
     * higher, and refreshes the task list on activity when the request finishes.
     */
    class AppViewVersionCallback (
            private val callback: SimpleCallback,
            private val activity: TaskListActivity
    ): RequestCallback {
        /**
         * A named TypeToken subclass lets Gson keep the generic map type at runtime.
         */
        private class MapTypeToken : TypeToken<MutableMap<String, Any?>>()

        override fun onStart() {
            DebugLog.logDebug("Tools", "validateAppviewVersionWithAPI", "Start validate appview_version with API")
        }

        /**
         * Only a non-empty body is handled. It is parsed by Gson and copied into a LinkedHashMap.
         */
        override fun onSuccess2(clazzSimpleName: String, s: String?) {
            if ((s != null) && (s != "")) {
                val rspMap: MutableMap<String, Any?> = LinkedHashMap()
                rspMap.putAll(
                    Gson().fromJson<MutableMap<String, Any?>>(s, MapTypeToken().type)
                )
                // The raw text is searched for "collection" before the maps are cast, so a
                // response without that word changes nothing.
                if (s.indexOf("collection") > -1) {
                    val orgDataMap = rspMap["org_data"] as MutableMap<String, Any?>

                    if (orgDataMap != null) {
                        val collMap = orgDataMap["collection"] as MutableMap<String, Any?>

                        if (collMap != null) {
                            // Stored or server values that do not parse as numbers count as 0; Gson
                            // reads the server's number as a Double ("1.0").
                            var lastVersion = PrefsStore
                              .getString2("SHARED_APPVIEW_VERSION", "")
                              .toIntOrNull() ?: 0
                            val currVersion = collMap["data"].toString().toDoubleOrNull()?.toInt() ?: 0
                            // For example, with "3" stored and 4.0 from the server, 4 > 3 calls
                            // onTick and "4" is stored. With nothing stored, lastVersion is 0, so
                            // any positive version calls onTick.
                            if (currVersion > lastVersion) {
                                callback.onTick()
                            }
                            // The server value is stored whether or not it was higher, so a lower
                            // one also replaces the stored value.
                            PrefsStore.putString("SHARED_APPVIEW_VERSION", "$currVersion")
                        }
                    }
                }
            }
        }

        /**
         * Only a null error message clears the stored version, so the next success compares
         * against 0 and calls onTick for any positive version.
         */
        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            if (errorMessage == null) {
                PrefsStore.putString("SHARED_APPVIEW_VERSION", "")
            }
        }

        /**
         * The task list is refreshed on every finish, success or error.
         */
        override fun onFinish() {
            WorkerTools.refreshTaskList(activity)
        }
    }

    /**
     * A '|'-joined list of task ids built by addRedTask, or an empty string when none are flagged.
     */
    fun getRedTask(): String = PrefsStore.getString("SHARED_RED_TASK", "")

    /**
     * Stores true only when data is present and mfa_enabled is true. A null data or flag stores
     * false.
     */
    fun saveMfaStatus(mfaStatus: PojoMfaStatus) {
        PrefsStore.putBoolean("SHARED_MFA_ENABLED", mfaStatus.data?.mfa_enabled == true)
    }

    /**
     * Only this exact message opens the unauthenticated login dialog. Every other message,
     * including null, goes to showSyncError.
     */
    fun showLoginError(parentActivity: AppCompatActivity, s: String?) {
        if (s == "Login failed, please check your email or password.") {
            AppTools.showLoginFailedDialog(parentActivity, FailedCode.UNAUTHENTICATED.name)
        } else {
            showSyncError(parentActivity, s)
        }
    }

    fun postNewItem(newItemParam: JSONObject, requestHttpsListener: RequestCallback, version: String) {
        val url = ApiEndpoints.itemEndpoint()
        val tag = SyncTools::class.java.simpleName
        ApiRequester.postToEndpoint(url, newItemParam, tag, requestHttpsListener, version)
    }

    /**
     * Walks the keys after "$user/" through nested maps and stops at the first key that is missing
     * or whose value is not a map. For example, "$user/profile/name" with {profile: {name: "A"}}
     * returns "A", and a missing key returns "". A path without '/' returns userData itself, and a
     * path without "$user/" walks every segment.
     */
    @Suppress("UNCHECKED_CAST")
    fun resolveUserPath(path: String, userData: Map<String, Any>): Any {
        var obj: Any? = userData
        if (path.contains("/")) {
            val parts = path.substringAfter("\$user/").split("/")
            var current: Map<String, Any> = userData
            for (key in parts) {
                val containsKey = current.containsKey(key)
                obj = current[key]
                if (!containsKey || obj !is MutableMap<*, *>) break
                current = obj as MutableMap<String, Any>
            }
        }
        return obj ?: ""
    }

    /**
     * Set by startTaskQueueSync and nulled by unregisterTaskQueueReceiver. The receiver calls
     * whichever listener is current when a broadcast arrives.
     */
    var taskQueueListener: IndexCallback? = null

    /**
     * A broadcast carrying errorMessage goes to onValue. Otherwise the "remaining" count, which
     * defaults to 0 when absent, goes to onIndex.
     */
    private val queueStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            val error = intent.getStringExtra("errorMessage")
            if (error != null) {
                taskQueueListener?.onValue(error)
            } else {
                val pending = intent.getIntExtra("remaining", 0)
                taskQueueListener?.onIndex(pending)
            }
        }
    }

    /**
     * The item-queue counterpart of taskQueueListener, managed by startItemQueueSync and
     * unregisterItemQueueReceiver.
     */
    var itemQueueListener: IndexCallback? = null

    /**
     * Uses the same errorMessage and remaining extras as queueStatusReceiver, but for the
     * "itemQueueStatus" action.
     */
    private val itemQueueStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            val error = intent.getStringExtra("errorMessage")
            if (error != null) {
                itemQueueListener?.onValue(error)
            } else {
                val pending = intent.getIntExtra("remaining", 0)
                itemQueueListener?.onIndex(pending)
            }
        }
    }

    /**
     * Sends the request described by the stored pullRefreshData organization item. When that item
     * is missing, only onFinish is called, so the caller still completes. The item must hold a map
     * under "body", since it is cast directly.
     */
    @Suppress("UNCHECKED_CAST")
    fun syncPullRefresh(requestHttpsListener: RequestCallback) {
        if (ControllerDb.containsItemOrganization("pullRefreshData")) {
            val data = ControllerDb.readItemOrganization("pullRefreshData") as MutableMap<String, Any?>
            val url = data["url"].toString()
            val apiKey = data["x-api-key"].toString()
            val contentType = data["content-type"].toString()
            val method = data["method"].toString().uppercase()
            val body = data["body"] as MutableMap<String, Any>

            // Any other method falls back to GET. For example, "delete" becomes "DELETE", which is
            // not in the set, so a GET is sent.
            val allowedMethods = setOf("GET", "POST", "PUT")
            val safeMethod = if (method.uppercase() in allowedMethods) method.uppercase() else "GET"

            if (url.isEmpty()) {
                DebugLog.logDebug("SyncTools", "pullRefreshRequest", "url tidak boleh kosong")
            } else {
                val headers = mutableMapOf(
                    "x-api-key" to apiKey,
                    "Content-Type" to contentType
                )
                val tag = SyncTools::class.java.simpleName

                when (safeMethod) {
                    "GET" -> {
                        // GET parameters are sent as strings
                        body.resolveUserPlaceholders(true)
                        ApiRequester.getWithApiKey(url, headers, tag, body, requestHttpsListener)
                    }
                    "POST" -> {
                        // Placeholders are resolved in place, keeping their types. Both the JSON
                        // copy and the resolved map are passed to the requester.
                        body.resolveUserPlaceholders()
                        val paramJson = JSONObject(body.toMap())
                        ApiRequester.postRaw(url, headers, paramJson, body, requestHttpsListener)
                    }
                    "PUT" -> {
                        body.resolveUserPlaceholders()
                        val paramJson = JSONObject(body.toMap())
                        ApiRequester.putRaw(url, headers, paramJson, body, requestHttpsListener)
                    }
                }
            }
        } else {
            requestHttpsListener.onFinish()
        }
    }

    fun clearRedTask() {
        PrefsStore.putString("SHARED_RED_TASK", "")
    }

    /**
     * The preference is written only when the organization data has an app_version, so an older
     * stored value otherwise stays.
     */
    fun saveAppVersionToPrefs() {
        if (ControllerDb.containsItemOrganization("app_version")) {
            PrefsStore.putString("SHARED_APP_VERSION", ControllerDb.readItemOrganization("app_version").toString())
        }
    }

    /**
     * The first write stores the item's toString. When the key exists, it is replaced by the map's
     * JSON text, which requires the value to be a map.
     */
    fun savePanicSettings() {
        PrefsStore.putString("panic_button_settings", ControllerDb.readItemOrganization("panic_button_settings").toString())
        if (ControllerDb.containsItemOrganization("panic_button_settings")) {
            val pbsData = ControllerDb.readItemOrganization("panic_button_settings")
            val pbsDataString = JSONObject(pbsData as MutableMap<*, *>).toString()
            PrefsStore.putString("panic_button_settings", pbsDataString)
        }
    }

    /**
     * A null id is stored as an empty string.
     */
    fun savePrinterId(id: Any?) {
        PrefsStore.putString("SHARED_PRINTER_ID", id?.toString() ?: "")
    }

    /**
     * The colour is saved to preferences even when it is empty, but only a non-empty colour is
     * applied to the window.
     */
    fun applyStatusBarFromDb(activity: AppCompatActivity) {
        if (ControllerDb.containsItemOrganization("status_bar_colour")) {
            PrefsStore.putString("status_bar_colour", ControllerDb.readItemOrganization("status_bar_colour").toString())
            val statusBarColour = ControllerDb.readItemOrganization("status_bar_colour").toString()
            if (statusBarColour.isNotEmpty()) {
                setStatusBarColour(activity, statusBarColour)
            }
        }
    }

    /**
     * The activity's layout must contain baseToolbar, syncStatus and loadTaskStatus, because the
     * findViewById results are used without null checks. The stored colour must be a string that
     * Color.parseColor accepts.
     */
    fun applyThemeFromDb(activity: AppCompatActivity) {
        if (ControllerDb.containsItemOrganization("theme_colour")) {
            PrefsStore.putString("theme_colour", ControllerDb.readItemOrganization("theme_colour").toString())
            val themeColour = ControllerDb.readItemOrganization("theme_colour").toString()
            if (themeColour.isNotEmpty()) {
                val baseToolbar = activity.findViewById<Toolbar>(R.id.baseToolbar)
                val syncStatus = activity.findViewById<MyTextView>(R.id.syncStatus)
                val loadTaskStatus = activity.findViewById<MyTextView>(R.id.loadTaskStatus)
                baseToolbar.setBackgroundColor(Color.parseColor(themeColour))
                syncStatus.setBackgroundColor(Color.parseColor(themeColour))
                loadTaskStatus.setBackgroundColor(Color.parseColor(themeColour))
            }
        }
    }

    /**
     * Unregistering first drops any earlier listener and keeps the receiver from being registered
     * twice. The listener is set before registration so the first broadcast reaches it, and the
     * service starts last.
     */
    fun startItemQueueSync(context: Context, itemQueueListener: IndexCallback) {
        unregisterItemQueueReceiver(context)
        this.itemQueueListener = itemQueueListener
        LocalBroadcastManager.getInstance(context).registerReceiver(itemQueueStatusReceiver, IntentFilter("itemQueueStatus"))
        AppTools.startServiceSafely(context, ItemRequestService::class.java)
    }

    interface ResultCallback { fun onSuccess(); fun onError(errorMessage: String?) }
    interface RemainingCallback { fun onSuccess(); fun onError(remainingServer: Int) }

    /**
     * Follows the same unregister, set and register order as startItemQueueSync, but starts
     * HttpRequestService directly and listens for "queueStatus".
     */
    fun startTaskQueueSync(context: Context, taskQueueListener: IndexCallback) {
        unregisterTaskQueueReceiver(context)
        this.taskQueueListener = taskQueueListener
        LocalBroadcastManager.getInstance(context).registerReceiver(queueStatusReceiver, IntentFilter("queueStatus"))
        val intent = Intent(context, HttpRequestService::class.java)
        // startService throws IllegalStateException when the app is not allowed to start a service
        // from the background. The receiver is then unregistered and the listener gets the error.
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            unregisterTaskQueueReceiver(context)
            taskQueueListener.onValue(e.message ?: context.getString(R.string.info_failed_to_sync_data))
        }
    }

    /**
     * For example, "t1" plus "t2" becomes "t1|t2", and a blank list becomes just the id. Ids
     * already in the list are not checked, so a repeated id is appended again.
     */
    fun addRedTask(taskId: String) {
        val getRedTask = getRedTask()
        val stringRed = if (getRedTask.isNotBlank()) "$getRedTask|$taskId" else taskId
        PrefsStore.putString("SHARED_RED_TASK", stringRed)
    }

    /**
     * Does nothing below Lollipop. Color.parseColor accepts forms such as "#RRGGBB" and throws
     * IllegalArgumentException for text it cannot parse.
     */
    fun setStatusBarColour(activity: AppCompatActivity, statusBarColour: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(statusBarColour)
        }
    }

    /**
     * A null message is treated as a host lookup failure. Any message containing that phrase, in
     * any case, is shown as the fixed text, and the snackbar is anchored on fragmentMain.
     */
    fun showSyncError(activity: AppCompatActivity, s: String?) {
        val message = s ?: "Unable to resolve host"
        val fragmentMain = activity.findViewById<FrameLayout>(R.id.fragmentMain)
        if (message.contains("Unable to resolve host", ignoreCase = true)) {
            AppTools.showErrorSnackbar(fragmentMain, "Unable to resolve hostname")
        } else {
            AppTools.showErrorSnackbar(fragmentMain, message)
        }
    }

    /**
     * Without automatic time, only the date warning is shown and no sync starts. If the loading
     * dialog cannot be created because of a BadTokenException, the sync still runs without a
     * dialog.
     */
    fun startSyncWithDialog(activity: AppCompatActivity, ownDialog: ProgressDialog? = null, successCallback: TextSuccessCallback? = null) {
        if (!AppTools.isAutoTimeEnabled(activity)) {
            AppTools.showDateWarning(activity)
        } else {
            var ownWarningDialog = ownDialog
            if (ownWarningDialog == null) {
                try {
                    ownWarningDialog = DialogHelper.showLoadingDialog(activity)
                } catch (e: WindowManager.BadTokenException) {
                    ownWarningDialog = null
                }
            }
            fetchPublicItems(activity, ownWarningDialog, successCallback)
        }
    }

    /**
     * After a login: org data, then app-view, then create-flows, with no dialog, for the screen
     * in front, whose theme and status bar follow the new org data. Nothing runs without one.
     * The screen is taken on the main thread once it is free, so after the home that called this
     * from its onCreate has resumed, not the login screen still in front at call time.
     */
    fun startServerSync() {
        Handler(Looper.getMainLooper()).post {
            val activity = PaketDriverV2App.currentActivity as? AppCompatActivity ?: return@post
            fetchPublicItems(activity, null, null)
        }
    }

    /** The same org data, app-view and create-flows refresh, behind a loading dialog on activity. */
    fun startLocalSync(activity: AppCompatActivity) {
        startSyncWithDialog(activity)
    }

    /**
     * A task the server reports as done is stamped with a sync-history entry from source, which
     * marks it synced; the local copy is rewritten only when one exists (see appendSyncHistory).
     */
    @Suppress("UNCHECKED_CAST")
    fun handleDoneTask(task: MutableMap<String, Any>, source: String) {
        appendSyncHistory(task as MutableMap<String, Any?>, source, task["taskId"].toString())
    }

    /**
     * Starts at index 0, with SyncDoneCallback wrapping the dialog and the flags for the end of
     * the run.
     */
    fun syncLocalData(context: Context, localListTaskDone: List<MutableMap<String, Any?>>, ownDialog: ProgressDialog?, isItemActivity: Boolean, prepareCallback: PrepareCallback?, tasklistRefreshInActivity: Boolean, dismissCallback: DismissCallback?) {
        syncNextTask(context, localListTaskDone, SyncDoneCallback(ownDialog, context, isItemActivity, prepareCallback, tasklistRefreshInActivity, dismissCallback))
    }

    /**
     * With sync true, the task gets a syncError text and is flagged red. For example, title
     * "Failed" with an empty body gives "Failed." followed directly by the message, and a body
     * adds "\n\nDetail:\n" and the body. With sync false, syncError is removed only from a task
     * that exists. A task-changes broadcast is sent in both cases.
     */
    fun finishTaskSync(context: Context, sync: Boolean, taskId: String, title: String = "", body: String = "") {
        if (sync) {
            val message = context.getString(R.string.label_pull_refresh_task_list_to_resync)
            val syncErrorMessage = if (body.isNotBlank()) {
                "$title. $message\n\nDetail:\n$body"
            } else {
                "$title.$message"
            }
            val paramSync = mutableMapOf<String, Any?>(
                "syncError" to syncErrorMessage
            )
            ControllerDb.writeTaskToPapers(paramSync, taskId)
            addRedTask(taskId)
        } else {
            val task = ControllerDb.readTask(taskId).toMutableMap()
            if (task.isNotEmpty()) {
                task.remove("syncError")
                ControllerDb.writeTaskToPapers(task, taskId, false)
            }
        }
        TaskRepository.broadcastTaskChange(context, taskId, "task-changes")
    }

    /**
     * A supplied dialog gets the item-sync message, and isNeedToCreateDialog is set to false.
     * Otherwise a new progress dialog is created. count and queueSize start at 0 and are shared by
     * reference with ItemSyncListener, which receives both the dialog in use and the original
     * ownDialog.
     */
    fun startItemSync(context: Context, ownDialogTitle: String? = null, ownDialog: ProgressDialog? = null, prepareCallback: PrepareCallback?, tasklistRefreshInActivity: Boolean = false, dismissCallback: DismissCallback? = null) {
        var ownProgressDialog = ownDialog
        val count = Ref.IntRef()
        val queueSize = Ref.IntRef()
        val isNeedToCreateDialog = Ref.BooleanRef()
        isNeedToCreateDialog.element = true
        if (ownProgressDialog != null) {
            ownProgressDialog.setMessage(context.getString(R.string.label_title_sync_item_data))
            isNeedToCreateDialog.element = false
        } else {
            val message = context.getString(R.string.label_title_sync_item_data)
            ownProgressDialog = DialogHelper.showProgressDialog(context, "Loading...", message, tasklistRefreshInActivity)
        }
        startItemQueueSync(context, ItemSyncListener(context, ownProgressDialog, count, queueSize, ownDialogTitle ?: "", isNeedToCreateDialog, prepareCallback, tasklistRefreshInActivity, dismissCallback, ownDialog))
    }

    /**
     * Handles the task at index. ItemSendListener receives the list, index and callback to
     * continue. The task map is changed in place: a sync-history entry is appended, empty entries
     * are removed and syncError is dropped before the update. An empty list calls onCancel, and no
     * network reports an error for index.
     */
    fun syncNextTask(context: Context, localListTaskDone: List<MutableMap<String, Any?>>, callback: ProgressCallback, index: Int = 0) {
        if (AppTools.isNetworkConnected(context)) {
            if (localListTaskDone.size != 0) {
                callback.onProgress(index, localListTaskDone.size)
                val task = localListTaskDone[index]
                val id = task["taskId"].toString()
                appendSyncHistory(task, "syncTaskDataDone")
                AppTools.removeEmptyEntries(task as MutableMap<String, Any>)
                task.remove("syncError")
                TaskRepository.updateTask(context, task, ItemSendListener(task, id, index, localListTaskDone, callback, context), false)
            } else {
                callback.onCancel()
            }
        } else {
            callback.onError(Exception(context.getString(R.string.no_internet_connection)), index)
        }
    }

    /**
     * The listener is nulled first. An IllegalArgumentException from a receiver that is not
     * registered is ignored, so this can be called whether or not a sync was started.
     */
    fun unregisterItemQueueReceiver(context: Context) {
        itemQueueListener = null
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(itemQueueStatusReceiver)
        } catch (e: IllegalArgumentException) {
            /* no-op */
        }
    }

    /**
     * Same as unregisterItemQueueReceiver, for the task-queue receiver and listener.
     */
    fun unregisterTaskQueueReceiver(context: Context) {
        taskQueueListener = null
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(queueStatusReceiver)
        } catch (e: IllegalArgumentException) {
            /* no-op */
        }
    }

    /**
     * The next step after the organization data. AppViewDataListener carries the same dialog and
     * success callback forward.
     */
    fun fetchAppviewData(activity: AppCompatActivity, ownDialog: ProgressDialog?, successCallback: TextSuccessCallback?) {
        val url = ApiEndpoints.appViewEndpoint()
        val httpGetDataJsonListener = AppViewDataListener(ownDialog, successCallback, activity)
        ApiRequester.getFromEndpoint(url, "SyncTools", callback = httpGetDataJsonListener)
    }

    /**
     * progress starts at 0 and is shared by reference with TaskFlowListener. Only task types
     * flagged is_allowed_to_create are requested.
     */
    fun checkCreatePermission(ownDialog: ProgressDialog? = null, successCallback: TextSuccessCallback? = null) {
        val progress = Ref.IntRef()
        val url = ApiEndpoints.taskTypeValue()
        val params: Map<String, Any> = mutableMapOf("is_allowed_to_create" to "true")
        ApiRequester.getFromEndpoint(url, "SyncTools", params, TaskFlowListener(ownDialog, progress, url, successCallback))
    }

    /**
     * The first request of every sync chain. The organization data is fetched with is_public=1,
     * and the response is handled by OrgDataSyncCallback.
     */
    fun fetchPublicItems(activity: AppCompatActivity, ownDialog: ProgressDialog?, successCallback: TextSuccessCallback?) {
        val url = ApiEndpoints.orgDataEndpoint() + "?is_public=1"
        val listener = OrgDataSyncCallback(ownDialog, activity, successCallback)
        ApiRequester.getFromEndpoint(url, "SyncTools", callback = listener)
    }

    /**
     * isItemActivity is passed to the progress dialog, and tasklistRefreshInActivity becomes the
     * retry dialog's cancelable flag. An exception while creating the dialog or starting the
     * upload closes the dialog, shows a toast, and reports failure to the listener.
     */
    fun uploadAndSyncData(context: Context, isItemActivity: Boolean, tasklistRefreshInActivity: Boolean, uploadAndSyncDataListener: RemainingCallback) {
        val progressDialog = Ref.ObjectRef<ProgressDialog>()
        try {
            progressDialog.element = DialogHelper.showProgressDialog(context, "Info", context.getString(R.string.label_please_wait), isItemActivity)!!
            UploadProgressCallback(progressDialog, context, uploadAndSyncDataListener, tasklistRefreshInActivity).let { UploadImage.startUpload(it, true) }
        } catch (e: Exception) {
            try {
                progressDialog.element!!.dismiss()
                AppTools.showToast(context, context.getString(R.string.info_failed_to_sync_data))
            } catch (e: Exception) {}
            uploadAndSyncDataListener.onError(4)
        }
    }

    /**
     * Requests only the appview_version entry. The empty params map and AppViewVersionCallback
     * handle the comparison and the list refresh.
     */
    fun fetchAppviewVersion(parentActivity: TaskListActivity, validateAppviewListener: SimpleCallback) {
        val url = ApiEndpoints.orgDataEndpoint() + "/data-name/appview_version"
        val params = LinkedHashMap<String, Any>()
        val httpGetDataJsonListener = AppViewVersionCallback(validateAppviewListener, parentActivity)
        val tag = PojoTaskFlowData::class.java.simpleName
        ApiRequester.getFromEndpoint(url, tag, params, httpGetDataJsonListener)
    }

    @Suppress("UNCHECKED_CAST")
    fun appendSyncHistory(clearAllMap: MutableMap<String, Any?>, source: String, taskId: String = "") {
        val sync = clearAllMap["sync"] as MutableMap<String, Any>?
        val currentDatetime = DateUtils.formatNowDateTime()
        val timestamp = mutableMapOf<String, Any>(
            "updatedAt" to currentDatetime,
            "updated_at" to currentDatetime,
            "source" to source
        )
        // The history entry is a copy taken before the history list is attached
        val historyEntry = timestamp.toMutableMap()
        val updatedSyncHistory: MutableList<MutableMap<String, Any>> = if (sync != null && sync.containsKey("syncHistory")) (sync["syncHistory"] as MutableList<MutableMap<String, Any>>) else ArrayList()
        updatedSyncHistory.add(historyEntry)
        timestamp["syncHistory"] = updatedSyncHistory
        clearAllMap["sync"] = timestamp
        val isTaskAvailable = ControllerDb.readTask(taskId)
        if (taskId.isNotBlank() && isTaskAvailable.isNotEmpty())
            ControllerDb.writeTaskToPapers(clearAllMap, taskId)
    }

    /**
     * The response is handled by MinVersionCallback with the given context.
     */
    fun fetchMinAppVersion(context: Context) {
        val url = ApiEndpoints.orgDataEndpoint() + "/data-name/min_app_version_name"
        val tag = PojoTaskFlowData::class.java.simpleName
        ApiRequester.getFromEndpoint(url, tag, null, MinVersionCallback(context))
    }

    /**
     * When the stored itemRefId lookup returns an Exception, nothing is submitted.
     * globalItemEndTime prefers the in-memory global value over the stored one.
     */
    fun uploadItem(data: MutableMap<String, Any>, itemRefId: String) {
        val param = PojoParameterChooseItemForUser()
        val localId = ControllerDb.readGlobalItem("itemRefId", String(), true)
        if (localId !is Exception) {
            param.apply {
                this.data = data as MutableMap<String, Any?>
                this.id = itemRefId
                this.IdLocal = localId
                this.localItemStartTime = ControllerDb.readGlobalItem("itemStartTime", String()).toString()
                this.localItemEndTime = ControllerDb.readGlobalItem("itemEndTime", String()).toString()
                this.localCreatedAt = (ControllerDb.readGlobalItem("created_at") ?: ControllerDb.readGlobalItem("createdAt") ?: "").toString()
                this.globalItemEndTime = (AppGlobals.globalItems()["itemEndTime"] ?: ControllerDb.readGlobalItem("itemEndTime")) as String?
            }
            ItemRepository.submitItem(param, ItemChoiceCallback(itemRefId))
        }
    }

    /**
     * The callback still runs when dismissing throws IllegalArgumentException for a dialog whose
     * window is gone.
     */
    fun dismissAndNotify(dialog: ProgressDialog?, callback: TextSuccessCallback?) {
        try { dialog?.dismiss() } catch (_: IllegalArgumentException) {}
        callback?.onSuccess()
    }

    /**
     * The same request as fetchKeysAndNotify, with no one notified.
     */
    fun fetchKeys() {
        fetchKeysAndNotify(null)
    }

    fun fetchKeysAndNotify(callback: ResultCallback?) {
        val url = ApiEndpoints.keysEndpoint()
        val tag = PojoKeys::class.java.simpleName
        ApiRequester.getFromEndpoint(url, tag, callback = ConfigSaveCallback(callback))
    }

    @Suppress("UNCHECKED_CAST")
    fun MutableMap<String, Any>.resolveUserPlaceholders(mustBeString: Boolean = false): MutableMap<String, Any> {
        if (this.isNotEmpty()) {
            for ((key, value) in this) {
                if (value is MutableMap<*, *>) {
                    this[key] = (value as MutableMap<String, Any>).resolveUserPlaceholders(mustBeString)
                }
                if (value is String && value.startsWith("\$user")) {
                    val userData = AppTools.getUserData()
                    this[key] = resolveUserPath(value, userData)
                }
                if (mustBeString) {
                    this[key] = this[key].toString()
                }
            }
        }
        return this
    }

    /**
     * An empty list returns an empty result at once. Otherwise the task at index is fetched by id,
     * and TaskFetchCallback gets the accumulating server list and index to continue. The input
     * list is cast to MutableList, so the caller must pass a mutable list.
     */
    fun syncServerTasks(context: Context, localListTaskDone: List<Map<String, Any?>>, getDataTaskListener: app.callback.ResultCallback, serverListTaskDone: MutableList<MutableMap<String, Any>> = ArrayList(), index: Int = 0) {
        if (localListTaskDone.size == 0) {
            getDataTaskListener.onResults(ArrayList())
        } else {
            getDataTaskListener.onProgress(index, localListTaskDone.size)
            val id = localListTaskDone[index]["taskId"].toString()
            SaveTools.fetchTaskById(context, id, TaskFetchCallback(serverListTaskDone, index, localListTaskDone as MutableList<MutableMap<String, Any>>, getDataTaskListener, context, id))
        }
    }

    /**
     * The available items are fetched and handled by ItemSyncCallback with the given context.
     */
    fun syncTaskChanges(context: Context) {
        SaveTools.fetchAvailableItems(context, ItemSyncCallback(context))
    }

    /**
     * Offline, only a toast is shown and no request is made. The dialog exists only when
     * showLoading is true, and MfaStatusCallback receives it, possibly null.
     */
    fun fetchMfaStatus(context: Context, showLoading: Boolean) {
        if (!AppTools.isNetworkConnected(context)) {
            AppTools.showToast(context, "MFA - No internet connection")
            return
        }
        val progressDialog = if (showLoading) {
            DialogHelper.showProgressDialog(context, "Memuat Status MFA", "Mohon tunggu...", false)
        } else null
        val url = ApiEndpoints.mfaStatusEndpoint()
        val tag = PojoMfaStatus::class.java.simpleName
        ApiRequester.getFromEndpoint(
            url = url,
            tag = tag,
            params = null,
            callback = MfaStatusCallback(progressDialog, context)
        )
    }

    /**
     * When SessionManager has no login, it is restored from the saved JSON, and malformed JSON
     * clears the organization cache instead. The printer entry is then requested by the stored
     * user name in either case.
     */
    fun fetchPrinterData(context: Context) {
        if (SessionManager.login == null) {
            val prefNameLogin = PrefsStore.getString("SHARED_LOGIN_DATA", "")
            try {
                SessionManager.login = Gson().fromJson(prefNameLogin, PojoLogin::class.java)
            } catch (e: JsonSyntaxException) {
                AppTools.clearOrganizationCache(context)
            }
        }
        val loginName = PrefsStore.getString("SHARED_USER_NAME_FIREBASE", "")
        val url = ApiEndpoints.orgDataEndpoint() + "/data-name/printer_name_$loginName"
        ApiRequester.getFromEndpoint(
            url = url,
            tag = PojoTaskFlowData::class.java.simpleName,
            params = LinkedHashMap<String, Any>(),
            callback = PrinterIdCallback()
        )
    }
}
