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
import app.api.RequestCallback
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.OpenedItemsActivityV3
import app.paket.mile.bluetoothprinter.PrinterUtils
import app.paket.mile.pojo.PojoAction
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
 * Runs a single PojoAction. Several paths cast localContext to MainActivity or AppCompatActivity.
 */
class ActionHandler(private val map: Map<String?, Any?>, private val action: PojoAction, val localContext: Context) : ActionHelper() {
    private var dialog: Dialog? = null

    // Invoked once the printer connection succeeded and the print action has been handled
    interface PrintCallback {
        fun onPrinterReady()
    }

    fun executeAction() {
        when (action.action) {
            AppGlobals.openActivity -> openActivity(localContext, action)
            AppGlobals.editAction -> editAction(action)
            AppGlobals.printAction -> handlePrint(action)
            // When the stored login flag is set, the user is first warned about an active item.
            // Otherwise items are retrieved directly.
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

    private fun checkActiveItem() {
        val activity = localContext as MainActivity
        // With no stored itemStatus the item counts as active; once a status is stored, only
        // "available" keeps it active.
        var isActiveItem = true
        if (ControllerDb.readGlobalItem("itemStatus") != null) {
            isActiveItem = ControllerDb.readGlobalItem("itemStatus").toString() == "available"
        }
        // A second call while this dialog is still showing skips it and goes straight to
        // retrieveItem, so the dialog is never stacked.
        if (dialog == null || !dialog!!.isShowing) {
            dialog = DialogHelper.showAlertDialog(localContext.getString(R.string.info),
                localContext.getString(R.string.message_cannot_retrieve_tasks_before_complete_active_task),
                localContext.getString(R.string.opened_items), {
                    try {
                        if (isActiveItem) {
                            val i = Intent(localContext, OpenedItemsActivityV3::class.java)
                            localContext.startActivity(i)
                            // Locks at most itemLimit ready items, in dataset order, and unlocks
                            // the rest. With itemLimit 2 and three ready items, the first two get
                            // lockItem true and the third false. A limit of zero or less unlocks
                            // everything.
                            var limit = AppGlobals.itemLimit
                            for (item in AppGlobals.mDataset) {
                                if (limit > 0) {
                                    if (ItemRepository.isItemCustomSortingReady(item)) {
                                        // The prefix decrement already lowers limit, and the
                                        // assignment stores that same value, so each locked item
                                        // uses up exactly one slot.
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
                        // Sorts newest end time first by comparing plain strings. That matches
                        // time order only when every value has the same format and width. A
                        // missing itemEndTime becomes the text "null".
                        val sortedMap = AppGlobals.mDataset.sortedWith { a: Map<String?, Any?>, b: Map<String?, Any?> ->
                            val valueA = a["itemEndTime"].toString()
                            val valueB = b["itemEndTime"].toString()
                            valueB.compareTo(valueA)
                        }.toMutableList()
                        AppGlobals.mDataset = sortedMap
                        activity.notifyDataSetChanged()

                        if (isActiveItem) {
                            val temp = sortedMap.filter { ItemRepository.isItemCustomSortingReady(it) }
                            val size = temp.size

                            if (size > 0) {
                                // The Gson round trip builds a separate map, so setting lockItem
                                // false below does not touch the entry in AppGlobals.mDataset.
                                // Gson reads JSON numbers back as Double.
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

    /**
     * Throws ClassCastException unless localContext is a MainActivity.
     */
    private fun handlePrint(action: PojoAction?) {
        val activity = localContext as MainActivity?
        activity!!.startDeviceListActivity(action)
    }

    fun handlePrint(address: String, activity: AppCompatActivity, job: CompletableJob, target: PojoAction, callBackHandlePrint: PrintCallback, loading: ProgressDialog?) {
        // The coroutine is tied to the caller's job. PrintConnectionCallback cancels that job once
        // a result arrives.
        CoroutineScope(job).launch {
            PrinterUtils.connectDevice(address, PrintConnectionCallback(activity, job, this@ActionHandler, target, callBackHandlePrint, loading))
        }
    }

    /**
     * Orders items by itemEndTime text in descending order, so later end times come first.
     */
    private class ItemEndTimeComparator : java.util.Comparator<MutableMap<*, *>> {
        override fun compare(a: MutableMap<*, *>, b: MutableMap<*, *>): Int {
            val valueA = a["itemEndTime"].toString()
            val valueB = b["itemEndTime"].toString()
            return valueB.compareTo(valueA)
        }
    }

    /**
     * Ties on itemEndTime are broken by creation time in ascending order. It uses created_at, then
     * createdAt, then an empty string when both are missing.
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

    private class SaveItemCallback(private val action: PojoAction, private val activity: MainActivity, private val c: ActionHandler) : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}
        override fun onSuccess2(clazzSimpleName: String, responseBody: String?) {
            if (action.isLoadingShown) activity.dismissProgress()
            val responseObj = ObjectMapper().readValue(responseBody, MutableMap::class.java) as MutableMap<String, Any>
            // Kotlin's toBoolean is true only for "true", ignoring case. A missing status gives
            // "null" and therefore false.
            val newItemStatus = responseObj["status"].toString().toBoolean()
            val newItemMap = responseObj["data"] as MutableMap<String, Any>
            val errorMessage = if (responseObj.containsKey("message")) responseObj["message"].toString() else "Failed to save item"
            // A success is accepted only when the data carries itemRefId. The stored global items
            // are then fully replaced by the returned fields.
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
    private class ItemStatusCallback(private val action: PojoAction, private val activity: MainActivity, private val c: ActionHandler) : RequestCallback {
        override fun onStart() {}
        override fun onFinish() {}
        override fun onSuccess2(clazzSimpleName: String, responseBody: String?) {
            val responseObj = ObjectMapper().readValue(responseBody, MutableMap::class.java) as MutableMap<String, Any>
            val itemStatus = responseObj["status"].toString().toBoolean()
            val itemMap = responseObj["data"] as MutableMap<String, Any>
            if (itemStatus) {
                val itemStatusValue = itemMap["itemStatus"].toString()
                val itemBelongsTo = itemMap["itemBelongsTo"].toString()
                // The name saved in preferences wins, with SessionManager.username used as the
                // fallback.
                val username = PrefsStore.getString2("SHARED_USER_NAME", SessionManager.username)
                // Restores the item only if it is available and belongs to the current user. Any
                // other status or owner, and a false status, falls back to openActivity.
                if (itemStatusValue == "available" && itemBelongsTo == username) {
                    if (action.isLoadingShown) activity.dismissProgress()

                    // Local-only items are merged into the locked items, and completedData is
                    // emptied. Other items are merged into the global items.
                    if(AppTools.isLocalOnlyItem(itemMap)) {
                        ControllerDb.mergeLockedItems(itemMap)
                        AppGlobals.completedData.clear()
                    } else{
                        ControllerDb.mergeGlobalItems(itemMap)
                    }
                    ControllerDb.restoreGlobalItems()
                    c.runCallbackActions(action.callBack)
                } else {
                    c.openActivity(activity, action)
                }
            } else {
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
            // Reads the stored itemRefId before anything is cleared, so the check below compares
            // against the previous active item.
            val itemRefId = ControllerDb.readGlobalItem("itemRefId")
            val responseObj = ObjectMapper().readValue(responseBody, MutableMap::class.java) as MutableMap<String?, Any?>
            val items = responseObj["data"] as MutableList<MutableMap<String, Any>>

            val comparator = ItemEndTimeComparator()
            val itemList = items.sortedWith(CreatedAtComparator(comparator))

            // Only available items whose end time has not passed are kept, uploaded and matched.
            val finalFilteredItemList = itemList.filter {
                (it["itemStatus"] == "available" && !ItemRepository.isItemExpiredCheck(it["itemEndTime"] as String?))
            }.toMutableList()

            // Keep the stored active item only if it is still among the available items
            val hasCollectedItem = finalFilteredItemList.any { it["itemRefId"].toString() == itemRefId }

            if (!hasCollectedItem) {
                ControllerDb.clearGlobalItems()
            }

            for (item in finalFilteredItemList) {
                SyncTools.uploadItem(item, item["itemRefId"].toString())
            }

            // Read again because the clear above may have removed the id. Null means there is no
            // usable active item, so a new one covering today is posted.
            val dateTime = ControllerDb.readGlobalItem("itemRefId")
            if (dateTime == null) {
                val itemMap = JSONObject()
                itemMap.put("itemBelongsTo", PrefsStore.getString2("SHARED_USER_NAME", ""))
                itemMap.put("itemStartTime", DateUtils.startOfDayString())
                itemMap.put("itemEndTime", DateUtils.endOfDayString())
                // The new item starts at the beginning of today and ends at the end of today. The
                // returned item is saved through SaveItemCallback.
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
     * Sets found to true when the last stored current position is within c.count metres of the
     * constructor's location. The location passed to onSucceed is not used, and a missing stored
     * coordinate counts as not found.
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
     * Any button other than positive skips the printer search. It records the skip marker, blanks
     * the error message and continues with the normal callback.
     */
    private class PrintConfirmListener(private val printConfirmed: Ref.BooleanRef, private val c: ActionHandler, private val action: PojoAction) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                printConfirmed.element = true
                PrinterUtils.startDeviceListActivity(c.localContext as AppCompatActivity, action)
            } else {
                printConfirmed.element = false
                PaketDriverV2App.globalData.put(AppGlobals.zebraErrorTypeKey, AppGlobals.zebraSkipPrinterSearch)
                PaketDriverV2App.globalData.put(AppGlobals.zebraErrorMessageKey, "")
                c.runCallbackActions(action.callBack)
            }
        }
    }

    private class PrintConnectionCallback(private val activity: AppCompatActivity, private val job: CompletableJob, private val c: ActionHandler, private val target: PojoAction, private val callBackHandlePrint: PrintCallback, private val loading: ProgressDialog?) : PrinterConnectionCallback {
        override fun onConnectionSucceeded() {
            // Connection results can arrive off the main thread, so UI work is posted to it.
            // Cancelling the job ends the scope launched in handlePrint.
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
            private fun checkConnectionAndPrint(loading: ProgressDialog?, c: ActionHandler, activity: AppCompatActivity, target: PojoAction) {
                DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "no device connected and not to print")
                try {
                    loading?.dismiss()
                    // The info dialog is shown only for non-Zebra printers. For Zebra printers the
                    // user is instead asked to look for a printer below.
                    if (!PrinterUtils.isZebraPrinter) DialogHelper.showInfoDialog("Info", c.localContext.getString(R.string.cannot_connect_to_device), activity)
                } catch (ignored: IllegalArgumentException) {
                    DebugLog.logDebug(ActionHandler::class.java.simpleName, "handlePrint", "Exception: IllegalArgumentException")
                }
                if (PrinterUtils.isZebraPrinter) {
                    try {
                        // Showing a dialog after the activity window is gone throws
                        // BadTokenException, and that case is ignored.
                        c.askFindPrinter(target)
                    } catch (ignored: WindowManager.BadTokenException) {
                    }
                }
            }

            /**
             * The edit action is applied before onPrinterReady fires, so the callback sees the
             * updated state.
             */
            private fun onPrinterConnected(c: ActionHandler, target: PojoAction, callBackHandlePrint: PrintCallback, loading: ProgressDialog?) {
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
