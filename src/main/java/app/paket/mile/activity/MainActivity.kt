/*
 * Builds one screen of a task flow from the logged-in task's page definition, keeps every
 * BaseComponent of that page in `components`, and serves as the ComponentBridge through which
 * ActionHandler and components find each other, read values and write them. onCreate resolves the
 * task and page from intent extras and builds the view with recreateView. On the first pre-draw it
 * runs start conditions and refreshes components kept in the shared pageCache. Results from child
 * screens (signature, camera, gallery, OCR, scans, other pages, payment) arrive in
 * onActivityResult, which stores files and values and runs callback actions. Fresh task data, from
 * a broadcast or from onResume when AppFlags.needsRefresh is set, passes through handleIntentData
 * to the components bound to changed paths. Payment runs executeAction, then
 * StatusEnquiryListener, then launchPayment, then onPaymentSuccess.
 */
package app.paket.mile.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.bluetoothprinter.PrinterUtils
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoImage
import app.paket.mile.pojo.PojoPage
import app.paket.mile.pojo.PojoPrintLayout
import app.paket.mile.pojo.PojoTask
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.paket.mile.tools.ImageLabelsProcessStatus
import app.paket.mile.tools.TaskForceCloseMessage

import com.brivivan.couriersdk.ActivateCallback
import com.brivivan.couriersdk.ActivateError
import com.brivivan.couriersdk.Payment
import com.brivivan.couriersdk.PaymentCallback
import com.brivivan.couriersdk.PaymentError
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.notbytes.barcode_reader.BarcodeReaderActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.paket.mile.base.AppFlags
import app.paket.mile.base.BaseProgressActivity
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge
import app.ui.component.ImageComponent
import app.ui.component.TextComponent
import app.ui.component.InputComponent
import f.a.a.h.list.ListComponent
import lib.app.core.helper.BarcodeResultHandler
import app.action.ConditionChecker
import app.callback.StatusCallback
import app.analytics.BrivivanActivation
import lib.app.core.sdk.DataMode
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.DebugLog
import app.sync.DialogHelper
import app.sync.ImageHelper
import app.sync.PrefsStore
import app.sync.SessionManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Declared open, so other activities may subclass it. The ComponentBridge overrides below are the
 * only entry points through which components and ActionHandler reach this screen's values, views
 * and results.
 */
open class MainActivity : BaseProgressActivity(), ComponentBridge {

    /**
     * Shared by every instance in the process. onSaveInstanceState stores this screen's list under
     * its page id, the first pre-draw and onResume read it back, and finish() clears the entry.
     */
    companion object {
        /** Components kept per page id across instance state saves. */
        val pageCache: MutableMap<String, MutableList<BaseComponent>> = LinkedHashMap()
    }

    /**
     * Resolved once in onCreate. It stays null without a session token, a task matching flowId, or
     * a matching page, and then recreateView builds nothing and no content view is set.
     */
    private var page: PojoPage? = null
    /**
     * Created in onCreate before recreateView. Every action list, path lookup ($task/...,
     * $api/...) and component refresh on this screen goes through it.
     */
    lateinit var actionHandler: ActionHandler
    /**
     * Root ViewGroup built by recreateView and passed to setContentView. Snackbars use its first
     * child, and the one-shot pre-draw listeners are attached to its observer.
     */
    private var hostView: ViewGroup? = null

    /**
     * Copied from EXTRA_TASK_FLOW. It selects the task in onCreate, is returned by getScreenName,
     * and is passed on when case 2 opens a further page.
     */
    private var flowId: String = ""
    /**
     * Copied from EXTRA_PAGE_ID and overwritten by recreateView with the resolved page's id. It is
     * compared with page ids coming back in results and is the key that finish() clears in
     * pageCache.
     */
    private var pageId: String = ""
    /**
     * Copied from EXTRA_ARRAY_INDEX and returned unchanged by getCurrentScreen. setArrayIndex is
     * the only other writer.
     */
    private var arrayIndex: String = ""
    /**
     * Raw organization JSON from prefs. It is only used to build orgJson, with an empty value
     * treated as an empty object.
     */
    private lateinit var organizationData: String

    /**
     * Taken from EXTRA_IS_DETAIL_ONLY. When no page id is given it selects the detail page, it
     * leaves TOOLBAR components out of the layout, and isLoading() returns it.
     */
    private var detailOnly = false
    /**
     * Task id read once from prefs in onCreate. handleIntentData applies a data map to components
     * only when the map's taskId equals this value.
     */
    private lateinit var selectedTaskIdLocal: String
    /**
     * Incremented by each executeAction that tries activation, so four activations run before the
     * fifth call shows the retry error (0→1→2→3→4, then 4 > 3). showError, onPaymentSuccess and an
     * activation error reset it to 0.
     */
    private var activationAttempts = 0
    /**
     * Paths reported as changed by navigate() and by EXTRA_LIST_UPDATED_VALUE results. Nothing
     * here removes entries, so every later handleIntentData pass revisits all of them.
     */
    private val updatedValues = arrayListOf<String>()

    /**
     * First task of the login whose flow equals flowId. setTask can replace it, and getPrintLayout
     * reads its print layouts.
     */
    private var task: PojoTask? = null
    /**
     * Assigned only on the first recreateView call. Later calls rebuild the views from this same
     * tree.
     */
    private var rootComponent: PojoComponent? = null

    /**
     * Created on each successful activation and replaces any earlier one. launchPayment and the
     * request-38 result dereference it with !!, so activation has to have succeeded first.
     */
    private var payment: Payment? = null
    /**
     * True from onCreate until onDestroy and exposed through isActive().
     */
    private var active: Boolean = false
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Parsed in onCreate before recreateView. It is the fallback source for status_bar_colour when
     * ControllerDb holds no such organization item.
     */
    private lateinit var orgJson: JSONObject

    /**
     * Every component of the page, starting with the CURRENT_DATE text component. findComponent
     * returns the first entry whose name matches, so with duplicate names the earlier one wins.
     */
    private val components: MutableList<BaseComponent> = ArrayList()
    /**
     * Together with pendingValue, an image component and the PojoImage to show in it after a
     * capture. onActivityResult clears both first and sets them per branch, then bindPendingImage
     * applies them on the next pre-draw and clears them again.
     */
    private var targetComponent: BaseComponent? = null
    private var pendingValue: Any? = null

    /**
     * Order matters here: the selected task id has to be read before checkDeletedTask, the page
     * has to be resolved before recreateView, and the pre-draw listener can only attach once
     * recreateView has produced hostView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataMode.init()
        // Records in prefs that this screen is active, alongside the in-memory `active` flag.
        PrefsStore.putString("SHARED_MAINACTIVITY_STATUS", "active")
        active = true
        PaketDriverV2App.setDebugging(true)
        // Covers the synchronous page build and is dismissed at the end of onCreate.
        // showForceCloseDialog can dismiss it earlier.
        showProgress()
        selectedTaskIdLocal = PrefsStore.getString("SHARED_SELECTED_TASK_ID", "")
        broadcastManager = LocalBroadcastManager.getInstance(this)

        // Runs before the page is resolved. It may open the force-close dialog or start the task
        // list, and onCreate still carries on building the page.
        checkDeletedTask()
        if (intent.hasExtra("EXTRA_PAGE_ID"))
            pageId = intent.getStringExtra("EXTRA_PAGE_ID") ?: ""

        if (intent.hasExtra("EXTRA_TASK_FLOW"))
            flowId = intent.getStringExtra("EXTRA_TASK_FLOW") ?: ""

        if (intent.hasExtra("EXTRA_ARRAY_INDEX"))
            arrayIndex = intent.getStringExtra("EXTRA_ARRAY_INDEX") ?: ""

        // Read without a hasExtra check, so a missing extra gives false.
        detailOnly = intent.getBooleanExtra("EXTRA_IS_DETAIL_ONLY", false)

        DebugLog.d("item id on this page $arrayIndex")

        DebugLog.d("page id id on this page $pageId")
        DebugLog.d("flow id on this page $flowId")

        // An empty token leaves task and page null. Tracking then records "pageId Not Found" and
        // recreateView returns without building.
        if (SessionManager.getToken().isNotEmpty()) {
            val login = SessionManager.getLogin()
            DebugLog.d("flow id on this page $flowId")
            task = login?.task?.firstOrNull { it.flow == flowId }

            // An explicit page id takes precedence, then the detail page in detail-only mode, else
            // the default page. isDetail and isDefault are compared with true, so null counts as
            // false. A page id with no match gives null rather than falling back.
            page = if (pageId.isNotEmpty()) {
                task?.pages?.firstOrNull { it.pageId == pageId }
            } else if (detailOnly) {
                task?.pages?.firstOrNull { it.isDetail == true }
            } else {
                task?.pages?.firstOrNull { it.isDefault == true }
            }
        }
        AppTools.setTrackingKey("flow", flowId)
        AppTools.setTrackingKey("pageId", page?.pageId ?: "pageId Not Found")
        AppTools.setTrackingKey("taskId", selectedTaskIdLocal)

        // Created before recreateView and the pre-draw listener, both of which lead to calls on it
        // through runStartConditions and refreshComponent.
        actionHandler = ActionHandler(this, this)

        // Adds the CURRENT_DATE entry. When a page exists, recreateView clears the list and adds a
        // new one, so this entry only remains when no page was found.
        addDateComponent()

        organizationData = PrefsStore.getString("SHARED_ORGANIZATION_DATA", "")
        // recreateView reads status_bar_colour from the stored organization data.
        orgJson = JSONObject(organizationData.ifEmpty { "{}" })

        // Builds and sets the content view from `page`. With a null page it does nothing and
        // hostView stays null.
        recreateView()

        // The listener waits for the first pre-draw of the built host view, so components have
        // laid-out views before start conditions and retained refreshes touch them.
        val viewTreeObserver = hostView?.viewTreeObserver

        viewTreeObserver?.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    page?.pageId?.let { id ->
                        val retained = pageCache[id]
                        DebugLog.d("isi retain ${retained?.size}")

                        // Start conditions run before retained values are restored. Their results
                        // are only logged.
                        runStartConditions()

                        // Only runs when an earlier instance saved a non-empty list for this page
                        // id in onSaveInstanceState.
                        if (!retained.isNullOrEmpty()) {
                            restoreRetainedComponents()
                        }

                        updateCancelable()
                    }

                    // Removing itself makes the listener run exactly once. Returning true lets the
                    // frame draw.
                    getHostGroup()?.viewTreeObserver?.removeOnPreDrawListener(this)
                    return true
                }
            }
        )

        dismissProgress()
    }

    /**
     * Clears the debugging flag set in onCreate and marks the screen inactive for isActive().
     */
    override fun onDestroy() {
        super.onDestroy()
        PaketDriverV2App.setDebugging(false)
        active = false
    }

