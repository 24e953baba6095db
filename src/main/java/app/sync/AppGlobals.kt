/*
 * Holds process-wide state and string keys in one singleton object that any part of the app can
 * read or change. Private values are read through getters, and most of them can be set through
 * setters. The map getters return the live maps, so callers work on the shared instances and not
 * on copies. Some properties are second names for other fields: taskDataById is downloadQueue with
 * nullable values, and currentTaskData and selectedTaskIds read and write sessionData and
 * fileNames. Replacing one of these backing fields through a setter changes what every alias
 * returns from then on.
 */
package app.sync

import android.net.Uri
import app.paket.mile.pojo.PojoAction

object AppGlobals {
    /**
     * Both action arrays start as null and change only through setPrimaryActionsValue and
     * setSecondaryActionsValue, so readers must handle null.
     */
    private var primaryActions: Array<PojoAction>? = null
    private var secondaryActions: Array<PojoAction>? = null
    /**
     * Starts as an empty string rather than null, but setCurrentUrl accepts null, so getCurrentUrl
     * can return either.
     */
    private var currentUrl: String? = ""
    private var fileUri: Uri? = null

    /**
     * Maps a string id to that entry's own mutable map. getDownloadQueue and taskDataById return
     * this same object, so a change made through one is seen through the others.
     */
    internal val downloadQueue: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()
    /**
     * getPendingData, getCompletedData and getResultMap return these instances typed as read-only
     * Map. The static type hides the setters, but the object is still this live map.
     */
    private val pendingData: MutableMap<String, Any> = mutableMapOf()
    private val completedData: MutableMap<String, Any> = mutableMapOf()
    /**
     * This is a var, so setSessionData or the currentTaskData setter swaps in a whole new map. A
     * reference taken earlier keeps pointing to the old map and no longer sees later changes.
     */
    internal var sessionData: MutableMap<String, Any?> = mutableMapOf()
    private val resultMap: MutableMap<String, Any> = mutableMapOf()
    /**
     * Replaced the same way by setFileNames or the selectedTaskIds setter. getFileNames returns
     * the current list typed as List.
     */
    internal var fileNames: MutableList<String> = mutableListOf()
    /** The items shown on the item list, and how many of them may be locked (opened) at once. */
    var mDataset: MutableList<MutableMap<String?, Any?>> = mutableListOf()
    /**
     * Stays 0 until it is assigned.
     */
    var itemLimit: Int = 0

    /**
     * Starts true and changes only through setRunning; isRunning reports the value last set.
     */
    private var running: Boolean = true

    /**
     * Key and status strings used in the download-queue maps. Some are const and public, some are
     * private, and each one also has a getter that returns the same string.
     */
    private val downloadQueueStatusKey = "downloadQueueStatus"
    const val forceDownloadStatusKey = "forceDownloadStatus"
    const val downloadingStatus = "downloading"
    const val forceDownloadKey = "forceDownload"
    const val urlKey = "url"
    private val fileKey = "file"
    private val dataKey = "data"
    private val downloadFailedStatus = "download_failed"
    const val downloadedStatus = "downloaded"
    const val statusKey = "status"
    const val fileNameKey = "fileName"
    const val messageKey = "message"
    private val invalidPdfError = "invalid_pdf"
    private val accessKeyKey = "accessKey"
    private val secretKeyKey = "secretKey"
    /**
     * Zebra printer error codes. They are read alongside zebraErrorTypeKey and
     * zebraErrorMessageKey, which name the fields that carry a code and its message.
     */
    const val zebraNotConnected = "ZEBRA_NOT_CONNECTED"
    const val zebraPrinterNotReady = "ZEBRA_PRINTER_NOT_READY"
    const val zebraPrintCanceled = "ZEBRA_PRINT_CANCELED"
    const val exceptionType = "EXCEPTION"
    const val zebraConnectionException = "ZEBRA_CONNECTION_EXCEPTION"
    const val zebraUnknownLanguageException = "ZEBRA_UNKNOWN_LANGUAGE_EXCEPTION"
    const val zebraCommandListNotFound = "ZEBRA_COMMAND_LIST_NOT_FOUND"
    /**
     * This one is private, so it can be read only through getZebraSkipPrinterSearch.
     */
    private val zebraSkipPrinterSearch = "ZEBRA_SKIP_PRINTER_SEARCH"
    const val zebraErrorTypeKey = "zebraErrorType"
    const val zebraErrorMessageKey = "zebraErrorMessage"

