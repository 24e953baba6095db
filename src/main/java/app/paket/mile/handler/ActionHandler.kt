/*
 * Runs the page's declarative actions and acts as its path-based value store.
 * executeAction(action, data) first checks the action's conditions and named slip checks. It then
 * does one of three things: starts a screen for result after parking the action and its callbacks
 * in ControllerDb and AppGlobals, calls an API, or changes values and runs its callback list at
 * once. Kinds it does not match fall to the no-argument executeAction, which works on the action
 * kept in the field. getValue and setValue read and write slash paths rooted at the selected task,
 * the temp and api globals, a page component or the app's global data. Item retrieval runs through
 * ItemListCallback, SaveItemCallback and ItemStatusCallback. Printing runs through a coroutine
 * connection, PrintConnectionCallback and PrintConfirmListener. A shared stopped flag, once set by
 * stop(), keeps executeActions from running any later action on this handler.
 */
package app.paket.mile.handler

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.api.ApiRequester
import app.api.RequestCallback
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.OpenedItemsActivityV3
import app.paket.mile.bluetoothprinter.PrinterUtils
import app.paket.mile.helper.AwsS3Util
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoImage
import app.paket.mile.tools.ControllerDb
import app.printer.PrinterConnectionCallback
import app.sync.AppGlobals
import app.sync.DateUtils
import app.sync.DialogHelper
import app.sync.ItemRepository
import app.sync.LocationTracker
import app.sync.DebugLog
import app.sync.SessionManager
import app.sync.PrefsStore
import app.sync.SyncTools
import app.sync.AppTools
import app.sync.TextFormatter
import app.sync.TaskRepository
import app.sync.WhatsAppHelper
import app.paket.mile.dev.FullImageView
import app.paket.mile.pojo.PojoFilter
import app.action.ActionHelper
import app.action.ChangeValueHandler
import app.action.ConditionChecker
import app.action.LoadingDialogHelper
import app.action.SlipDenomValidator
import app.action.ValidateApiHandler
import app.paket.mile.activity.PasswordConfirmationActivity
import app.paket.mile.activity.PrintPreviewView
import app.paket.mile.activity.SignatureActivity
import app.paket.mile.activity.brivivan.walletpicker.view.WalletPickerView
import app.paket.mile.activity.scanmultistatuspage.ScanMultipleStatusPageActivity
import app.paket.mile.activity.sendsms.SmsActivity
import app.paket.mile.pojo.PojoCondition
import app.ui.component.BaseComponent
import f.a.a.h.list.ListComponent
import app.ui.component.ComponentBridge
import android.app.Activity
import android.provider.MediaStore
import com.notbytes.barcode_reader.BarcodeReaderActivity
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The page's action dispatcher and value store. Several paths cast localContext to MainActivity or
 * AppCompatActivity.
 */
class ActionHandler(val localContext: Context, parentBridge: ComponentBridge) : ActionHelper(parentBridge), ConditionChecker {
    /**
     * The alert checkActiveItem shows. While it is still on screen, a second retrieve goes
     * straight to retrieveItem instead of opening another alert.
     */
    private var dialog: Dialog? = null
    // The action being run and the data it came with (a list row, a response)
    private var map: Map<String?, Any?> = emptyMap()
    /**
     * Replaced by every executeAction(action, data) call, including nested callback runs. After a
     * callback list has run, it holds the last nested action rather than the outer one.
     */
    private var action: PojoAction = PojoAction()
    /** Tells where the running actions come from; validators match list entries by it. */
    var actionTag: String = ""
    /** Metres within which LocationDistanceCallback counts a stored position as found. */
    var count: Int = 0
    /**
     * Read once, when the handler is built. An empty id means no task is selected: taskData then
     * falls back to merged multi-task data, and setValue never saves to the database.
     */
    var selectedTaskId: String = PrefsStore.getString("SHARED_SELECTED_TASK_ID", "")
    val context: Context get() = localContext
    /**
     * Shown code never resets it, so after stop() this handler skips every later action. That
     * includes callbacks that arrive later from other screens or network replies.
     */
    private var stopped = false

    // Invoked once the printer connection succeeded and the print action has been handled
    interface PrintCallback {
        fun onPrinterReady()
    }

    /**
     * Dispatches the action kept in the field by its action name, or by its type when the name is
     * empty. Kinds that match no branch do nothing. Reached from executeAction(action, data)'s
     * else branch and from a print action that has no actionMode.
     */
    fun executeAction() {
        when (action.action.ifEmpty { action.type }) {
            AppGlobals.openActivity -> openActivity(localContext, action)
            AppGlobals.editAction -> editAction(action)
            AppGlobals.printAction -> handlePrint(action)
            // When the logged-in flag is set, the stored active item is checked before any fetch.
            // Otherwise today's items are fetched directly.
            AppGlobals.retrieveItemAction -> if (PrefsStore.getBoolean2(
                    AppGlobals.isLogin, false)){
                checkActiveItem()
            } else{
                retrieveItem(localContext, map, this@ActionHandler, action)
            }
            AppGlobals.closeActiveItemAction ->
                closeActiveItemAction(map, localContext, this@ActionHandler, action)
            null -> {}
        }
    }

    /** Runs each action in turn until stop() is called. */
    fun executeActions(actions: Array<out PojoAction>?, data: Any? = null) {
        // The flag is checked before each action rather than once. An action (or its nested
        // callbacks) that calls stop() therefore halts the ones after it in this list and in every
        // outer list. A null array runs nothing.
        actions?.forEach { if (!stopped) executeAction(it, data) }
    }

    /**
     * Thin aliases over executeActions and executeAction that pass no data. The inner callback
     * classes use them.
     */
    fun runCallbackActions(actions: Array<out PojoAction>?) = executeActions(actions)

    fun runAction(action: PojoAction) = executeAction(action)

    /** A list row's check writes the list back to its path. */
    fun executeAction(path: String, value: Any?, saveToDb: Boolean) = setValue(path, value, saveToDb)