    override fun onPause() {
        super.onPause()
        DebugLog.d("onPause executed")

        // Mirrors the registration in onResume, which only happens when the page's broadcast
        // setting is 1.
        if (page?.broadcast == 1) {
            DebugLog.d("broadcast 1")
            unregisterReceiver(taskReceiver)
            broadcastManager.unregisterReceiver(dataChangedReceiver)
        }

        // Marks the app as paused and sets needsRefresh, so the next onResume reloads task data
        // through handleIntentData.
        PrefsStore.putBoolean("IS_PAUSED", true)
        AppFlags.needsRefresh = true
    }

    override fun onResume() {
        super.onResume()

        DebugLog.d(
            "selected task id local $selectedTaskIdLocal, global ${
                PrefsStore.getString(
                    "SHARED_SELECTED_TASK_ID",
                    ""
                )
            }"
        )

        // Both receivers exist only while resumed: taskReceiver feeds task data to
        // handleIntentData, and dataChangedReceiver stops actions and forces the screen closed.
        if (page?.broadcast == 1) {
            // Not exported: from API 33 by the flag, below it the platform has none.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(taskReceiver, IntentFilter("task"), Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(taskReceiver, IntentFilter("task"))
            }

            val intentFilter: IntentFilter =
                IntentFilter("INTENT_RECEIVER_TASK_DATA_CHANGED")