    fun isRunning(): Boolean {
        return running
    }

    fun getZebraSkipPrinterSearch(): String {
        return zebraSkipPrinterSearch
    }

    fun getZebraErrorTypeKey(): String {
        return zebraErrorTypeKey
    }

    fun getZebraErrorMessageKey(): String {
        return zebraErrorMessageKey
    }

    fun setPrimaryActionsValue(value: Array<PojoAction>?) {
        primaryActions = value
    }

    fun setSecondaryActionsValue(value: Array<PojoAction>?) {
        secondaryActions = value
    }

    fun setCurrentUrl(newUrl: String?) {
        currentUrl = newUrl
    }

    fun ignoreUrl(url: String) {
        // no-op
    }

    fun setRunning(isRunning: Boolean) {
        running = isRunning
    }

    /**
     * Stores the caller's map itself and does not copy it, so the caller's later edits show up
     * here.
     */
    fun setSessionData(data: MutableMap<String, Any?>) {
        sessionData = data
    }

    /**
     * Keeps the caller's list instance, which selectedTaskIds then returns.
     */
    fun setFileNames(fileNamesList: MutableList<String>) {
        fileNames = fileNamesList
    }

    fun setFileUri(uri: Uri?) {
        fileUri = uri
    }

    fun getResultMap(): Map<String, Any> {
        return resultMap
    }

    fun getSecondaryActions(): Array<PojoAction>? {
        return secondaryActions
    }

    fun getPrimaryActions(): Array<PojoAction>? {
        return primaryActions
    }

    fun getCurrentUrl(): String? {
        return currentUrl
    }

    fun getDataKey(): String {
        return dataKey
    }

    fun getDownloadedStatus(): String {
        return downloadedStatus
    }

    fun getDownloadingStatus(): String {
        return downloadingStatus
    }

    fun getDownloadFailedStatus(): String {
        return downloadFailedStatus
    }

    fun getMessageKey(): String {
        return messageKey
    }

    fun getDownloadQueueStatusKey(): String {
        return downloadQueueStatusKey
    }

    fun getStatusKey(): String {
        return statusKey
    }

    fun getFileKey(): String {
        return fileKey
    }

    fun getFileNameKey(): String {
        return fileNameKey
    }

    fun getForceDownloadKey(): String {
        return forceDownloadKey
    }

    fun getForceDownloadStatusKey(): String {
        return forceDownloadStatusKey
    }

    fun getExceptionType(): String {
        return exceptionType
    }

    fun getZebraNotConnected(): String {
        return zebraNotConnected
    }

    fun getZebraPrinterNotReady(): String {
        return zebraPrinterNotReady
    }

    fun getZebraConnectionException(): String {
        return zebraConnectionException
    }

    fun getZebraCommandListNotFound(): String {
        return zebraCommandListNotFound
    }

    fun getZebraUnknownLanguageException(): String {
        return zebraUnknownLanguageException
    }

    fun getZebraPrintCanceled(): String {
        return zebraPrintCanceled
    }

    fun getPendingData(): Map<String, Any> {
        return pendingData
    }

    fun getCompletedData(): Map<String, Any> {
        return completedData
    }

    /**
     * Returns whichever map was set last, typed as mutable, so writes go straight into the shared
     * session state.
     */
    fun getSessionData(): MutableMap<String, Any?> {
        return sessionData
    }

    fun getDownloadQueue(): MutableMap<String, MutableMap<String, Any>> {
        return downloadQueue
    }

    fun getInvalidPdfError(): String {
        return invalidPdfError
    }

    fun getFileNames(): List<String> {
        return fileNames
    }

    fun getFileUri(): Uri? {
        return fileUri
    }

    fun getAccessKeyKey(): String {
        return accessKeyKey
    }

    fun getSecretKeyKey(): String {
        return secretKeyKey
    }

    fun getUrlKey(): String {
        return urlKey
    }