    /**
     * Runs one action when all its conditions pass, else its elseCallBack. Openers hand the action
     * to the screen they start and its callbacks run on that screen's result (MainActivity,
     * request codes 0-12); the other kinds run their callbacks at once.
     */
    @Suppress("UNCHECKED_CAST")
    fun executeAction(action: PojoAction, data: Any? = null) {
        // Stored so that the no-argument executeAction, editAction's read of the action's data and
        // checkActiveItem can reach the action and its data without parameters.
        this.action = action
        // Data that is not a map, such as a list or null, becomes an empty map. Conditions and
        // reads then fall through to the store.
        map = data as? Map<String?, Any?> ?: emptyMap()
        // all() is true for an empty or null list and stops at the first failing condition, so
        // only that condition's message shows. Because of ||, the slip check runs only once every
        // condition has passed. Each condition gets its own mutable copy of the data.
        if (!action.conditions.orEmpty().all { isConditionPass(it, map.toMutableMap() as MutableMap<String, Any?>) } || !isCheckPass(action)) {
            // The else branch gets the same data the action came with.
            executeActions(action.elseCallBack, data)
            return
        }
        when (action.action.ifEmpty { action.type }) {
            AppGlobals.scanAction -> startScan(action, localContext, parentBridge, localContext as AppCompatActivity)
            AppGlobals.capturePhotoAction -> {
                // MainActivity reads these once, when the photo comes back.
                // The action's value lists the labels that validate the photo.
                if (action.isImageLabeling) {
                    ControllerDb.enableImageLabeling()
                    ControllerDb.writeValidLabels(resolveValue(action.value).toString())
                }
                action.minThreshold?.let { ControllerDb.writeMinThreshold(it) }
                // Request code 1 lets the host activity's result handler tell a plain photo from
                // the OCR capture below, which uses the same camera intent with code 8.
                openForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1, action)
            }
            // A delete in the full-screen view runs the action's callBack (MainActivity, EXTRA_IS_DELETE).
            AppGlobals.viewImageAction -> openForResult(Intent(localContext, FullImageView::class.java)
                .putExtra("EXTRA_IMAGE_RESOURCE", resolveValue(getValue(action.componentFrom)).toString())
                .putExtra("isDeleteAble", action.isDeleteAble).putExtra("componentFrom", action.componentFrom)
                .putExtra("EXTRA_TARGET_CALLBACK", PojoAction(action = AppGlobals.checkConditionAction, callBack = action.callBack)), 9, action)
            AppGlobals.ocrAction -> openForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 8, action)
            // Image picker limited to image types by MIME, request code 7.
            AppGlobals.galleryAction -> openForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 7, action)
            // Name and connote values are resolved to text before launch. Later changes to their
            // sources do not reach the open signature screen.
            AppGlobals.signatureAction -> openForResult(Intent(localContext, SignatureActivity::class.java)
                .putExtra("EXTRA_TARGET_COMPONENT", action.componentTo)
                .putExtra("EXTRA_IS_NAME_EDITABLE", action.isNameEditable)
                .putExtra("EXTRA_NAME_VALUE", resolveValue(action.nameValue).toString())
                .putExtra("EXTRA_PASS_DATA", action.passData)
                .putExtra("EXTRA_CONNOTE_CODE", resolveValue(action.value).toString()), 0, action)
            // The componentFrom value is copied into a HashMap so it can travel as an intent
            // extra. A value that is not a map sends an empty map.
            AppGlobals.paymentAction -> openForResult(Intent(localContext, WalletPickerView::class.java)
                .putExtra("EXTRA_BRIVIVAN_DATA", HashMap(getValue(action.componentFrom) as? Map<String, Any?> ?: emptyMap()))
                .putExtra("EXTRA_TARGET_CALLBACK", action), 4, action)
            // Hands the componentFrom map and the action to the bridge. Callbacks are not run
            // here.
            AppGlobals.executeAction -> parentBridge.executeAction(HashMap(getValue(action.componentFrom) as? Map<String, Any> ?: emptyMap()), action)
            AppGlobals.barcodeReaderAction -> openForResult(Intent(localContext, BarcodeReaderActivity::class.java)
                .putExtra("EXTRA_TARGET_CALLBACK", action), 5, action)
            // The expected password is resolved before launch. The action's type goes along as the
            // password type, and the screen returns on request code 6.
            AppGlobals.passwordAction -> openForResult(Intent(localContext, PasswordConfirmationActivity::class.java)
                .putExtra("EXTRA_PASSWORD", resolveValue(action.value).toString())
                .putExtra("EXTRA_PASSWORD_TYPE", action.type)
                .putExtra("EXTRA_TARGET_CALLBACK", action), 6, action)
            AppGlobals.multipleStatusScanAction -> {
                // Stored under its own key as well as under the default key that openForResult
                // writes, so the scan screen's result handler can still read it after other
                // actions overwrite the default.
                ControllerDb.writeAction(action, "DB_MULTI_STATUS_SCAN")
                openForResult(Intent(localContext, ScanMultipleStatusPageActivity::class.java)
                    .putExtra("EXTRA_TARGET_VALUE", Gson().toJson(getValue(action.componentFrom)))
                    .putExtra("EXTRA_TARGET_SUGGESTION", Gson().toJson(action.suggestions)), 12, action)
            }
            // A print with an actionMode (preview, upload, print_and_preview) shows its layout in
            // PrintPreviewView first; the result (request code 6) runs callBack or elseCallBack.
            AppGlobals.printAction -> if (action.actionMode.isEmpty()) executeAction() else openForResult(Intent(localContext, PrintPreviewView::class.java)
                .putExtra("POJO_PRINT_LAYOUT", Gson().toJson(parentBridge.getPrintLayout(action.layoutUsed)))
                .putExtra("EXTRA_ACTION_MODE", action.actionMode).putExtra("EXTRA_TARGET_CALLBACK", action)
                .putExtra("EXTRA_TASK_FLOW", parentBridge.getScreenName())
                .putExtra("EXTRA_ARRAY_INDEX", parentBridge.getCurrentScreen()), 6, action)
            // SMS, WhatsApp and navigate are started without a result. Their callBack lists are
            // not run here.
            AppGlobals.smsAction -> localContext.startActivity(Intent(localContext, SmsActivity::class.java)
                .putExtra("phoneNumberValue", resolveValue(action.smsTo).toString())
                .putExtra("messagesValue", resolveValue(action.smsMessage).toString()))
            AppGlobals.whatsappAction -> WhatsAppHelper.shareToWhatsApp(localContext, resolveValue(action.smsTo).toString(),
                resolveValue(action.smsMessage).toString())
            AppGlobals.navigateAction -> parentBridge.navigate(action.componentTo)
            // As a page passing a page id on does (MainActivity.onActivityResult): the id goes in its result and it closes.
            AppGlobals.setPropertyAction -> parentBridge.setProperty(action.propertyTo, resolveValue(action.value).toString())
                .also { if (action.propertyTo == "EXTRA_PAGE_ID") parentBridge.getHostActivity().finish() }
            // A positive delay picks the timed loading dialog; zero or less shows plain loading.
            AppGlobals.showLoadingAction -> if (action.delay > 0) LoadingDialogHelper(this, localContext).showTimedLoading(action)
                else LoadingDialogHelper(this, localContext).showLoading(action)
            // Both kinds set componentTo's value only when that component is found on the page.
            // The callBack list still runs when it is missing, unless the kind is the no-callback
            // variant.
            AppGlobals.changeValueAction, AppGlobals.changeValueNoCallbackAction -> {
                getDataStore().resolveComponentTo(action.componentTo)?.let {
                    ChangeValueHandler(action, this).changeValue(resolveValue(action.value), it)
                }
                if (action.action.ifEmpty { action.type } != AppGlobals.changeValueNoCallbackAction) executeActions(action.callBack, data)
            }
            // With a url, the answer map is validated and then passed as data to callBack. A
            // failed request goes to elseCallBack inside requestApi. Without a url, the action's
            // own data is validated, or the componentFrom value when there is no data.
            AppGlobals.validateApiAction -> if (action.url.isNotEmpty()) requestApi(action) { answer ->
                ValidateApiHandler(action, answer, this).validateApi()
                executeActions(action.callBack, answer)
            } else {
                ValidateApiHandler(action, data ?: getValue(action.componentFrom), this).validateApi()
                executeActions(action.callBack, data)
            }
            // editAction decides whether the value is saved: the local variant keeps it on the
            // page only.
            AppGlobals.updateDataAction, AppGlobals.updateLocalAction -> {
                editAction(action)
                executeActions(action.callBack, data)
            }
            // The conditions above already ran, so this kind only chooses between callBack and
            // elseCallBack.
            AppGlobals.checkConditionAction -> executeActions(action.callBack, data)
            else -> executeAction()
        }
    }

    /**
     * The cash-in-transit check an action names by methodName, on its componentFrom and componentTo
     * values; the list row in hand gives, by its id, the slip or bag checked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun isCheckPass(action: PojoAction): Boolean {
        // A new validator is built per call. It reads and writes values through this handler.
        val validator = SlipDenomValidator(this)
        // For VALIDATE_ methods, the list row's id becomes the actionTag; for example, a row
        // {"id": 7} gives "7". Without an id, the tag set by evaluateActions stays.
        if (action.methodName.startsWith("VALIDATE_")) map["id"]?.let { actionTag = it.toString() }
        // Any other methodName, including an empty one, passes. VALIDATE_DENOM needs componentTo's
        // value to be an ArrayList of maps because of the cast.
        return when (action.methodName) {
            "VALIDATE_ALL_SLIP" -> validator.checkAllSlips(getValue(action.componentFrom), actionTag)
            "VALIDATE_CURRENT_SLIP" -> validator.checkCurrentSlip(getValue(action.componentFrom), getValue(action.componentTo))
            "VALIDATE_INNER_SEAL" -> validator.checkInnerSeal(getValue(action.componentFrom), getValue(action.componentTo), actionTag)
            "VALIDATE_DENOM" -> validator.checkDenom(getValue(action.componentFrom), getValue(action.componentTo) as ArrayList<HashMap<String, Any>>)
            else -> true
        }
    }

    /**
     * Sends the action's request to its url (methodName GET, else POST with postData, "$" values
     * read) with its header; a JSON answer goes to onAnswer, a failure shows why and runs elseCallBack.
     */
    private fun requestApi(action: PojoAction, onAnswer: (MutableMap<String, Any?>) -> Unit) {
        val callback = object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            // A null body is parsed as "{}", so onAnswer gets an empty map rather than null.
            override fun onSuccess2(clazzSimpleName: String, response: String?) =
                onAnswer(AppTools.jsonToMap(response ?: "{}").toMutableMap())
            // On failure the error text (empty when null) is shown. Only elseCallBack runs, with
            // no data.
            override fun onError(error: String?, clazzSimpleName: String) {
                AppTools.showToast(localContext, error ?: "")
                executeActions(action.elseCallBack)
            }
        }
        val headers = action.header.orEmpty()
        // GET is matched ignoring case; any other methodName, empty included, posts. postDataAny
        // is used when set, else postData. Each value is resolved twice, so a "$" path whose
        // stored value is itself a "$" path reaches the final value.
        if (action.methodName.equals("GET", true)) ApiRequester.getWithToken(action.url, headers, action.action, callback)
        else ApiRequester.postWithData(action.url, headers, (action.postDataAny ?: action.postData).orEmpty()
            .mapValues { resolveValue(resolveValue(it.value)) }, action.action, callback)
    }

    /** The opened screen reads the action back (ControllerDb) or runs captureCallbacks on its result. */
    private fun openForResult(intent: Intent, requestCode: Int, action: PojoAction) {
        // Only one pending result is held at a time. The next opener overwrites the stored action,
        // captureCallbacks and captureTargetComponent. The context must be an Activity for
        // startActivityForResult.
        ControllerDb.writeAction(action)
        AppGlobals.captureCallbacks = action.callBack
        AppGlobals.captureTargetComponent = action.componentTo
        (localContext as Activity).startActivityForResult(intent, requestCode)
    }

    /** Copies componentFrom (a component gives its value, or the resolved value) into componentTo; UPDATE_LOCAL keeps it off the database. */
    fun editAction(action: PojoAction) {
        // An action with no target changes nothing.
        if (action.componentTo.isEmpty()) return
        // componentFrom is looked up first as a field of the action's data (a list row), then as a
        // store path, and a component yields its value. With no componentFrom, the action's value
        // is resolved as a path or literal.
        val value = if (action.componentFrom.isNotEmpty()) read(action.componentFrom, map).let { if (it is BaseComponent) it.getValue2() else it }
            else resolveValue(action.value)
        // Only the update-local kind passes saveToDb false.
        setValue(action.componentTo, value, action.action.ifEmpty { action.type } != AppGlobals.updateLocalAction)
    }

    /** Opens the sub-page named by the action's value. */
    fun openActivity(context: Context, action: PojoAction) {
        (context as Activity).startActivityForResult(Intent(context, MainActivity::class.java)
            .putExtra("EXTRA_PAGE_ID", action.value)
            .putExtra("EXTRA_TASK_FLOW", context.intent.getStringExtra("EXTRA_TASK_FLOW"))
            .putExtra("EXTRA_TARGET_CALLBACK", action), 2)
    }

    /** Fetches today's available items; ItemListCallback keeps or creates the active one. */
    fun retrieveItem(context: Context, map: Map<String?, Any?>, handler: ActionHandler, action: PojoAction) {
        // The progress view is opened and later dismissed under the same isLoadingShown flag. Both
        // require the context to be MainActivity.
        if (action.isLoadingShown) (context as MainActivity).showProgress()
        TaskRepository.fetchAvailableItems(context, ItemListCallback(action, context as MainActivity, handler))
    }

    /** Asks the server for the stored active item; ItemStatusCallback restores it or opens the action's page. */
    fun closeActiveItemAction(map: Map<String?, Any?>, context: Context, handler: ActionHandler, action: PojoAction) {
        if (action.isLoadingShown) (context as MainActivity).showProgress()
        // The item id comes from the stored global item and is sent with the "v2" version tag.
        ItemRepository.fetchItem(context, ControllerDb.readGlobalItem("itemRefId").toString(), "v2",
            ItemStatusCallback(action, context as MainActivity, handler))
    }

    /** Offers to look for a printer; PrintConfirmListener opens the device list or skips printing. */
    fun askFindPrinter(target: PojoAction) {
        // The listener records the yes/no choice in the BooleanRef and acts on it itself.
        val listener = PrintConfirmListener(Ref.BooleanRef(), this, target)
        // Yes and no go to the same listener, which tells them apart by button.
        DialogHelper.createDefaultYesNoDialog(localContext.getString(R.string.cannot_connect_to_device), localContext, listener).show()
    }

    /**
     * Used by list components: the tag tells validators which row fired. Returns false once stop()
     * has been called at any point on this handler, not only during this run.
     */
    override fun evaluateActions(actions: Array<out PojoAction>?, dataMap: Map<String, Any?>?, actionTag: String): Boolean {
        this.actionTag = actionTag
        executeActions(actions, dataMap)
        return !stopped
    }

    /**
     * Reads "from" (in dataMap first, then the store) and compares it with "value" by operator, as
     * list filters do; type or value EMPTY/NOT_EMPTY test presence. A failed condition shows its
     * message.
     */
    override fun isConditionPass(condition: PojoCondition, dataMap: MutableMap<String, Any?>): Boolean {
        // The condition's from path is looked up as a key of the passed data first, then in the
        // store.
        val actual = read(condition.from, dataMap)
        // An EMPTY or NOT_EMPTY type replaces the expected value with that word. Otherwise the
        // value is resolved to text; for example, "$temp/limit" with temp limit 5 gives "5".
        val expected = condition.type.takeIf { it == "EMPTY" || it == "NOT_EMPTY" } ?: resolveValue(condition.value).toString()
        // Builds a one-row list {"v": actual} and one filter on "v", so the condition passes when
        // the row survives AppTools' filter for that operator. A missing actual value is compared
        // as the text "null".
        val pass = AppTools.applyFilters(listOf(PojoFilter("v", expected, condition.operator)),
            mutableListOf(mapOf("v" to (actual ?: "null")))).isNotEmpty()
        // Only a failing condition with a non-empty message shows a toast; the message may itself
        // be a "$" path.
        if (!pass && condition.message.isNotEmpty()) AppTools.showToast(localContext, resolveValue(condition.message).toString())
        return pass
    }

    /**
     * Data that is not a map becomes an empty map, so the condition reads only from the store.
     */
    @Suppress("UNCHECKED_CAST")
    fun checkCondition(condition: PojoCondition, data: Any?): Boolean =
        isConditionPass(condition, (data as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf())

    /**
     * Reads a path: "$task/…" (the selected task, or data when it is a map), "$temp/…", "$api/…",
     * a component name (the component itself, or its value for a deeper path), else a global value
     * or session/user data. The "$" and a leading "/" are optional; text with spaces or braces is a
     * template and gets its "$" parts filled in.
     */
    @Suppress("UNCHECKED_CAST")
    fun getValue(path: String, data: Any? = null): Any? {
        val text = path.trim()
        // Any whitespace or "{" makes the text a template. For example, "$task/name" is read as a
        // path, but "Hi $task/name" is filled in by TextFormatter and returned as text.
        if (text.any { it.isWhitespace() } || text.contains("{")) return TextFormatter.processStringWithBridge(text, parentBridge, "getValue")
        // Empty segments are dropped, so repeated or trailing slashes change nothing.
        val parts = AppTools.normalizePath(text).split("/").filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        // The first segment picks the root. Task data comes from the passed data only when it is a
        // map. A matching component returns itself for a one-segment path and otherwise becomes
        // the root through its value. A non-component path looks up the whole text without "$" in
        // global data before falling back to AppTools.resolveValue.
        var current: Any? = when (parts[0]) {
            "task" -> data as? Map<*, *> ?: taskData()
            "temp" -> AppGlobals.tempData
            "api" -> AppGlobals.apiData
            else -> parentBridge.findComponent(parts[0])?.let { if (parts.size == 1) return it else it.getValue2() }
                ?: return PaketDriverV2App.globalData[text.removePrefix("$")] ?: AppTools.resolveValue(text)
        }
        // Maps are walked by key and lists by integer index. A missing key, a non-number index, an
        // index out of range or a scalar on the way returns null. Example: task items [{name:
        // "A"}] gives "A" for "task/items/0/name" and null for "task/items/x".
        for (part in parts.drop(1)) {
            current = when (current) {
                is Map<*, *> -> current[part]
                is List<*> -> part.toIntOrNull()?.let { current.getOrNull(it) }
                else -> null
            } ?: return null
        }
        return current
    }

    /**
     * Writes a path of getValue's form, making missing maps on the way. A component takes the value
     * as its new text; with saveToDb a task value is saved as TaskRepository.updateTask saves (merged
     * into the stored task, queued for the server, broadcast), without it it stays on the page.
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(path: String, value: Any?, saveToDb: Boolean = true) {
        // Paths are parsed as in getValue, but templates get no special handling here.
        val parts = AppTools.normalizePath(path.trim()).split("/").filter { it.isNotEmpty() }
        if (parts.isEmpty()) return
        // With no task data available, a task path writes nothing and returns.
        val root = when (parts[0]) {
            "task" -> taskData() ?: return
            "temp" -> AppGlobals.tempData
            "api" -> AppGlobals.apiData
            else -> {
                // For a component or a global value, only the first segment counts. A component
                // receives the value as text (null becomes ""). Otherwise global data is keyed by
                // the first segment, and null removes the key.
                val component = parentBridge.findComponent(parts[0])
                if (component != null) component.onValueChange(value?.toString() ?: "", "setValue")
                else if (value == null) PaketDriverV2App.globalData.remove(parts[0]) else PaketDriverV2App.globalData[parts[0]] = value
                return
            }
        }
        var node = root
        // Creates missing maps for the segments between the root and the last one. For example,
        // "task/a/b/c" walks a and b and writes c, while "task/a" walks nothing. An existing
        // non-map on the way stops without writing.
        for (part in parts.subList(1, maxOf(1, parts.size - 1))) {
            node = node.getOrPut(part) { LinkedHashMap<String, Any?>() } as? MutableMap<String, Any?> ?: return
        }
        // A bare root path such as "task" writes no field. With saveToDb, the unchanged task is
        // still sent below.
        if (parts.size > 1) node[parts.last()] = value
        // The whole task map is handed to updateTask, not just the changed field. Temp and api
        // paths are never saved.
        if (saveToDb && parts[0] == "task" && selectedTaskId.isNotEmpty()) TaskRepository.updateTask(localContext, root, QueuedSave)
    }

    /** The queue sends the save and reports through its queueStatus broadcast. */
    private object QueuedSave : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}
        override fun onSuccess2(clazzSimpleName: String, response: String?) {}
        override fun onError(error: String?, clazzSimpleName: String) {}
    }

    /** The selected task, kept in memory so edits stay between reads; with none, a multi-task session's merged data. */
    @Suppress("UNCHECKED_CAST")
    private fun taskData(): MutableMap<String, Any?>? = AppGlobals.taskDataById[selectedTaskId]
        ?: (AppTools.getTaskData(selectedTaskId) as MutableMap<String, Any?>?)?.also { AppGlobals.taskDataById[selectedTaskId] = it }
        ?: AppGlobals.currentTaskData.takeIf { selectedTaskId.isEmpty() && AppGlobals.selectedTaskIds.isNotEmpty() }

    /** A field of the action's data (a list row) when it has one, else the stored value. */
    private fun read(path: String, data: Map<*, *>): Any? =
        AppTools.normalizePath(path).let { if (data.containsKey(it)) data[it] else getValue(path) }

    /** Reads a "$" path or template; a component gives its value; anything else is returned as is. */
    fun resolveValue(value: Any?, target: PojoAction? = null): Any? = when {
        // A component gives its value, and a string holding "$" is read through getValue as a path
        // or template. Anything else, including a plain string like "abc", comes back unchanged.
        value is BaseComponent -> value.getValue2()
        value is String && value.contains("$") -> getValue(value)
        else -> value
    }

    /**
     * Each of these delegates to getValue, setValue or resolveValue with no behaviour of its own.
     */
    fun getVariable(path: String): Any? = getValue(path)
    fun resolveVariable(path: String): Any? = getValue(path)
    fun getData(path: String, data: Any? = null): Any? = getValue(path, data)
    fun setData(path: String, value: Any?) = setValue(path, value)
    fun getDataFromMap(value: String): Any? = resolveValue(value)
    fun findComponentOrData(value: String): Any? = resolveValue(value)
    fun resolveTemplateValue(value: String): Any? = resolveValue(value)
    fun resolveListValue(value: String): Any? = resolveValue(value)
    fun evaluateExpression(value: String): Any? = resolveValue(value)

    /** The page's bridge, able to find the component an action writes to. */
    fun getDataStore(): DataStore = DataStore(parentBridge)

    /**
     * Forwards every ComponentBridge call to the page's bridge. getDataStore builds a new one on
     * each call.
     */
    class DataStore(bridge: ComponentBridge) : ComponentBridge by bridge {
        fun resolveComponentTo(componentTo: String): BaseComponent? = findComponent(componentTo)
    }

    /**
     * The actionTag property already gets a JVM getter named getActionTag, so this function needs
     * a different JVM name to avoid a clash.
     */
    @JvmName("readActionTag") fun getActionTag(): String = actionTag

    fun getTaskId(): String = selectedTaskId

    /** The component the last capture writes to; saved photos are named after it. */
    fun getReference(): String = AppGlobals.captureTargetComponent ?: action.componentTo

    /** A row id: the resolved asId value, or a timestamp when it is empty. */
    fun generateId(value: Any?, target: PojoAction): Any =
        value?.toString()?.takeIf { it.isNotEmpty() && it != "null" } ?: DateUtils.timestamp()

    /** Lays the page out again; its components and what they hold stay. */
    fun reloadLayout() {
        // Does nothing when the bridge has no root view.
        parentBridge.getRootView()?.requestLayout()
    }

    /**
     * Pushes the component's own value back to it as text, so it redraws; null becomes "".
     */
    fun refreshComponent(component: BaseComponent) = component.onValueChange(component.getValue2()?.toString() ?: "", "refreshComponent")

    /** Shows the value stored at path again; a list reads its rows from the path itself. */
    fun refreshComponent(component: BaseComponent, path: String, caller: String) =
        component.onValueChange(if (component is ListComponent) path else getValue(path)?.toString() ?: "", caller)

    /** A saved image as the task stores it: its names and its URL under the upload directory. */
    fun buildImageRecord(image: PojoImage, directory: String): Map<String, Any?> = mapOf(
        "signatureName" to image.signatureName, "localFilename" to image.localFilename,
        "pathOnDb" to AwsS3Util.getFileUrl(directory, image.localFilename))

    /** Told when a target's callbacks have run. */
    interface ActionCallback {
        fun onFinished()
    }

    /** Runs the target's callbacks, then tells callback when finishAfter is set. */
    fun runTargetAction(target: PojoAction, data: Any?, finishAfter: Boolean, callback: ActionCallback?) {
        // Callbacks run one after another on this thread. onFinished follows even if one of them
        // called stop().
        executeActions(target.callBack, data)
        if (finishAfter) callback?.onFinished()
    }

    /**
     * Same as runTargetAction with no data.
     */
    fun runActionsThen(target: PojoAction, finishAfter: Boolean, callback: ActionCallback?) = runTargetAction(target, null, finishAfter, callback)

    fun setTaskValue(path: String, value: Any?, saveToDb: Boolean) = setValue(path, value, saveToDb)

    /** Stops the remaining actions, e.g. when the task was changed elsewhere. */
    fun stop() {
        stopped = true
    }

    /**
     * Used when the logged-in flag is set. The stored item counts as active when it has no stored
     * status or its status is "available".
     */
    private fun checkActiveItem() {
        val activity = localContext as MainActivity
        var isActiveItem = true
        if (ControllerDb.readGlobalItem("itemStatus") != null) {
            isActiveItem = ControllerDb.readGlobalItem("itemStatus").toString() == "available"
        }
        if (dialog == null || !dialog!!.isShowing) {
            // Two buttons: opened items opens the opened-items screen and marks locks, today items
            // re-sorts the dataset and stores the first ready item. Exceptions in either are
            // dropped.
            dialog = DialogHelper.showAlertDialog(localContext.getString(R.string.info),
                localContext.getString(R.string.message_cannot_retrieve_tasks_before_complete_active_task),
                localContext.getString(R.string.opened_items), {
                    try {
                        if (isActiveItem) {
                            val i = Intent(localContext, OpenedItemsActivityV3::class.java)
                            localContext.startActivity(i)
                            // Only the first itemLimit items that pass isItemCustomSortingReady
                            // are locked. For example, with limit 2 and items [ready, not, ready,
                            // ready], the locks are true, false, true, false.
                            var limit = AppGlobals.itemLimit
                            for (item in AppGlobals.mDataset) {
                                if (limit > 0) {
                                    if (ItemRepository.isItemCustomSortingReady(item)) {
                                        // Lowers the remaining count by one.
                                        limit = --limit
                                        item["lockItem"] = true
                                    } else{
                                        item["lockItem"] = false
                                    }
                                } else{
                                    item["lockItem"] = false
                                }
                            }
                        }
                    } catch (ignored: Exception) {

                    }
                }, localContext.getString(R.string.today_items), {
                    try {
                        // Sorts by itemEndTime text, latest first. This is string order, and a
                        // missing end time compares as "null".
                        val sortedMap = AppGlobals.mDataset.sortedWith { a: Map<String?, Any?>, b: Map<String?, Any?> ->
                            val valueA = a["itemEndTime"].toString()
                            val valueB = b["itemEndTime"].toString()
                            valueB.compareTo(valueA)
                        }.toMutableList()
                        AppGlobals.mDataset = sortedMap
                        activity.notifyDataSetChanged()

                        if (isActiveItem) {
                            // Only the first ready item after the sort is used. The Gson round
                            // trip makes a separate copy, so setting lockItem false does not touch
                            // the dataset row. The copy is saved as JSON under itemLockedData.
                            val temp = sortedMap.filter { ItemRepository.isItemCustomSortingReady(it) }
                            val size = temp.size

                            if (size > 0) {
                                val gson = Gson()
                                val updatedItem = gson.fromJson<Map<String, Any?>>(
                                    gson.toJson(temp[0]), object : TypeToken<Map<String?, Any?>?>() {}.type
                                ).toMutableMap()

                                updatedItem["lockItem"] = false

                                val itemLockedData = gson.fromJson<Map<String, Any?>>(
                                    gson.toJson(updatedItem), object : TypeToken<Map<String?, Any?>?>() {}.type
                                )

                                ControllerDb.writeGlobalItem("itemLockedData", gson.toJson(itemLockedData))
                            }
                        }
                    } catch (ignored: Exception) {
                        print(ignored)
                    }
                })
        } else {
            retrieveItem(localContext, map, this@ActionHandler, action)
        }
    }

    private fun handlePrint(action: PojoAction?) {
        // Needs the context to be MainActivity; the device list screen gets the action to print.
        val activity = localContext as MainActivity?
        activity!!.startDeviceListActivity(action)
    }

    /**
     * Prints the target's layout (layoutUsed) on the printer just connected, then tells callback.
     * Without directPrint the printer is picked from the device list first.
     */
    fun handlePrint(target: PojoAction, directPrint: Boolean, callback: ActionCallback?) {
        // Without directPrint the printer is picked from the device list, and callback is not told
        // here.
        if (!directPrint) return handlePrint(target)
        // When no layout matches layoutUsed nothing prints, but callback is still told.
        parentBridge.getPrintLayout(target.layoutUsed)?.let { PrintHandler(this, parentBridge).printLayout(target, it) }
        callback?.onFinished()
    }

    fun handlePrint(address: String, activity: AppCompatActivity, job: CompletableJob, target: PojoAction, callBackHandlePrint: PrintCallback, loading: ProgressDialog?) {
        // Connects inside a scope built on the caller's job. PrintConnectionCallback cancels that
        // job after either outcome.
        CoroutineScope(job).launch {
            PrinterUtils.connectDevice(address, PrintConnectionCallback(activity, job, this@ActionHandler, target, callBackHandlePrint, loading))
        }
    }

    /**
     * Orders items by itemEndTime text, latest first.
     */
    private class ItemEndTimeComparator : java.util.Comparator<MutableMap<*, *>> {
        override fun compare(a: MutableMap<*, *>, b: MutableMap<*, *>): Int {
            val valueA = a["itemEndTime"].toString()
            val valueB = b["itemEndTime"].toString()
            return valueB.compareTo(valueA)
        }
    }

    /**
     * Items with equal end times are ordered by created_at, or createdAt when that key is absent,
     * in ascending text order, with "" when neither key is present.
     */
    private class CreatedAtComparator(private val comparator: ItemEndTimeComparator) : java.util.Comparator<MutableMap<*, *>> {
        override fun compare(a: MutableMap<*, *>, b: MutableMap<*, *>): Int {
            var comparison: Int = comparator.compare(a, b)
            if (comparison == 0) {
                val createdAtA = a.get("created_at") ?: a["createdAt"] ?: ""
                val createdAtB = b.get("created_at") ?: b["createdAt"] ?: ""
                comparison = createdAtA.toString().compareTo(createdAtB.toString())
            }
            return comparison
        }
    }

    /**
     * Handles the reply to posting a new day item from ItemListCallback.
     */
    private class SaveItemCallback(private val action: PojoAction, private val activity: MainActivity, private val c: ActionHandler) : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}
        override fun onSuccess2(clazzSimpleName: String, responseBody: String?) {
            if (action.isLoadingShown) activity.dismissProgress()
            val responseObj = ObjectMapper().readValue(responseBody, MutableMap::class.java) as MutableMap<String, Any>
            // Kotlin's toBoolean is true only for "true" in any case, so a missing status (text
            // "null") counts as failure.
            val newItemStatus = responseObj["status"].toString().toBoolean()
            val newItemMap = responseObj["data"] as MutableMap<String, Any>? ?: mutableMapOf()
            val errorMessage = if (responseObj.containsKey("message")) responseObj["message"].toString() else "Failed to save item"
            // Success needs both a true status and an itemRefId in the data. The stored global
            // item is then replaced field by field, its id saved to preferences and the globals
            // restored before callBack runs.
            if (newItemStatus && newItemMap.containsKey("itemRefId")) {
                ControllerDb.clearGlobalItems()
                for ((key, value) in newItemMap) {
                    ControllerDb.writeGlobalItem(key, value)
                }
                PrefsStore.putString("SHARED_ITEM_DOCUMENT_ID", newItemMap["itemRefId"].toString())
                ControllerDb.restoreGlobalItems()
                c.runCallbackActions(action.callBack)
            } else {
                AppTools.showToast(c.localContext, errorMessage, Toast.LENGTH_LONG)
                c.runCallbackActions(action.elseCallBack)
            }
        }

        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            AppTools.showToast(c.localContext, errorMessage!!, Toast.LENGTH_LONG)
            if (action.isLoadingShown) activity.dismissProgress()
            c.runCallbackActions(action.elseCallBack)
        }
    }

    private class MapTypeToken : com.google.gson.reflect.TypeToken<Map<String?, Any?>?>()
    /**
     * Handles the reply for the stored active item. The item is restored only when the server
     * reports success, status "available" and the current user as owner. Every other reply opens
     * the action's page through openActivity.
     */
    private class ItemStatusCallback(private val action: PojoAction, private val activity: MainActivity, private val c: ActionHandler) : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}
        override fun onSuccess2(clazzSimpleName: String, responseBody: String?) {
            val responseObj = ObjectMapper().readValue(responseBody, MutableMap::class.java) as MutableMap<String, Any>
            val itemStatus = responseObj["status"].toString().toBoolean()
            val itemMap = responseObj["data"] as MutableMap<String, Any>? ?: mutableMapOf()
            if (itemStatus) {
                val itemStatusValue = itemMap["itemStatus"].toString()
                val itemBelongsTo = itemMap["itemBelongsTo"].toString()
                // The name saved in preferences wins, with SessionManager.username used as the
                // fallback.
                val username = PrefsStore.getString2("SHARED_USER_NAME", SessionManager.username)
                if (itemStatusValue == "available" && itemBelongsTo == username) {
                    if (action.isLoadingShown) activity.dismissProgress()

                    // A local-only item is merged into the locked items, and the completed data is
                    // cleared; any other item merges into the global items.
                    if(AppTools.isLocalOnlyItem(itemMap)) {
                        ControllerDb.mergeLockedItems(itemMap)
                        (AppGlobals.getCompletedData() as MutableMap).clear()
                    } else{
                        ControllerDb.mergeGlobalItems(itemMap)
                    }
                    ControllerDb.restoreGlobalItems()
                    c.runCallbackActions(action.callBack)
                } else {
                    if (action.isLoadingShown) activity.dismissProgress()
                    c.openActivity(activity, action)
                }
            } else {
                if (action.isLoadingShown) activity.dismissProgress()
                c.openActivity(activity, action)
            }
        }

        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            AppTools.showToast(c.localContext, errorMessage!!, Toast.LENGTH_LONG)
            if (action.isLoadingShown) activity.dismissProgress()
            c.runCallbackActions(action.elseCallBack)
        }
    }
    private class ItemListCallback(private val action: PojoAction, private val activity: MainActivity, private val c: ActionHandler) : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}
        override fun onSuccess2(clazzSimpleName: String, responseBody: String?) {
            // Read before the list is processed, to check whether the stored item is still
            // offered.
            val itemRefId = ControllerDb.readGlobalItem("itemRefId")
            val responseObj = ObjectMapper().readValue(responseBody, MutableMap::class.java) as MutableMap<String?, Any?>
            val items = responseObj["data"] as MutableList<MutableMap<String, Any>>? ?: mutableListOf()

            val comparator = ItemEndTimeComparator()
            // Latest end time first, with ties broken by creation time.
            val itemList = items.sortedWith(CreatedAtComparator(comparator))

            // Keeps items that are available and whose end time has not passed.
            val finalFilteredItemList = itemList.filter {
                (it["itemStatus"] == "available" && !ItemRepository.isItemExpiredCheck(it["itemEndTime"] as String?))
            }.toMutableList()

            // Keep the stored active item only if it is still among the available items
            val hasCollectedItem = finalFilteredItemList.any { it["itemRefId"].toString() == itemRefId }

            if (!hasCollectedItem) {
                ControllerDb.clearGlobalItems()
            }

            // Each kept item is handed to SyncTools.uploadItem under its own itemRefId.
            for (item in finalFilteredItemList) {
                SyncTools.uploadItem(item, item["itemRefId"].toString())
            }

            // Read again after the clear above. When no id remains, a new item covering the start
            // to the end of today is posted for the saved user name, and SaveItemCallback carries
            // on the flow.
            val dateTime = ControllerDb.readGlobalItem("itemRefId")
            if (dateTime == null) {
                val itemMap = JSONObject()
                itemMap.put("itemBelongsTo", PrefsStore.getString2("SHARED_USER_NAME", ""))
                itemMap.put("itemStartTime", DateUtils.startOfDayString())
                itemMap.put("itemEndTime", DateUtils.endOfDayString())
                SyncTools.postNewItem(itemMap, SaveItemCallback(action, activity, c), "v2")
            } else {
                if (action.isLoadingShown) activity.dismissProgress()
                c.runCallbackActions(action.callBack)
            }
        }

        override fun onError(errorMessage: String?, clazzSimpleName: String) {
            AppTools.showToast(c.localContext, errorMessage!!, Toast.LENGTH_LONG)
            if (action.isLoadingShown) activity.dismissProgress()
            c.runCallbackActions(action.elseCallBack)
        }
    }
    /**
     * Compares the last tracked current position with the location given to the constructor, not
     * the one onSucceed receives. The result goes into the shared BooleanRef.
     */
    private class LocationDistanceCallback(private val location: Location, private val found: Ref.BooleanRef, private val c: ActionHandler) : app.sync.LocationCallback {
        override fun onFailed(message: String) {
            found.element = false
        }

        override fun onSucceed(location: Location, backgroundResult: Boolean) {
            val currentLat = LocationTracker.getLastDoubleValue("currentLat")
            val currentLon = LocationTracker.getLastDoubleValue("currentLon")
            if (currentLat == null || currentLon == null) {
                found.element = false
            } else {
                val currentLocation = Location("currentLocation")
                currentLocation.latitude = currentLat
                currentLocation.longitude = currentLon
                // distanceTo returns metres. For example, with count 50 a distance of 42.3 is
                // found and 63.0 is not.
                val distance = currentLocation.distanceTo(this.location)
                found.element = distance <= c.count
            }
        }
    }
    private class LinkedHashMapTypeToken : com.google.gson.reflect.TypeToken<LinkedHashMap<String?, Any?>?>()
    private class LinkedTreeMapTypeToken : com.google.gson.reflect.TypeToken<LinkedTreeMap<String?, Any?>?>()
    private class HashMapTypeToken : com.google.gson.reflect.TypeToken<HashMap<String?, Any?>?>()
    private class ArrayListTypeToken : com.google.gson.reflect.TypeToken<ArrayList<Any?>?>()
    /**
     * The positive button opens the device list for the action. Any other button records a
     * skip-printer-search error type with an empty message in global data, then runs the action's
     * callBack.
     */
    private class PrintConfirmListener(private val printConfirmed: Ref.BooleanRef, private val c: ActionHandler, private val action: PojoAction) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                printConfirmed.element = true
                PrinterUtils.startDeviceListActivity(c.localContext as AppCompatActivity, action)
            } else {
                printConfirmed.element = false
                PaketDriverV2App.globalData.put(AppGlobals.getZebraErrorTypeKey(), AppGlobals.getZebraSkipPrinterSearch())
                PaketDriverV2App.globalData.put(AppGlobals.getZebraErrorMessageKey(), "")
                c.runCallbackActions(action.callBack)
            }
        }
    }

    private class PrintConnectionCallback(private val activity: AppCompatActivity, private val job: CompletableJob, private val c: ActionHandler, private val target: PojoAction, private val callBackHandlePrint: PrintCallback, private val loading: ProgressDialog?) : PrinterConnectionCallback {
        /**
         * runOnUiThread hands the block to the main thread, so cancelling the job right after does
         * not stop the queued work.
         */
        override fun onConnectionSucceeded() {
            activity.runOnUiThread { onPrinterConnected(c, target, callBackHandlePrint, loading) }
            job.cancel()
        }

        override fun onConnectionFailed() {
            activity.runOnUiThread {
                // no device connected and not to print
                checkConnectionAndPrint(loading, c, activity, target)
            }
            job.cancel()
        }

        companion object {
            /**
             * The loading dialog is closed first. Printers that are not Zebra get an info dialog;
             * a Zebra printer instead offers a new device search. A dismiss on a detached window
             * only logs, and a dialog on a closed window is ignored.
             */
            private fun checkConnectionAndPrint(loading: ProgressDialog?, c: ActionHandler, activity: AppCompatActivity, target: PojoAction) {
                DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "no device connected and not to print")
                try {
                    loading?.dismiss()
                    if (!PrinterUtils.isZebraPrinter()) DialogHelper.showInfoDialog("Info", c.localContext.getString(R.string.cannot_connect_to_device), activity)
                } catch (ignored: IllegalArgumentException) {
                    DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "Exception: IllegalArgumentException")
                }
                if (PrinterUtils.isZebraPrinter()) {
                    try {
                        c.askFindPrinter(target)
                    } catch (ignored: WindowManager.BadTokenException) {
                    }
                }
            }

            private fun onPrinterConnected(c: ActionHandler, target: PojoAction, callBackHandlePrint: PrintCallback, loading: ProgressDialog?) {
                // editAction copies componentFrom into componentTo before onPrinterReady, so what
                // is printed sees the copied value.
                c.editAction(target)
                callBackHandlePrint.onPrinterReady()
                DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "device connected and ready to print")
                if (loading != null) {
                    try {
                        loading.dismiss()
                    } catch (ignored: IllegalArgumentException) {
                        DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "Exception: IllegalArgumentException")
                    }
                }
            }
        }
    }
}