            // The data-changed signal arrives through the in-process LocalBroadcastManager, not
            // the system broadcast used for "task".
            broadcastManager.registerReceiver(dataChangedReceiver, intentFilter)
        }

        // Set by onPause, by capture results and by EXTRA_DO_BROADCAST results; handleIntentData
        // clears it. A resume after a child screen therefore pushes current data into the
        // components.
        if (AppFlags.needsRefresh) {
            // Builds an intent shaped like a "task" broadcast so the same handleIntentData path
            // serves both.
            Intent().apply {
                action = "task"
                val temp = HashMap<String, Any?>()
                val temp2 = HashMap<String, Any?>()

                // With no stored task data, temp stays empty. Its taskId then reads as the text
                // "null", so component values are not updated, though onUpdateData actions and
                // updatedValues refreshes still run.
                val res = AppTools.getTaskData(selectedTaskIdLocal)
                if (res.isNullOrEmpty())
                    DebugLog.d("onresume data is null or empty")
                else {
                    DebugLog.d("onresume data is NOT null or empty")

                    temp.putAll(AppTools.getTaskData(selectedTaskIdLocal)!!)
                    // What is stored wins over the page's copy: changes made elsewhere while away
                    temp.putAll(ControllerDb.readTask(selectedTaskIdLocal))
                    temp2.putAll(AppGlobals.globalItems())
                }

                // ROOT_PATH "task" limits updates to components whose value or label path starts
                // with "$task".
                this.putExtra("ROOT_PATH", "task")
                PrefsStore.putBoolean("IS_PAUSED", false)
                this.putExtra("EXTRA_PAGE_DATA_USER_ITEM", temp2)
                this.putExtra("EXTRA_PAGE_DATA", true)
                // handleIntentData reads the map from ControllerDb, not from the intent, so it has
                // to be written just before the call.
                ControllerDb.writeExtraPageData(temp)
                handleIntentData(this)
            }
        }

        // Cleared here as well, because the refresh block above only clears it when needsRefresh
        // was set.
        PrefsStore.putBoolean("IS_PAUSED", false)
        // onActivityResult runs before onResume, so the target and image set by a capture result
        // are bound on the next pre-draw.
        bindPendingImage()
        // When components were retained, every InputComponent opens its keyboard on the next
        // pre-draw of the host's last child.
        page?.pageId?.let { id ->
            val retained = pageCache[id]
            DebugLog.d("isi retain ${retained?.size}")
            if (!retained.isNullOrEmpty()) {
                // With no children the index is -1, getChildAt returns null, and no listener is
                // added.
                val childCount = hostView?.childCount ?: 0
                val list = hostView?.getChildAt(childCount - 1)
                val viewTreeObserver = list?.viewTreeObserver
                viewTreeObserver?.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {

                            getComponentList().forEach {
                                if (it is InputComponent) {
                                    it.openKeyboard()
                                }
                            }

                            list?.viewTreeObserver?.removeOnPreDrawListener(this)
                            return true
                        }
                    }
                )
            }
        }
        // The final true argument and this activity are passed on to AppTools.refreshStatus each
        // time the screen resumes.
        AppTools.refreshStatus(null, this, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("SHARED_SELECTED_TASK_ID", selectedTaskIdLocal)
        DebugLog.d("onsaveinstance ${page?.pageId}")
        // Stores the components list itself, not a copy. recreateView's clear() and finish()'s
        // clear() therefore empty the same list that is cached here.
        page?.pageId?.let { pageCache[it] = components }
    }

    override fun onStart() {
        super.onStart()
        DebugLog.d("on start activity")
    }

    /**
     * Reduces a path to its first segment before matching a component name. For example,
     * "$order.items/0" becomes "order.items/0", then "order" after the dot split; the slash split
     * then gives "order.items", and the final dot cut returns it to "order". For "$list/0/name"
     * the result is "list". The third step is needed because the slash split can bring back a
     * dotted prefix.
     */
    override fun findComponent(componentIdRaw: String): BaseComponent? {
        // strip a leading $
        val componentId = componentIdRaw.let {
            if (it.startsWith("$")) it.substring(1) else it
        }
        var targetId = componentId
        if (componentId.contains(".")) {
            targetId = componentId.split(".")[0]
        }
        if (componentId.contains("/")) {
            targetId = componentId.split("/")[0]
        }
        if (targetId.indexOf(".") > -1) {
            targetId = targetId.substring(0, targetId.indexOf("."))
        }
        // The match is exact and case-sensitive. CURRENT_DATE can be found too, since it sits in
        // the same list.
        return components.firstOrNull { it.name == targetId }
    }

    /**
     * Delegates to ActionHandler; notifyDataSetChanged also ends here.
     */
    override fun refreshLayout() {
        actionHandler.reloadLayout()
    }

    /**
     * Activates the payment SDK, then asks for the status of transaction_id, and opens the payment
     * page only when that transaction is not reported as paid. brivivanHashMap needs
     * transaction_id and price.
     */
    override fun executeAction(
        brivivanHashMap: HashMap<String, Any>,
        target: PojoAction
    ) {
        // The counter is checked before it is incremented, so calls 1 to 4 activate and call 5
        // shows the error. Failed activations reset it, so only attempts without activation errors
        // (such as repeated INVALID_SESSION replies) reach the limit.
        if (activationAttempts > 3)
            showError(getString(R.string.brivivan_try_reactive_sdk))
        else {
            activationAttempts++
            BrivivanActivation.activate(
                this@MainActivity,
                object : ActivateCallback {
                    override fun onSuccess() {
                        // A new Payment object replaces the previous one on every successful
                        // activation. StatusEnquiryListener later calls launchPayment, which uses
                        // this instance.
                        payment = Payment(this@MainActivity)
                        if (payment != null) {
                            DebugLog.d(
                                "LaunchPayment page, price ${
                                    brivivanHashMap["price"].toString()
                                } transid ${
                                    brivivanHashMap["transaction_id"].toString()
                                }"
                            )
                            // A paid status (200, 202) continues; another status opens the payment
                            // page (StatusEnquiryListener).
                            payment!!.statusEnquiry(
                                brivivanHashMap["transaction_id"].toString(),
                                StatusEnquiryListener(this@MainActivity, target, brivivanHashMap)
                            )
                        }
                    }

                    // Resetting to 0 lets the next action attempt four more activations.
                    override fun onError(error: ActivateError) {
                        setActivationAttempts(0)
                        showMessage(getString(R.string.brivivan_fail_activation))
                    }
                }
            )
        }
    }

    /**
     * Opens the SDK payment page for transaction_id and price. `payment` has to be set by a
     * successful activation before this call.
     */
    fun launchPayment(brivivanHashMap: HashMap<String, Any>, target: PojoAction) {
        payment!!.launchPaymentPage(brivivanHashMap["transaction_id"].toString(),
            brivivanHashMap["price"].toString(),
            object : PaymentCallback {
                override fun onSuccess(result: JSONObject?) {
                    DebugLog.d(String.format("data from brivivan success %s", result))

                    result?.let {
                        DebugLog.d(String.format("data from brivivan success %s", it["statusCode"].toString()))
                        // JSONObject.get throws when statusCode is missing, and toInt throws when
                        // it is not an integer string.
                        val statusCode = it["statusCode"].toString().toInt()

                        // 200 and 202 run the success callbacks. 400, 401, 404 and 408 do nothing.
                        // 417 shows the message as a toast. Any other code is ignored.
                        if (statusCode == 200 || statusCode == 202)
                            onPaymentSuccess(target)
                        else if (statusCode == 400 || statusCode == 401 || statusCode == 404 || statusCode == 408) {
                            // no action on these codes
                        } else if (statusCode == 417) {
                            AppTools.showToast(this@MainActivity, it["message"].toString())
                        }
                    }
                }

                override fun onError(error: PaymentError) {
                    DebugLog.d("data from  brivivan error $error")

                    // Session and activation errors go back through executeAction, which
                    // reactivates and counts an attempt, so this retry loop ends when the counter
                    // passes 3 or activation fails.
                    when (error) {
                        PaymentError.INVALID_SESSION,
                        PaymentError.SDK_NOT_ACTIVATED -> {
                            executeAction(
                                brivivanHashMap,
                                target
                            )
                        }

                        PaymentError.MISSING_PARAMETERS -> {
                            showError(getString(R.string.parameter_required_sdk_courier))
                        }

                        PaymentError.NETWORK_ERROR -> {
                            showError(getString(R.string.offline_info))
                        }

                        else -> {}
                    }
                }

                // Failed results can still mean paid: 200 and 202 succeed, and 417 succeeds when
                // the message says the payment was made previously. Other codes show their
                // message, if any, as a toast.
                override fun onFailed(result: JSONObject?) {
                    DebugLog.d(String.format("data from brivivan failed %s", result))

                    result?.let {
                        var message = ""
                        when (it["statusCode"].toString().toInt()) {
                            200, 202
                            -> {
                                onPaymentSuccess(target)
                            }

                            // For 417 the message is never shown, whether or not the payment
                            // counts as done.
                            417
                            -> {
                                if (it["message"].toString()
                                        .contains("has been made previously")
                                ) {
                                    onPaymentSuccess(target)
                                }
                                message = ""
                            }

                            else -> {
                                message = if (it.has("message")) {
                                    it["message"].toString()
                                } else {
                                    ""
                                }
                            }
                        }

                        if (message.isNotEmpty()) {
                            AppTools.showToast(this@MainActivity, message)
                        }
                    }
                }
            })
    }

    /**
     * Resets the activation counter and runs the action's callbacks. After them it copies
     * $api/brivivanPaymentData into the task's UserVar, using UPDATE_LOCAL in local data mode and
     * UPDATE_DATA otherwise.
     */
    fun onPaymentSuccess(target: PojoAction) {
        activationAttempts = 0
        // Posts the work to the UI thread, so SDK callbacks on any thread run their actions there.
        runOnUiThread {
            val actions = ArrayList<PojoAction>()
            if (target.callBack != null) {
                actions.addAll(target.callBack!!)
            }
            val type = if (DataMode.isLocal()) "UPDATE_LOCAL" else "UPDATE_DATA"
            // The data-copy action is appended after the target's own callbacks in the same array.
            actions.add(
                PojoAction(
                    type = type,
                    componentFrom = "\$api/brivivanPaymentData",
                    componentTo = "\$task/UserVar/brivivanPaymentData"
                )
            )
            actionHandler.executeActions(actions.toTypedArray())
        }
    }

    /**
     * The action must not be null; the !! throws otherwise.
     */
    fun startDeviceListActivity(action: PojoAction?) = PrinterUtils.startDeviceListActivity(this, action!!)

    /** The item list changed order; the page is laid out again. */
    fun notifyDataSetChanged() = refreshLayout()

    /**
     * Read by other code to check whether this screen is still between onCreate and onDestroy.
     */
    fun isActive(): Boolean {
        return active
    }

    fun setActivationAttempts(activationAttempts: Int) {
        this.activationAttempts = activationAttempts
    }

    fun getTargetComponent(): BaseComponent? {
        return targetComponent
    }

    fun setTargetComponent(targetComponent: BaseComponent?) {
        this.targetComponent = targetComponent
    }

    fun setTask(task: PojoTask?) {
        this.task = task
    }

    fun getPendingValue(): Any? {
        return pendingValue
    }

    /**
     * Changes what getCurrentScreen reports to components.
     */
    fun setArrayIndex(arrayIndex: String) {
        this.arrayIndex = arrayIndex
    }

    fun getPayment(): Payment? {
        return payment
    }

    fun setPayment(payment: Payment?) {
        this.payment = payment
    }

    fun setPendingValue(pendingValue: Any?) {
        this.pendingValue = pendingValue
    }

    /**
     * Applies a fresh task map to the components. It runs only when the intent carries
     * EXTRA_PAGE_DATA, and the map comes from ControllerDb.readExtraPageData(), which callers set just
     * before. Component values are applied only when the map's taskId equals this screen's task.
     */
    private fun handleIntentData(data: Intent?) {
        if (data != null && data.hasExtra("EXTRA_PAGE_DATA")) {
            // The map comes from ControllerDb and is mutated below (last_updated_from). The cast
            // is unchecked, so a non-map value fails here.
            val res = ControllerDb.readExtraPageData() as MutableMap<String, Any?>

            // A missing ROOT_PATH gives null, which makes the prefix test "$null" and matches no
            // ordinary path.
            val rootPathId = data.getStringExtra("ROOT_PATH")

            // A missing taskId gives the text "null", which skips the component pass for empty
            // maps such as the one navigate() writes.
            val taskId = res["taskId"].toString()
            if (taskId == selectedTaskIdLocal) {
                components.forEach {
                    val path = it.pojoComponent.value
                    val labelPath = it.pojoComponent.label

                    // Only $-paths under the given root are touched. Each is updated when the
                    // incoming value differs from the stored value or from what the component
                    // currently shows. For example, with incoming "B", stored "A" and shown "A",
                    // the value is set without saving to the database and the component is
                    // refreshed.
                    if (path != null && path.isNotEmpty() && path.startsWith("$")) {
                        if (path.startsWith("$$rootPathId")) {
                            val dataValue = actionHandler.getValue(path, res)
                            val currentValue = actionHandler.getValue(path)
                            val value = it.getValue2().toString()

                            if (dataValue != currentValue || (value != dataValue.toString())) {
                                actionHandler.setValue(path, dataValue, false)
                                actionHandler.refreshComponent(it, it.pojoComponent.value, "from broadcast")
                            }
                        }
                    }

                    if (labelPath != null && labelPath.isNotEmpty() && labelPath.startsWith("$")) {
                        if (labelPath.startsWith("$$rootPathId")) {
                            // Labels containing "${" are templates and are left to their own
                            // rendering rather than overwritten with raw data.
                            if (!labelPath.contains("\${")) {
                                val dataValue = actionHandler.getValue(labelPath, res)
                                val currentValue = actionHandler.getValue(labelPath)
                                val value = it.getValue2().toString()

                                if (dataValue != currentValue || (value != dataValue.toString())) {
                                    actionHandler.setValue(labelPath, dataValue, false)
                                    if (it is ListComponent)
                                        actionHandler.refreshComponent(it, labelPath, "from broadcast 2")
                                    else
                                        actionHandler.refreshComponent(it, labelPath, "from broadcast 2")
                                }
                            }
                        }
                    }
                }

                // Edits that came from outside the device show the logout-notice toast when the
                // organization flag is true. Marking the map "Mobile" afterwards keeps a later
                // pass over the same map from repeating the notice.
                if (res["last_updated_from"] != "Mobile") {
                    if (ControllerDb.containsItemOrganization("is_notification_update_task"))
                        if (ControllerDb.readItemOrganization("is_notification_update_task").toString().toBoolean())
                            AppTools.showToast(
                                this@MainActivity,
                                getString(R.string.message_changes_need_to_logout),
                                Toast.LENGTH_LONG
                            )
                    res["last_updated_from"] = "Mobile"
                }
            }

            // The task's lastUpdatePath selects which onUpdateData actions run. A non-null value
            // that is not a list throws on the cast.
            val lastUpdatePath = actionHandler.getValue("\$task/lastUpdatePath", res)

            if (lastUpdatePath != null) {
                handleUpdateData(lastUpdatePath as MutableList<*>)
            } else {
                handleUpdateData(lastUpdatePath)
            }

            // Paths with more than three segments lose their last segment. For example,
            // "$task/items/0/name" becomes "$task/items/0". The component bound to exactly that
            // path is refreshed on its view's next pre-draw.
            if (updatedValues.isNotEmpty()) {
                updatedValues.forEach {
                    var value = it
                    if ((value).split("/").size > 3) {
                        value = (value).substring(0, (value).lastIndexOf("/"))
                    }

                    if (value.isNotEmpty()) {
                        val componentFound = getChildren().firstOrNull {
                            it.pojoComponent.value == value
                        }

                        actionHandler.getValue(value)

                        componentFound?.let { found ->
                            val vto = found.createView().viewTreeObserver

                            vto.addOnPreDrawListener(
                                object : ViewTreeObserver.OnPreDrawListener {
                                    override fun onPreDraw(): Boolean {
                                        actionHandler.getValue(value)
                                        actionHandler.refreshComponent(found, value, "list of changed value broadcast function")

                                        found.createView().viewTreeObserver.removeOnPreDrawListener(this)
                                        // Returning false cancels the current frame, so the view
                                        // draws again after the refresh.
                                        return false
                                    }
                                }
                            )
                        }
                    }
                }
            }

            // Cleared once the data has been applied, so a later onResume does not repeat the
            // refresh unless something sets the flag again.
            AppFlags.needsRefresh = false

            // A map for the selected task is cached by task id, and the method returns. Any other
            // map only fills currentTaskData when that is still empty.
            if ((PrefsStore.getString("SHARED_SELECTED_TASK_ID", "")).isNotEmpty()) {
                if (selectedTaskIdLocal == res["taskId"]) {
                    AppGlobals.taskDataById[selectedTaskIdLocal] = res
                    return
                }
            }
            if (AppGlobals.currentTaskData.isEmpty()) {
                AppGlobals.currentTaskData = res
            }
        }
    }

    /**
     * A null lastUpdatePath, or the text "null", runs every onUpdateData action, one at a time. A
     * list runs each action once for each entry whose "data" equals the action's data. An action
     * whose data is empty or "null" runs once for every entry; for example, two entries run it
     * twice. Entries must be maps, or the cast throws.
     */
    fun handleUpdateData(lastUpdatePath: Any?) {
        DebugLog.d("handle on update data")

        if (lastUpdatePath == null || lastUpdatePath == "null") {
            page?.onUpdateData?.let { list ->
                list.forEach { action ->
                    DebugLog.d("else ya")
                    val actions = arrayListOf<PojoAction>()
                    actions.add(action)
                    actionHandler.executeActions(actions.toTypedArray())
                }
            }
        } else if (lastUpdatePath is MutableList<*>) {
            page?.onUpdateData?.let { list ->
                list.forEach { action ->
                    val path = action.data
                    for (i in 0 until lastUpdatePath.size) {
                        val data = ((lastUpdatePath[i] as MutableMap<String, Any?>)["data"]).toString()

                        if (path == data || path == "null" || path == "") {
                            DebugLog.d("if ya")
                            val actions = arrayListOf<PojoAction>()
                            actions.add(action)
                            actionHandler.executeActions(actions.toTypedArray())
                        } else if (path != data)
                            DebugLog.d("pojo action data not same with lastUpdatePath")
                    }
                }
            }
        }
    }

    /**
     * Adds a component named CURRENT_DATE built from an otherwise empty PojoComponent, so paths
     * that begin with CURRENT_DATE resolve through findComponent.
     */
    fun addDateComponent() {
        val tempComponent = PojoComponent()
        tempComponent.name = "CURRENT_DATE"
        val ret =
            TextComponent(this, tempComponent, this)
        components.add(ret)
    }

    /**
     * Request codes are handled in stages: payment bridging, the numbered cases, broadcast and
     * page-id forwarding, deletes, error messages, callbacks for code 6, then gallery and camera
     * codes, and finally the printer utilities.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Stale capture targets are cleared first. Only the branches below that handle a capture
        // set them again, for bindPendingImage in onResume.
        targetComponent = null
        pendingValue = null

        // Dismissed for code 6 even when no data came back.
        if (requestCode == 6) {
            dismissProgress()
        }

        if (data != null) {
            if (resultCode == RESULT_OK) {
                // The payment result is only bridged on RESULT_OK with data and an existing
                // Payment.
                if (requestCode == 38 && payment != null) {
                    data.extras?.let {
                        for (key in it.keySet()) {
                            DebugLog.d("data from brivivan $key = ${it.get(key)}")
                        }
                    }

                    data.extras?.let {
                        // The result is stored before it is handed to the SDK, so apiData already
                        // holds brivivanPaymentData if this leads to onPaymentSuccess.
                        storePaymentResult(it.getString("result").toString())
                        payment!!.bridgePaymentResult(data)
                    }
                }

                DebugLog.d("activity Result OK")
                when (requestCode) {
                    // Signature result: the component named in EXTRA_TARGET_COMPONENT gets the
                    // PojoImage on the next pre-draw, and its preview is shown.
                    0 -> {
                        val targetComponentFromData =
                            data.getStringExtra("EXTRA_TARGET_COMPONENT")
                        val imageSignature =
                            data.getParcelableExtra<PojoImage>("EXTRA_SIGNATURE_DATA")

                        this.targetComponent = findComponent(targetComponentFromData ?: "")
                        this.pendingValue = imageSignature

                        // Also published in globalData so actions can read the signature through
                        // that key.
                        PaketDriverV2App.globalData["signatureImageResult"] = imageSignature
                        AppFlags.needsRefresh = true

                        setImagePreviewVisibility(targetComponentFromData ?: "", View.VISIBLE)

                        // The stored value is localFilename and signatureName joined with nothing
                        // between them. It is only written when both the component id and the
                        // image are present.
                        val componentId =
                            if (targetComponentFromData != null && targetComponentFromData.isNotBlank() && imageSignature != null)
                                targetComponentFromData
                            else null
                        if (componentId != null) {
                            ControllerDb.writeComponentValue(
                                componentId,
                                imageSignature!!.localFilename + imageSignature.signatureName
                            )
                        }

                        // The capture callbacks run even when no signature came back.
                        val actionList = AppGlobals.captureCallbacks
                        actionHandler.executeActions(actionList)
                    }

                    12, 2, 3, 4, 5 ->
                        handleScanOrPageResult(requestCode, data)
                }

                DebugLog.d("activity Result Has broadcast ${data.hasExtra("EXTRA_DO_BROADCAST")}")

                // The child reported changed paths. Collecting them and setting needsRefresh makes
                // onResume rerun handleIntentData, which refreshes the matching components.
                if (data.hasExtra("EXTRA_DO_BROADCAST")) {
                    data.getStringArrayExtra("EXTRA_LIST_UPDATED_VALUE")
                        ?.let { updatedValues.addAll(it) }
                    AppFlags.needsRefresh = true
                }

                // A result naming another page id makes this screen pass the collected paths and
                // that id to its own caller and finish. A stack of pages therefore unwinds until
                // the one with that id, which stops because the ids match.
                if (data.hasExtra("EXTRA_PAGE_ID")) {

                    val dataPageId = data.getStringExtra("EXTRA_PAGE_ID") ?: ""
                    DebugLog.d("pageid data $dataPageId , page id doang $pageId")
                    if (dataPageId.isNotEmpty() && dataPageId != pageId) {
                        intent.putExtra(
                            "EXTRA_LIST_UPDATED_VALUE",
                            updatedValues.toTypedArray()
                        )

                        this.setProperty("EXTRA_PAGE_ID", dataPageId)
                        this.finish()
                    }
                }

                // A delete result hides the preview of the component named in componentFrom, then
                // runs the returned callback action if there is one.
                if (data.hasExtra("EXTRA_IS_DELETE")) {
                    val target =
                        data.getParcelableExtra<PojoAction>("EXTRA_TARGET_CALLBACK")

                    val actionList = arrayListOf<PojoAction>()
                    target?.let { actionList.add(it) }

                    data.extras?.let {
                        val res = it.get("componentFrom")
                        if (res is String) {
                            setImagePreviewVisibility(res, View.GONE)
                        }
                    }

                    actionHandler.executeActions(actionList.toTypedArray())
                }
            } else {
                // Non-OK results only show EXTRA_MESSAGE: as a snackbar on the host's first child,
                // or as a toast before any view exists.
                if (data.hasExtra("EXTRA_MESSAGE")) {
                    if (hostView != null) {
                        AppTools.showSnackbar(
                            hostView!!.getChildAt(0),
                            data.getStringExtra("EXTRA_MESSAGE") ?: "no message"
                        )
                    } else {
                        AppTools.showToast(
                            this, data.getStringExtra("EXTRA_MESSAGE")
                                ?: "no message"
                        )
                    }
                }
            }

            // Code 6 runs the returned action's callBack on RESULT_OK and its elseCallBack
            // otherwise.
            if (requestCode == 6 && data.hasExtra("EXTRA_TARGET_CALLBACK")) {
                val target =
                    data.getParcelableExtra<PojoAction>("EXTRA_TARGET_CALLBACK")

                val resultCallback = target?.callBack
                val resultElseCallback = target?.elseCallBack

                if (resultCode == RESULT_OK) {
                    actionHandler.executeActions(resultCallback)
                } else {
                    actionHandler.executeActions(resultElseCallback)
                }
            }
        }
        // A false return, from an empty or undecodable gallery pick, ends handling before the
        // printer utilities.
        if (resultCode == RESULT_OK) {
            if (!handleGalleryOrCamera(requestCode, data)) {
                return
            }
        }
        // Receives every result, including those already handled above.
        PrinterUtils.handleActivityResult(requestCode, resultCode, data, this)
    }

    /** Returns false when the result handling has to stop here. */
    private fun handleGalleryOrCamera(requestCode: Int, data: Intent?): Boolean {
        // Code 1 is a camera capture, code 7 a gallery pick, and code 8 an OCR capture.
        when (requestCode) {
            1 -> {
                val confidence = ControllerDb.readMinThreshold()

                // A full-size file at PHOTO_URI_FROM_CAPTURE takes precedence. Otherwise the
                // thumbnail Bitmap in the "data" extra is used.
                if (AppGlobals.PHOTO_URI_FROM_CAPTURE != null) {
                    DebugLog.d("photo uri not null")

                    val photoUri = AppGlobals.PHOTO_URI_FROM_CAPTURE!!
                    val f = File(photoUri.toString())
                    val file = f.name
                    resizeImage(file)

                    val bitmap: Bitmap? = try {
                        val options = BitmapFactory.Options()
                        // Decodes at a quarter of each dimension; for example, a 4000×3000 photo
                        // becomes a 1000×750 bitmap.
                        options.inSampleSize = 4
                        contentResolver.openAssetFileDescriptor(photoUri, "r")?.use { descriptor ->
                            BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
                        }
                    } catch (e: IOException) {
                        null
                    }

                    // When the file cannot be opened or decoded, nothing further happens, and the
                    // capture callbacks do not run.
                    if (bitmap != null) {
                        val filename = File(AppGlobals.PHOTO_URI_FROM_CAPTURE.toString()).name
                        val source = AppGlobals.captureTargetComponent
                        val taskData = AppTools.getTaskData(selectedTaskIdLocal)
                        // In the true case this is the value returned by
                        // setImagePreviewVisibility, the "<prefix>Preview" component. For example,
                        // source "fooImage" gives "fooPreview".
                        val preview: BaseComponent? = if (source != null && source.isNotBlank()) {
                            val image = PojoImage()
                            image.signatureName = source
                            image.localFilename = filename
                            targetComponent = findComponent(source)
                            pendingValue = image
                            setImagePreviewVisibility(source, View.VISIBLE)
                        } else {
                            null
                        }
                        // The file name is also recorded in the task data under captureImageResult
                        // for later actions.
                        if (taskData != null) {
                            try {
                                taskData["captureImageResult"] = filename
                            } catch (e: ClassCastException) {
                            }
                        }
                        // Label validation is asynchronous. Labeling recycles the bitmap, writes
                        // the component value and runs the captured callbacks when it finishes.
                        // Without labeling, all of this happens here at once.
                        if (ControllerDb.isImageLabeling()) {
                            val labelSetting = ControllerDb.readValidLabels().takeIf { !it.isBlank() }
                            // Splits on commas with any surrounding whitespace, so "box , parcel"
                            // gives ["box", "parcel"]. A blank setting gives an empty list, which
                            // Labeling treats as no labels required.
                            val labels: List<String> =
                                labelSetting?.let { Regex("(\\s)*,(\\s)*").split(it, 0) } ?: ArrayList()
                            Labeling(
                                filename,
                                bitmap,
                                labels,
                                confidence,
                                preview,
                                if (source != null && source.isNotBlank()) source else null
                            )
                        } else {
                            // The bitmap is only recycled on this path; with labeling it is
                            // recycled in the callback.
                            bitmap.recycle()
                            val componentId = if (source != null && source.isNotBlank()) source else null
                            if (componentId != null) {
                                ControllerDb.writeComponentValue(componentId, filename)
                            }
                            actionHandler.executeActions(AppGlobals.captureCallbacks)
                        }
                        AppFlags.needsRefresh = true
                    }
                } else if (data != null) {
                    val extras = data.extras
                    if (extras != null && extras.containsKey("data")) {
                        val bitmap = extras.get("data") as Bitmap

                        val taskId = PrefsStore.getString(
                            "SHARED_SELECTED_TASK_ID",
                            actionHandler.getTaskId()
                        )
                        val userVar =
                            PrefsStore.getString("SHARED_USER_NAME", SessionManager.getUserName())

                        // The file name comes from ControllerFile.savePhoto using the "camera"
                        // tag, the selected (or handler) task id and the user name.
                        val fileName = ControllerFile.savePhoto(
                            bitmap,
                            "camera",
                            taskId,
                            userVar,
                            reference = actionHandler.getReference()
                        )
                        resizeImage(fileName)

                        val source = AppGlobals.captureTargetComponent
                        val preview: BaseComponent? = if (source != null && source.isNotEmpty()) {
                            val image = PojoImage()
                            image.signatureName = source
                            image.localFilename = fileName
                            targetComponent = findComponent(source)
                            pendingValue = image
                            setImagePreviewVisibility(source, View.VISIBLE)
                        } else {
                            null
                        }
                        val taskData = AppTools.getTaskData(selectedTaskIdLocal)
                        if (taskData != null) {
                            try {
                                taskData["captureImageResult"] = fileName
                            } catch (e: ClassCastException) {
                            }
                        }
                        if (ControllerDb.isImageLabeling()) {
                            val labelSetting = ControllerDb.readValidLabels().takeIf { !it.isBlank() }
                            val labels: List<String> =
                                labelSetting?.let { Regex("(\\s)*,(\\s)*").split(it, 0) } ?: ArrayList()
                            Labeling(
                                fileName,
                                bitmap,
                                labels,
                                confidence,
                                preview,
                                if (source != null && source.isNotBlank()) source else null
                            )
                        } else {
                            bitmap.recycle()
                            val componentId = if (source != null && source.isNotBlank()) source else null
                            if (componentId != null) {
                                ControllerDb.writeComponentValue(componentId, fileName)
                            }
                            actionHandler.executeActions(AppGlobals.captureCallbacks)
                        }
                        AppFlags.needsRefresh = true
                    } else {
                        showMessage("Photo cannot be saved.")
                        actionHandler.executeActions(AppGlobals.captureCallbacks)
                    }
                }
            }

            // The picked image is first copied to a cache file and decoded from there. When that
            // throws, it is decoded directly from the URI, using ImageDecoder on API 28 and above
            // and MediaStore below.
            7 -> {
                val uri = data!!.data
                // A pick without a URI returns false, which skips the printer utilities.
                if (uri == null) {
                    DebugLog.d("image capture success")
                    return false
                }

                // The timestamp in the name keeps picks close together from sharing a temp file.
                val file = File(cacheDir, "temp_picked_image_${System.currentTimeMillis()}.jpg")

                var copiedToFile = false
                // copiedToFile is set even when openInputStream returned null. In that case
                // decodeFile returns null, which is handled as a failed decode below.
                val bitmap: Bitmap? = try {
                    contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                    copiedToFile = true
                    BitmapFactory.decodeFile(file.absolutePath)
                } catch (e: Exception) {
                    DebugLog.d("Image decode from temp file failed: ${e.message}")
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri))
                        } else {
                            MediaStore.Images.Media.getBitmap(contentResolver, uri)
                        }
                    } catch (e2: Exception) {
                        DebugLog.d("Fallback decode also failed: ${e2.message}")
                        null
                    }
                }

                // Removes the temp copy and shows a toast asking to try again. No callbacks run.
                if (bitmap == null) {
                    file.delete()
                    Toast.makeText(this, "Gagal memuat gambar, silakan coba lagi", Toast.LENGTH_SHORT).show()
                    return false
                }

                val taskId = PrefsStore.getString(
                    "SHARED_SELECTED_TASK_ID",
                    actionHandler.getTaskId()
                )
                // Without a selected task id, the photo is filed under the first of the selected
                // task ids when any exist.
                val photoTaskId =
                    if (taskId.isBlank() && AppGlobals.selectedTaskIds.size > 0) AppGlobals.selectedTaskIds[0] else taskId

                val userVar =
                    PrefsStore.getString("SHARED_USER_NAME", SessionManager.getUserName())

                // Orientation is read from the temp copy when one was made, otherwise from the
                // picked URI.
                val sourceUri = if (copiedToFile) Uri.fromFile(file) else uri
                val rotated =
                    ImageHelper.rotateFromUri(this, bitmap, sourceUri)

                val fileName = ControllerFile.savePhoto(
                    rotated,
                    "gallery",
                    photoTaskId,
                    userVar,
                    reference = actionHandler.getReference()
                )

                resizeImage(fileName)
                file.delete()

                val source = AppGlobals.captureTargetComponent
                // Unlike the camera path, a gallery pick is never label-checked, and its file name
                // is written to the component at once.
                if (source != null && source.isNotEmpty()) {
                    val image = PojoImage()
                    image.signatureName = source
                    image.localFilename = fileName
                    targetComponent = findComponent(source)
                    pendingValue = image
                    setImagePreviewVisibility(source, View.VISIBLE)
                    ControllerDb.writeComponentValue(source, fileName)
                }

                val taskData = AppTools.getTaskData(selectedTaskIdLocal)
                if (taskData != null) {
                    try {
                        taskData["captureImageResult"] = fileName
                    } catch (e: ClassCastException) {
                    }
                }
                // Callbacks run whether or not a target component was set.
                actionHandler.executeActions(AppGlobals.captureCallbacks)
            }

            // Code 8 hands over to the OCR flow, which shows its own progress dialog.
            8 -> {
                DebugLog.d("image capture success")
                processOcrIntent(data)
            }
        }
        return true
    }

    /**
     * Writes through ActionHandler; saveToDb decides whether the value is also persisted.
     */
    override fun putValue(
        componentTo: String,
        o: Any?,
        saveToDb: Boolean
    ) {
        actionHandler.setValue(
            componentTo,
            o,
            saveToDb = saveToDb
        )
    }

    override fun getVariable(keyOriginal: String): Any? {
        return actionHandler.getValue(keyOriginal)
    }

    /**
     * Records the changed path once, publishes the list on this screen's own intent, and
     * reprocesses an empty data map. With an empty map, its taskId reads as "null", so component
     * values stay as they are. When the handler gives null for lastUpdatePath, every onUpdateData
     * action runs and the updated paths are refreshed.
     */
    override fun navigate(componentTo: String) {
        if (!updatedValues.contains(componentTo))
            updatedValues.add(componentTo)

        intent.putExtra(
            "EXTRA_DO_BROADCAST",
            true
        )
        intent.putExtra(
            "EXTRA_LIST_UPDATED_VALUE",
            updatedValues.toTypedArray()
        )

        DebugLog.d("after update from map Called")
        Intent().apply {
            this.putExtra("EXTRA_PAGE_DATA", true)
            ControllerDb.writeExtraPageData(HashMap())
            handleIntentData(this)
        }

        // The result is only set when this screen was started for a result by an activity of the
        // app.paket.mile package and its intent carries neither URI-grant flag.
        val flags = intent.flags
        if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            if ((flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                val referrer: ComponentName? = callingActivity

                if (referrer != null && referrer.packageName == "app.paket.mile") {
                    setResult(RESULT_OK, this.intent)
                }
            }
        }
    }

    fun resizeImage(file: String) {
        CoroutineScope(Dispatchers.IO + Job()).launch {
        }
    }

    /**
     * Components receive the same host group as getHostGroup returns.
     */
    override fun getRootView(): View? {
        return hostView
    }

    fun getHostGroup(): ViewGroup? {
        return hostView
    }

    override fun getChildren(): MutableList<BaseComponent> {
        return components
    }

    fun getComponentList(): MutableList<BaseComponent> {
        return components
    }

    /**
     * Reports detailOnly to components.
     */
    override fun isLoading(): Boolean {
        return detailOnly
    }

    /**
     * Components register here as they are created. They follow CURRENT_DATE in creation order,
     * and findComponent searches them in that order.
     */
    override fun addComponent(component: BaseComponent, addFrom: String) {
        DebugLog.d("addFrom component From $addFrom")
        components.add(component)
    }

    override fun getHostActivity(): AppCompatActivity {
        return this
    }

    /**
     * Merges the row built from target and value into the list at componentTo and writes the whole
     * list back.
     */
    override fun dispatchAction(target: PojoAction, value: Any?) {
        val res = target.componentTo
        val valueParent = value
        val dataCurrent =
            actionHandler.getValue(AppTools.normalizePath(res))
        val tempList = buildDataList(dataCurrent, target, valueParent)
        actionHandler.setValue(
            res,
            tempList
        )
    }

    /**
     * Splits componentTo into the list path and a field. For example, "$task/UserVar/items/qty" (4
     * segments) stores into "$task/UserVar/items" under "qty", and "$temp/items/qty" (3 segments,
     * first containing "temp") stores into "$temp/items" under "qty". Other shapes keep the whole
     * path and add no field.
     */
    override fun runAction(target: PojoAction, value: Any?) {
        var res = target.componentTo
        DebugLog.d("isi componentTo : $res")
        val listArrayKey = res.split("/")
        DebugLog.d("isi listArrayKey : $listArrayKey")

        if (listArrayKey.size == 4)
            res = res.substring(0, res.lastIndexOf("/"))
        else if (listArrayKey[0].contains("temp")) {
            if (listArrayKey.size == 3)
                res = res.substring(0, res.lastIndexOf("/"))
        }
        // The leading "$" is dropped for the read. A missing or non-list value starts a new empty
        // list.
        val dataCurrent =
            actionHandler.getValue(res.substring(1))

        val tempList =
            (if (dataCurrent is ArrayList<*>) dataCurrent else ArrayList<HashMap<String, Any?>>())
                    as ArrayList<HashMap<String, Any?>>

        val temp = hashMapOf<String, Any?>()

        // The row id comes from asId through generateId. Without asId, a timestamp id is used
        // unless the field itself is "id". When the field is "id", the value becomes the id and
        // the row merges into an existing row with that id.
        val asId = target.asId
        if (!asId.isNullOrEmpty()) {
            temp["id"] =
                actionHandler.generateId(
                    actionHandler.resolveValue(asId),
                    target
                ).toString()

            // The id is published in globalData so later actions can refer to the row just
            // written.
            PaketDriverV2App.globalData["id"] = temp["id"]!!
        } else {
            if (listArrayKey.size == 4) {
                if (listArrayKey[3] != "id") {
                    temp["id"] = DateUtils.timestamp().toString()
                    PaketDriverV2App.globalData["id"] = temp["id"]!!
                }
            } else {
                if (listArrayKey[0].contains("temp")) {
                    if (listArrayKey.size == 3) {
                        if (listArrayKey[2] != "id") {
                            temp["id"] = DateUtils.timestamp().toString()

                            PaketDriverV2App.globalData["id"] = temp["id"]!!
                        }
                    }
                }
            }
        }

        if (listArrayKey.size == 4)
            temp[listArrayKey[3]] = value
        else {
            if (listArrayKey[0].contains("temp")) {
                if (listArrayKey.size == 3) {
                    temp[listArrayKey[2]] = value
                }
            }
        }

        // Rows are matched on id. A timestamp id is fresh on each call, so such a call appends a
        // new row rather than editing one.
        var isFound = false
        tempList.forEach {
            if (it["id"] == temp["id"]) {
                it.putAll(temp)
                isFound = true
            }
        }

        if (!isFound)
            tempList.add(temp)

        DebugLog.d("add data path $res")
        DebugLog.d("add data value to $tempList")
        DebugLog.d("add data value from $value")
        actionHandler.setValue(res, tempList)
    }

    /**
     * The value map, when given, is used as the row itself and gets an id when it lacks one: from
     * asId, otherwise a timestamp. Comma-separated field and value lists then fill it; a "$" value
     * is read from the named component, or from the variable when no such component exists. For
     * example, field "name,qty" with value "$nameInput,1" sets name from component nameInput and
     * qty to "1". value needs at least as many entries as field.
     */
    fun buildDataList(
        dataCurrent: Any?,
        target: PojoAction,
        valueParent: Any?
    ): ArrayList<HashMap<String, Any?>> {
        val tempList =
            (if (dataCurrent is ArrayList<*>) dataCurrent else ArrayList<HashMap<String, Any?>>())
                    as ArrayList<HashMap<String, Any?>>

        // The map is not copied, so the caller's value map is mutated and may end up inside the
        // returned list.
        val temp =
            if (valueParent != null && (valueParent is MutableMap<*, *> || valueParent is HashMap<*, *>)) {
                valueParent as HashMap<String, Any?>
            } else {
                hashMapOf()
            }

        if (!temp.containsKey("id")) {
            val asId = target.asId
            if (!asId.isNullOrEmpty()) {

                temp["id"] =
                    actionHandler.generateId(
                        actionHandler.resolveValue(asId),
                        target
                    ).toString()

                PaketDriverV2App.globalData["id"] = temp["id"]!!
            } else {
                temp["id"] =
                    DateUtils.timestamp().toString()

                PaketDriverV2App.globalData["id"] = temp["id"]!!
            }
        }
        if (target.field.isNotEmpty() && target.value.isNotEmpty()) {
            val valueSets = target.value.split(",")
            val fieldSets = target.field.split(",")

            for (i in fieldSets.indices) {

                if (valueSets[i].startsWith("$")) {

                    val valueChild = valueSets[i].substring(1)
                    val childContent =
                        findComponent(valueChild)

                    val currentValue = childContent?.getValue2()?.toString() ?: run {
                        getVariable(valueChild).toString()
                    }
                    temp[fieldSets[i]] = currentValue
                } else {
                    temp[fieldSets[i]] = valueSets[i]
                }
            }
        }

        // Check if the ID exists in the tempList
        var isFound = false
        // Every row with the same id receives the new fields.
        tempList.forEach {
            if (it["id"] == temp["id"]) {
                it.putAll(temp)
                isFound = true
            }
        }

        // When several tasks are selected, a new row becomes one copy per task, each with taskId
        // and originId set to the row id. For example, id "100" with tasks t1 and t2 adds two rows
        // with id "100". For an existing id, copies are only added for tasks that do not yet have
        // a row with it.
        if (!isFound) {
            if (AppGlobals.selectedTaskIds.size > 0) {
                AppGlobals.selectedTaskIds.forEach {
                    val temp2 = HashMap(temp)
                    temp2["taskId"] = it
                    temp2["originId"] = temp2["id"]
                    temp2["id"] = temp2["id"]

                    tempList.add(temp2)
                }
            } else {
                tempList.add(temp)
            }
        } else {
            if (AppGlobals.selectedTaskIds.size > 0) {
                AppGlobals.selectedTaskIds.forEach {
                    var isFound = false
                    tempList.forEach { data ->
                        if (data["id"] == temp["id"]) {
                            if (it == data["taskId"]) {
                                isFound = true
                            }
                        }
                    }
                    if (!isFound) {
                        val temp2 = HashMap(temp)

                        temp2["taskId"] = it
                        temp2["originId"] = temp2["id"]
                        temp2["id"] = temp2["id"]

                        tempList.add(temp2)
                    }
                }
            }
        }

        return tempList
    }

    /**
     * Accepts text that parses as a JSON object or as a JSON array.
     */
    fun isJsonString(data: String): Boolean {
        return try {
            JSONObject(data)

            true
        } catch (ex: JSONException) {

            try {
                JSONArray(data)

                true
            } catch (ex1: JSONException) {

                false
            }
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as an
     * empty one.
     */
    fun setStatusBarColor2(activity: Activity, statusBarColor: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.parseColor(statusBarColor)
        }
    }

    /**
     * Adds the key to this screen's intent and returns the intent as an OK result, under the same
     * caller-package and URI-flag conditions as navigate(). callingActivity is null when the
     * screen was not started for a result, and then nothing is set.
     */
    override fun setProperty(key: String, value: String) {
        val flags = intent.flags
        if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            if ((flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                val referrer: ComponentName? = callingActivity

                if (referrer != null && referrer.packageName == "app.paket.mile") {
                    intent.putExtra(key, value)
                    setResult(RESULT_OK, this.intent)
                }
            }
        }
    }

    /**
     * Volume-down only acts while the current task exists and is not done. Every other key, and
     * every volume-down not consumed below, gets default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val resCurrentTask = AppTools.getTaskData(selectedTaskIdLocal)

                if (resCurrentTask != null && resCurrentTask["taskStatus"].toString() != "done") {
                    // When the window is not touchable, the first press restores touch and
                    // consumes the event, and no actions run on that press.
                    if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        return true
                    }
                    // The stored volume actions run once and are cleared, so a later press needs
                    // them to be set again.
                    if (AppGlobals.volumeKeyActions != null) {
                        if (AppGlobals.volumeKeyActions!!.isNotEmpty()) {
                            actionHandler.executeActions(AppGlobals.volumeKeyActions!!)
                            AppGlobals.volumeKeyActions = null
                        }
                    }
                }

                super.onKeyDown(keyCode, event)
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Reads the stored OCR action and deletes its key, then gets a bitmap: full size from
     * PHOTO_URI_FROM_CAPTURE, or the "data" thumbnail saved as an OCRPhotoData file. Text
     * recognition runs the action's callBack on success. With no bitmap the dialog closes and
     * elseCallBack runs.
     */
    fun processOcrIntent(data: Intent?) {
        val progress = DialogHelper.showProgress(
            this,
            getString(R.string.label_processing_ocr),
            getString(R.string.label_please_wait)
        )

        val r = ControllerDb.readAction()
        ControllerDb.deleteKey()

        val uri = AppGlobals.PHOTO_URI_FROM_CAPTURE

        val fileName: String
        val resultBitmap =

            if (uri != null) {
                // For a URI capture, fileName is only the last path segment of the URI text, and
                // it is empty when decoding failed.
                val bitmap = getPhotoBitmap()
                fileName = if (bitmap != null) {
                    val photoEntity = File(AppGlobals.PHOTO_URI_FROM_CAPTURE.toString())
                    photoEntity.name
                } else {
                    ""
                }
                bitmap
            } else {
                if (data != null) {
                    val bitmap = getBitmapExtra(data)
                    fileName = if (bitmap != null) {
                        val taskId = PrefsStore.getString(
                            "SHARED_SELECTED_TASK_ID",
                            actionHandler.getTaskId()
                        )

                        val userVar =
                            PrefsStore.getString("SHARED_USER_NAME", SessionManager.getUserName())

                        ControllerFile.savePhoto(
                            bitmap,
                            "OCRPhotoData",
                            taskId,
                            userVar
                        )
                    } else {
                        ""
                    }
                    bitmap
                } else {
                    fileName = ""
                    null
                }
            }

        resultBitmap?.let {
            saveCaptureResult(fileName)

            // EXIF rotation is read only when a file name exists, so the image is passed upright
            // to recognition; with no name the rotation is 0.
            val rotation2 =
                if (!fileName.isBlank()) ImageHelper.exifRotationDegrees(fileName).toInt() else 0
            recognizeText(it, rotation2, r, progress, fileName)
        } ?: run {
            progress?.dismiss()
            actionHandler.executeActions(r.elseCallBack)
        }
    }

    /**
     * A read-only or differently typed task map makes the write throw ClassCastException, which is
     * ignored.
     */
    fun saveCaptureResult(fileName: String) {
        val res =
            AppTools.getTaskData(selectedTaskIdLocal)
        if (res != null) {
            try {
                res["captureImageResult"] = fileName
            } catch (e: ClassCastException) {
            }
        }
    }

    /**
     * Requires PHOTO_URI_FROM_CAPTURE to be set. Unlike the camera path, it decodes at full
     * resolution (sample size 1), and an IOException gives null.
     */
    fun getPhotoBitmap(): Bitmap? {
        val uri = AppGlobals.PHOTO_URI_FROM_CAPTURE!!
        DebugLog.d("photo uri not null")
        var bitmap: Bitmap? = null
        try {
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            bitmap = contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
            }
        } catch (e: IOException) {
        }
        return bitmap
    }

    /**
     * Returns the "data" extra only when it is a Bitmap, otherwise null.
     */
    fun getBitmapExtra(intent: Intent): Bitmap? {
        val extras = intent.extras
        var bitmap: Bitmap? = null
        if (extras != null && extras.containsKey("data")) {
            try {
                bitmap = extras.get("data") as Bitmap
            } catch (e: ClassCastException) {
            }
        }
        return bitmap
    }

    /**
     * Recognition runs asynchronously with ML Kit's Latin text recognizer. Both outcomes recycle
     * the bitmap, close the dialog, run the action's callBack or elseCallBack, and delete the
     * image file when a name was given.
     */
    fun recognizeText(
        bitmap: Bitmap,
        rotation: Int,
        r: PojoAction,
        progress: ProgressDialog?,
        fileName: String
    ) {
        val image = InputImage.fromBitmap(bitmap, rotation)

        // On success the recognized text is stored in globalData under ocrResult before the
        // callbacks run, so they can read it.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
            .addOnSuccessListener { vision ->

                PaketDriverV2App.globalData["ocrResult"] = vision.text

                bitmap.recycle()

                progress?.dismiss()
                actionHandler.executeActions(r.callBack)

                if (!fileName.isBlank()) {
                    val file =
                        ControllerFile.findFile(fileName)
                    file?.delete()
                }
            }
            .addOnFailureListener {
                bitmap.recycle()

                progress?.dismiss()
                actionHandler.executeActions(r.elseCallBack)

                if (!fileName.isBlank()) {
                    val file =
                        ControllerFile.findFile(fileName)
                    file?.delete()
                }
            }
    }

    /**
     * Shows a dialog while ImageHelper checks the photo for the configured labels above the
     * confidence threshold. The file name is written to the source component only when no labels
     * were required or one was found VALID; otherwise the image component goes back to its
     * previous picture, or the preview is hidden.
     */
    fun Labeling(
        fileName: String,
        bitmap: Bitmap,
        labels: List<String>,
        confidence: Double,
        previewComponent: BaseComponent?,
        source: String?
    ) {
        val labelingProgress = DialogHelper.showProgress(
            this,
            getString(R.string.label_labeling_process),
            getString(R.string.label_please_wait)
        )
        // Fallback picture used when the previous image cannot be taken from the component.
        var currentImagePath: String? = "\$drawable/blue_white_camera"
        // True only when the label list is empty. In that case no previous image is looked up, and
        // the photo is always accepted.
        val isNoLabelingOrConfidenceLessThanZero = labels.isEmpty()
        var labelFound = false
        val targetId = AppGlobals.captureTargetComponent
        var imageComponent: BaseComponent? = null

        // The previous picture is chosen before processing starts: the image data's file when
        // currentValue equals the target id, or currentValue itself when it starts with "camera.".
        // Otherwise the preview is hidden straight away.
        if (!isNoLabelingOrConfidenceLessThanZero && targetId != null) {
            imageComponent = findComponent(targetId)

            (imageComponent as? ImageComponent)?.let {
                if (it.currentValue == targetId) {
                    currentImagePath =
                        it.imageData.localFilename
                } else if (it.currentValue.startsWith("camera.")) {
                    currentImagePath = it.currentValue
                } else {
                    previewComponent?.setVisibility2("gone")
                }
            }
        }

        // Captured now, so the callbacks that run on finish are the ones set for this capture even
        // if the global changes meanwhile.
        val targetCallback = AppGlobals.captureCallbacks

        // onStatus can report more than once; one VALID status is enough for labelFound to stay
        // true.
        ImageHelper.processImageLabels(fileName, bitmap, confidence, labels, object : StatusCallback {
          override fun onStatus(status: ImageLabelsProcessStatus) {
            if (status == ImageLabelsProcessStatus.VALID) labelFound = true
          }
          // The bitmap is recycled here, after processing, since it is still in use until then.
          override fun onFinish() {
            bitmap.recycle()
            labelingProgress?.dismiss()

            val image = imageComponent as? ImageComponent
            if (isNoLabelingOrConfidenceLessThanZero || labelFound) {
                if (source != null) {
                    ControllerDb.writeComponentValue(source, fileName)
                }
            } else if (image != null) {
                // keep the previous picture when the expected labels are not found
                val previous = PojoImage()
                previous.signatureName = targetId ?: ""
                previous.localFilename = currentImagePath ?: ""
                image.onValueChange(previous.localFilename, "processingImageLabeling")
            } else {
                previewComponent?.setVisibility2("gone")
            }

            // The callbacks run whether the photo was accepted or rejected.
            actionHandler.executeActions(targetCallback)
          }
        })
    }

    override fun getCurrentScreen(): String {
        return arrayIndex
    }

    override fun getScreenName(): String {
        return flowId
    }

    /**
     * Arranges the page's components into one vertical root: TOOLBAR entries first (left out in
     * detail-only mode), then a scrollable-or-not vertical layout holding all ordinary components,
     * then the FOOTER. For example, [TOOLBAR A, X, FOOTER F, Y] gives [A, (X, Y), F]. Several
     * toolbars are each inserted at the front, so they end up in reverse order, and with several
     * footers only the last is kept.
     */
    @SuppressLint("ResourceType")
    fun recreateView() {
        page?.let {
            pageId = page?.pageId ?: ""
            // Clears the shared component list, the same list pageCache may hold, before the
            // components are created again and re-registered.
            getChildren().clear()
            addDateComponent()

            //  a root view of this flow
            val currentRoot = PojoComponent()
            currentRoot.type = "LAYOUT_LINEAR_VERTICAL"
            currentRoot.name = "0"
            currentRoot.width = "MATCH_PARENT"
            currentRoot.height = "MATCH_PARENT"
            currentRoot.background = getString(R.color.bgDefault)
            currentRoot.child = arrayListOf()
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "1")
            val rootLinear: PojoComponent = PojoComponent()
            rootLinear.type = "LAYOUT_LINEAR_VERTICAL"
            rootLinear.name = "0"
            // Throws when the page does not define isScrollable.
            rootLinear.isScrollable = page?.isScrollable!!
            rootLinear.width = "MATCH_PARENT"
            rootLinear.height = "FILL_PARENT"
            rootLinear.child = arrayListOf()
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "2")

            var footer: PojoComponent? = null

            it.component?.let { pageComponents ->
                for (component in pageComponents) {
                    if (component.type == "TOOLBAR") {
                        DebugLog.d("is detial only $detailOnly")

                        if (!detailOnly)
                            (currentRoot.child as MutableList<PojoComponent>).add(0, component)

                    } else if (component.type == "FOOTER") {
                        footer = component
                    } else {
                        (rootLinear.child as MutableList<PojoComponent>).add(component)
                    }
                }
            }
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "3")

            // Only toolbars are in currentRoot at this point, so the content layout is appended
            // after them.
            if (currentRoot.child!!.size > 0) {

                if (currentRoot.child!![0].type == "TOOLBAR")
                    (currentRoot.child as MutableList<PojoComponent>).add(rootLinear)
                else
                    (currentRoot.child as MutableList<PojoComponent>).add(0, rootLinear)
            } else {
                (currentRoot.child as MutableList<PojoComponent>).add(rootLinear)
            }

            // add the footer to current root view
            if (footer != null) {
                (currentRoot.child as MutableList<PojoComponent>).add(footer as PojoComponent)
            }
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "4")

            // Since rootComponent is kept from the first call, a later call with different page
            // components still builds the first tree.
            if (rootComponent == null) {
                // assign the root only once
                rootComponent = currentRoot
            }

            // The ControllerDb item is used when present, even if empty (then nothing is set).
            // orgJson is consulted only when no item exists.
            val status = ControllerDb.containsItemOrganization("status_bar_colour")

            if (status)
                ControllerDb.readItemOrganization("status_bar_colour").toString().run {
                    if (isNotEmpty()) {
                        setStatusBarColor2(this@MainActivity, this)
                    }
                }
            else {
                if (orgJson.has("status_bar_colour"))
                    orgJson.getString("status_bar_colour")?.run {
                        setStatusBarColor2(this@MainActivity, this)
                    }
            }
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "5")

            // Builds the component tree from rootComponent with this activity as host, so
            // components can register through addComponent.
            val tempLayout = AppTools.createComponent(this, rootComponent!!, hostRoot = this)

            // Old views are removed before the new host replaces them as the content view.
            hostView?.removeAllViews()
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "6")

            hostView = tempLayout.createView() as ViewGroup
            setContentView(hostView)
            DebugLog.trace(MainActivity::class.java.simpleName, "recreateView", "7")
        }
    }

    /**
     * Returns null when the task has no print layouts or the position is past their end.
     */
    override fun getPrintLayout(position: Int): PojoPrintLayout? {
        val printLayouts = task?.printLayouts
        return if (printLayouts != null && position < printLayouts.size) printLayouts[position] else null
    }

    /**
     * Any data-change signal stops running actions and forces the screen closed. A missing code
     * means TASK_CHANGED, and a null intent gives -1, which shows the generic close message.
     */
    private val dataChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            val forceCloseMessage = intent?.getIntExtra(
                "EXTRA_MESSAGE_CLOSE_TASK",
                TaskForceCloseMessage.TASK_CHANGED.code
            ) ?: -1

            actionHandler.stop()

            showForceCloseDialog(context, forceCloseMessage)
        }
    }

    /**
     * The intent must carry EXTRA_PAGE_DATA, with the data map already in ControllerDb, or
     * handleIntentData does nothing.
     */
    private val taskReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            DebugLog.info(MainActivity.javaClass.simpleName, "onReceive", "broadcast receiver called")
            handleIntentData(intent)
        }
    }

    /**
     * Maps an image component id to its preview by replacing everything from the first "Image"
     * with "Preview". For example, "signImage" gives "signPreview" and "fooImageBox" gives
     * "fooPreview". Ids without "Image" return null.
     */
    fun setImagePreviewVisibility(componentId: String, value: Int): BaseComponent? {
        var data: BaseComponent? = null
        if (componentId.contains("Image")) {
            data = findComponent(
                componentId.substringBefore("Image") + "Preview"
            )
            data?.createView()?.visibility = value
        }
        return data
    }

    /**
     * Dismisses progress and clears the session before telling the user. The dialog's button opens
     * the task list. If the window can no longer show a dialog, the task list is opened directly.
     */
    private fun showForceCloseDialog(context: Context?, code: Int) {
        dismissProgress()
        flushCache()
        if (context != null) {

            val message = when (code) {
                TaskForceCloseMessage.TASK_DELETED.code -> getString(R.string.info_task_already_deleted)
                TaskForceCloseMessage.TASK_UNASSIGNED.code -> getString(R.string.info_task_already_unassigned)
                TaskForceCloseMessage.TASK_CHANGED.code -> getString(R.string.info_task_data_has_changed)
                TaskForceCloseMessage.TASK_TIME_UNAVAILABLE.code -> getString(R.string.info_task_not_start_or_expired)
                else -> getString(R.string.info_task_force_close)
            }

            try {
                DialogHelper.showMessage(
                    this@MainActivity,
                    message
                ) { _, _ -> openTaskList() }
            } catch (e: WindowManager.BadTokenException) {
                val intent = Intent(this, TaskListActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        } else {

            val intent = Intent(this, TaskListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * A stored task that is not marked deleted ends the check. A deleted task is removed from
     * ControllerDb. Otherwise, including when nothing is stored, the screen is force-closed,
     * unless it runs as a module flow or both currentTaskData and selectedTaskIds are non-empty.
     */
    fun checkDeletedTask() {
        val map = ControllerDb.readTask(selectedTaskIdLocal)?.takeIf { it.isNotEmpty() }
        if (map != null) {
            if (map["isDeleted"].toString() != "true") {
                return
            }
            ControllerDb.removeTask(selectedTaskIdLocal)
        }
        if (AppGlobals.currentTaskData.size > 0 && AppGlobals.selectedTaskIds.size > 0 ||
            intent.hasExtra("EXTRA_MODULE_FLOW")
        ) {
            return
        }
        // Marks the in-memory copy as deleted so other screens reading taskDataById see the same
        // state.
        val taskData = AppGlobals.taskDataById[selectedTaskIdLocal]?.takeIf { it.isNotEmpty() }
        taskData?.put("isDeleted", true)
        showForceCloseDialog(this, TaskForceCloseMessage.TASK_DELETED.code)
    }

    /**
     * Clears the cached component list for this page so a later screen for the same page does not
     * restore it.
     */
    override fun finish() {
        pageCache[pageId]?.clear()
        super.finish()
    }

    /**
     * Sets a cancelled result with no data. The callers' page-id forwarding in onActivityResult
     * only reads the data intent, which is null here.
     */
    override fun onBackPressed() {
        intent.putExtra("EXTRA_PAGE_ID", "")
        setResult(RESULT_CANCELED)

        // Starts true and takes each click's isBackPressAllowed until one is false, so a single
        // disallowing click on any component blocks going back.
        var isBackAllowed = true
        val actionBackPressed = arrayListOf<PojoAction>()
        components.forEach {
            val pojo = it.pojoComponent

            pojo.onClick?.let { clicks ->
                clicks.forEach { click ->
                    if (click.isTriggeredOnBackPressed)
                        actionBackPressed.add(click)

                    if (isBackAllowed)
                        isBackAllowed = click.isBackPressAllowed
                }
            }
        }
        val taskStatus = AppTools.getTaskData(selectedTaskIdLocal)

        val isModuleCalled = intent.hasExtra("EXTRA_MODULE_FLOW")

        // A finished task, or a screen outside a module flow with no task data, goes back at once
        // without back-press actions. Otherwise the actions run first, and going back depends on
        // isBackAllowed.
        if (taskStatus != null) {
            if (taskStatus["taskStatus"].toString() == "done") {
                ControllerDb.clearExtraPageData()
                super.onBackPressed()
                return
            } else {
                actionHandler.executeActions(actionBackPressed.toTypedArray())
                ControllerDb.clearExtraPageData()
            }
        } else {
            if (isModuleCalled) {
                actionHandler.executeActions(actionBackPressed.toTypedArray())
                ControllerDb.clearExtraPageData()

            } else {
                ControllerDb.clearExtraPageData()
                super.onBackPressed()
                return
            }
        }

        if (isBackAllowed)
            super.onBackPressed()
    }

    private fun openTaskList() {
        val intent = Intent(this, TaskListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun flushCache() {
        AppTools.clearSession()
    }

    /**
     * For each retained component with a value path, the component with the same name in the
     * rebuilt list is refreshed from that path on the next pre-draw.
     */
    private fun restoreRetainedComponents() {
        val retained = page?.pageId?.let { pageCache[it] }
        if (retained != null) {
            hostView?.viewTreeObserver?.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        retained.forEach { old ->
                            val path = old.pojoComponent.value
                            if (!path.isNullOrEmpty()) {
                                findComponent(old.name)?.let { actionHandler.refreshComponent(it, path, "retained") }
                            }
                        }
                        hostView?.viewTreeObserver?.removeOnPreDrawListener(this)
                        return true
                    }
                }
            )
        }
    }

    /**
     * Every start condition is checked through ConditionChecker with this screen's handler, and
     * each result is only logged.
     */
    private fun runStartConditions() {
        DebugLog.d("handle start condition")
        page?.startConditions?.let { conditions ->
            conditions.forEach { condition ->
                val result = ConditionChecker.check(actionHandler, condition)
                DebugLog.d("start condition $result")
            }
        }
    }

    /**
     * Whether touching outside finishes the screen follows the page's isCancelAble, defaulting to
     * false.
     */
    private fun updateCancelable() {
        setFinishOnTouchOutside(page?.isCancelAble ?: false)
    }

    /**
     * One-shot listener. An ImageComponent target receives the pending PojoImage's file; any other
     * combination is dropped. Both fields are cleared either way.
     */
    fun bindPendingImage() {
        hostView?.viewTreeObserver?.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val component = getTargetComponent()
                    val value = getPendingValue()
                    if (component != null && component is ImageComponent && value != null && value is PojoImage) {
                        val localFilename = value.localFilename
                        component.onValueChange(localFilename, "bindPendingImage")
                    }
                    setTargetComponent(null)
                    setPendingValue(null)
                    getHostGroup()?.viewTreeObserver?.removeOnPreDrawListener(this)
                    return true
                }
            }
        )
    }

    /**
     * Needs hostView to be built, since the snackbar is anchored to its first child. It also
     * resets the activation counter.
     */
    fun showError(message: String) {
        activationAttempts = 0
        val view = hostView!!.getChildAt(0)
        AppTools.showSnackbar(view, message)
    }

    /**
     * Parses the SDK result JSON into a map under apiData's brivivanPaymentData, which the
     * $api/brivivanPaymentData update action then copies into the task.
     */
    fun storePaymentResult(result: String) {
        val parsed = AppTools.jsonToMap(result)
        AppGlobals.apiData["brivivanPaymentData"] = parsed
    }

    /**
     * Code 12 summarises a multi-status scan, code 2 opens or calls back from a page, code 3
     * stores a scan result, code 4 finishes a payment transaction, and code 5 handles a raw
     * barcode. Each code then runs the relevant callback actions.
     */
    private fun handleScanOrPageResult(requestCode: Int, data: Intent) {
        when (requestCode) {
            12 -> {
                val result = data.getStringExtra("result") ?: ""
                // Gson reads an untyped JSON number as Double, so indexStep is turned back into an
                // Int for sorting; for example, 2.0 becomes 2.
                val statusList =
                    (Gson().fromJson(result, List::class.java) as MutableList<MutableMap<String, Any?>>?)
                        ?: ArrayList()
                for (item in statusList) {
                    item["indexStep"] = item["indexStep"].toString().toDouble().toInt()
                }
                val sortedList = statusList.toMutableList()
                val summary = ArrayList<MutableMap<String, Any?>>()
                // Sorting works on a copy, so statusList keeps its original order, apart from the
                // converted indexStep values.
                if (sortedList.size > 1) {
                    sortedList.sortWith(compareBy<MutableMap<String, Any?>> { it["indexStep"] as Int })
                }
                // Counts items per statusLabel, ignoring case and keeping the first spelling seen.
                // For example, "Done", "done", "Fail" gives Done with 2 and Fail with 1, in
                // sorted-step order.
                for (item in sortedList) {
                    if (summary.size != 0) {
                        val found = summary.firstOrNull {
                            it["id"].toString().equals(item["statusLabel"].toString(), true)
                        }
                        if (found == null) {
                            val entry = LinkedHashMap<String, Any?>()
                            entry["id"] = item["statusLabel"].toString()
                            entry["code"] = item["status"].toString()
                            entry["listItemSubTitle"] = 1
                            summary.add(entry)
                        } else {
                            found["listItemSubTitle"] = found["listItemSubTitle"].toString().toInt() + 1
                        }
                    } else {
                        val entry = LinkedHashMap<String, Any?>()
                        entry["id"] = item["statusLabel"].toString()
                        entry["code"] = item["status"].toString()
                        entry["listItemSubTitle"] = 1
                        summary.add(entry)
                    }
                }
                PaketDriverV2App.globalData["multipleStatusResult"] = statusList
                PaketDriverV2App.globalData["multipleStatusResultSummary"] = summary
                // Entries are joined as "label \t count" with no separator between them, e.g.
                // "Done \t 2Fail \t 1".
                var summaryString = ""
                for (entry in summary) {
                    summaryString = summaryString + entry["id"] + " \t " + entry["listItemSubTitle"]
                }
                PaketDriverV2App.globalData["multipleStatusResultSummaryString"] = summaryString
                DebugLog.d("isi temp $summaryString")
                // The callbacks come from the action stored under DB_MULTI_STATUS_SCAN, which is
                // deleted after it is read.
                val action = ControllerDb.readAction("DB_MULTI_STATUS_SCAN")
                ControllerDb.deleteKey("DB_MULTI_STATUS_SCAN")
                actionHandler.executeActions(action.callBack)
            }
            // A returned page id opens that page of the same flow as a new screen; otherwise the
            // returned action's callbacks run.
            2 -> {
                val id = if (data.hasExtra("EXTRA_PAGE_ID")) {
                    data.getStringExtra("EXTRA_PAGE_ID") ?: ""
                } else {
                    ""
                }
                DebugLog.d("pageid $id")
                if (id.isNotEmpty()) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("EXTRA_PAGE_ID", id)
                    intent.putExtra("EXTRA_TASK_FLOW", flowId)
                    startActivity(intent)
                } else if (data.hasExtra("EXTRA_TARGET_CALLBACK")) {
                    val targetCallback =
                        data.getParcelableExtra<PojoAction>("EXTRA_TARGET_CALLBACK")
                    actionHandler.executeActions(targetCallback?.callBack)
                }
            }
            3 -> {
                if (data.hasExtra("EXTRA_SCAN_RESULT")) {
                    val barcodeString = data.getStringExtra("EXTRA_SCAN_RESULT") ?: ""
                    // A JSON object is stored as a map. A JSON array fails to parse as a map and,
                    // like plain text, is stored as trimmed text.
                    if (isJsonString(barcodeString)) {
                        try {
                            val map = LinkedHashMap<String, Any?>()
                            val parsed: Map<String, Any?> = Gson().fromJson(
                                barcodeString,
                                object : TypeToken<Map<String, Any?>>() {}.type
                            )
                            map.putAll(parsed)
                            PaketDriverV2App.globalData["scanResult"] = map
                        } catch (e: Exception) {
                            PaketDriverV2App.globalData["scanResult"] = barcodeString.trim()
                        }
                    } else {
                        PaketDriverV2App.globalData["scanResult"] = barcodeString.trim()
                    }
                    DebugLog.d("hasil scan ${PaketDriverV2App.globalData["scanResult"]}")
                    DebugLog.d("hasil scan ${PaketDriverV2App.globalData["scanResult"] is String}")
                    DebugLog.d("hasil scan ${PaketDriverV2App.globalData["scanResult"] is Map<*, *>}")
                } else {
                    // Removed when no result came back, so callbacks cannot read a value from an
                    // earlier scan.
                    PaketDriverV2App.globalData.remove("scanResult")
                }
                val r = ControllerDb.readAction()
                ControllerDb.deleteKey()
                actionHandler.executeActions(r.callBack)
            }
            4 -> {
                // Only acts when the result carries a callback action and EXTRA_FINISH_TRANSACTION
                // is true. The transaction data is stored as brivivanPaymentData, then copied into
                // the task with UPDATE_DATA, whatever the data mode.
                if (data.hasExtra("EXTRA_TARGET_CALLBACK") &&
                    data.hasExtra("EXTRA_FINISH_TRANSACTION") &&
                    data.getBooleanExtra("EXTRA_FINISH_TRANSACTION", false)
                ) {
                    val finishTransactionData =
                        data.getStringExtra("EXTRA_FINISH_TRANSACTION_DATA")
                    val paymentData = LinkedHashMap<String, Any?>()
                    val parsed: Map<String, Any?> = Gson().fromJson(
                        finishTransactionData,
                        object : TypeToken<Map<String, Any?>>() {}.type
                    )
                    paymentData.putAll(parsed)
                    AppGlobals.apiData["brivivanPaymentData"] = paymentData

                    val targetCallback =
                        data.getParcelableExtra<PojoAction>("EXTRA_TARGET_CALLBACK")
                    val actions = ArrayList<PojoAction>()
                    if (targetCallback?.callBack != null) {
                        actions.addAll(targetCallback.callBack!!)
                    }
                    actions.add(
                        PojoAction(
                            type = "UPDATE_DATA",
                            componentFrom = "\$api/brivivanPaymentData",
                            componentTo = "\$task/UserVar/brivivanPaymentData"
                        )
                    )
                    actionHandler.executeActions(actions.toTypedArray())
                }
            }
            5 -> {
                val barcode = data.getStringExtra(BarcodeReaderActivity.KEY_CAPTURED_RAW_BARCODE)
                // The raw barcode is handed to BarcodeResultHandler before the returned callback
                // actions run.
                BarcodeResultHandler(this).handle(barcode)
                val callback =
                    data.getParcelableExtra<PojoAction>("EXTRA_TARGET_CALLBACK")
                actionHandler.executeActions(callback?.callBack)
            }
        }
    }
}