    /** In-memory copy of the GLOBAL_ITEM_DATA book, rebuilt by ControllerDb.restoreGlobalItems. */
    private val globalItemMap: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Starts empty. itemOrganization() hands out this same map for callers to fill and read.
     */
    private val itemOrganizationMap: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Returns the live map, so whatever a caller puts in is seen by every other caller.
     */
    fun globalItems(): MutableMap<String, Any?> = globalItemMap

    fun itemOrganization(): MutableMap<String, Any?> = itemOrganizationMap
    /** The page's "$temp" and "$api" values (ActionHandler's store); "$api" holds results such as payments. */
    val tempData: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Read and written directly, with no getter; tempData works the same way.
     */
    val apiData: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Task maps by id as the open page holds them, and the one first loaded. They are downloadQueue's
     * maps: the task a list puts there when it opens it is the page's, one map for the page, its
     * sub-pages and AppTools.getSelectedTask.
     */
    @Suppress("UNCHECKED_CAST")
    val taskDataById: MutableMap<String, MutableMap<String, Any?>> get() = downloadQueue as MutableMap<String, MutableMap<String, Any?>>
    /** The session data and the task ids of a multi-task session, as the task list sets them (sessionData, fileNames). */
    var currentTaskData: MutableMap<String, Any?>
        get() = sessionData
        set(value) { sessionData = value }
    /**
     * Assigning this replaces fileNames, and reading it returns fileNames.
     */
    var selectedTaskIds: MutableList<String>
        get() = fileNames
        set(value) { fileNames = value }
    /** What the last camera, signature or picker action handed to its result. */
    var captureCallbacks: Array<PojoAction>? = null
    /**
     * A plain holder: it is null until an action sets it and keeps its value until something
     * overwrites it.
     */
    var captureTargetComponent: String? = null
    var PHOTO_URI_FROM_CAPTURE: Uri? = null
    /**
     * Null until assigned; holds the actions that are tied to the volume keys.
     */
    var volumeKeyActions: Array<PojoAction>? = null

    /** Action names (PojoAction.action, or its type) that ActionHandler dispatches. */
    const val openActivity = "OPEN_ACTIVITY"
    const val editAction = "EDIT"
    const val printAction = "PRINT"
    const val retrieveItemAction = "RETRIEVE_ITEM"
    const val closeActiveItemAction = "CLOSE_ACTIVE_ITEM"
    /**
     * Unlike the other action names this value is camelCase, so any comparison must match it
     * exactly.
     */
    const val scanAction = "scanBarcode"
    const val capturePhotoAction = "CAPTURE_PHOTO"
    const val ocrAction = "CAPTURE_OCR"
    const val galleryAction = "PICK_GALLERY"
    const val viewImageAction = "VIEW_IMAGE"
    const val signatureAction = "SIGNATURE"
    const val paymentAction = "PAYMENT"
    /** Cash on delivery through the payment SDK (ComponentBridge.executeAction). */
    const val executeAction = "EXECUTE_ACTION"
    const val setPropertyAction = "SET_PROPERTY"
    const val barcodeReaderAction = "BARCODE_READER"
    const val passwordAction = "PASSWORD_CONFIRMATION"
    const val multipleStatusScanAction = "SCAN_MULTIPLE_STATUS"
    const val smsAction = "SEND_SMS"
    const val whatsappAction = "SEND_WHATSAPP"
    const val navigateAction = "NAVIGATE"
    const val showLoadingAction = "SHOW_LOADING"
    const val changeValueAction = "CHANGE_VALUE"
    /**
     * This has its own value, separate from CHANGE_VALUE, so a dispatcher that checks only
     * changeValueAction will not match it.
     */
    const val changeValueNoCallbackAction = "CHANGE_VALUE_NO_CALLBACK"
    const val validateApiAction = "VALIDATE_API"
    const val updateDataAction = "UPDATE_DATA"
    const val updateLocalAction = "UPDATE_LOCAL"
    const val checkConditionAction = "CHECK_CONDITION"
    /** Preferences flag set after a fresh login (TaskListActivity). */
    const val isLogin = "SHARED_LOAD_AFTER_LOGIN"
}
