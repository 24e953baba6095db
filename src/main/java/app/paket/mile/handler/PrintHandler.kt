/*
 * Drives a receipt print run, sending a layout's optional logo, title, body items and footer
 * through PrinterUtils in order. printLayout prints the header, then printList and doPrint walk
 * the body one item at a time. Each doPrint call removes the head item, prints it according to its
 * printAction and hands the rest back to printList, until an empty list fires the ResultListener.
 * Image loading, Zebra commands and PDF downloads leave that loop and resume or end it from their
 * own callbacks. The footer callbacks close the job, sending the ZPL for Zebra printers, and
 * reinitialise the printer; currentAction and downloadPath are state those callbacks read later.
 */
package app.paket.mile.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.component.ComponentBridge
import app.ui.bridge.ValueSubmitter
import app.driver.core.hardware.printer.status.PrinterStatusHolder
import app.action.ResultListener
import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.ImageHelper
import app.sync.PrefsStore
import app.sync.TextFormatter
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.bluetoothprinter.PrinterUtils
import app.paket.mile.bluetoothprinter.sendCustomZebraCommand
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoBodyPrint
import app.paket.mile.pojo.PojoPrintLayout
import app.paket.mile.service.DownloadService
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * actionHandler supplies data lookups ("$" paths), the context and the callback runner, and the
 * nested callback classes reach it through this public property. parentBridge is used only when a
 * "$" value is resolved without a row map.
 */
class PrintHandler(val actionHandler: ActionHandler, private val parentBridge: ComponentBridge) {

    private val objectMapper = ObjectMapper()

    /**
     * Re-reads the stored printer id on every access, so a changed setting applies to the next
     * call; the empty default matches neither this nor the Sunmi id.
     */
    val isZebraPrinter: Boolean
        get() {
            val printerId = PrefsStore.getString2("SHARED_PRINTER_ID", "")
            return printerId == "zebrazd230"
        }

    val isSunmiPrinter: Boolean
        get() {
            val printerId = PrefsStore.getString2("SHARED_PRINTER_ID", "")
            return printerId == "sunmi_v2"
        }

    /**
     * Set by printLayout at the start of a run. The Zebra command callbacks read callBack or
     * elseCallBack from it when they fire, so they use whatever action is current at that moment.
     */
    var currentAction: PojoAction? = null
        private set

    // Serialises body items for the crash report key
    private val serializer = Gson()

    /**
     * Key of the PDF that downloadReceiver is waiting for; PRINT_PDF sets it just before starting
     * the download service.
     */
    var downloadPath = ""
        private set

    /**
     * Registered by PRINT_PDF on the local broadcast manager for
     * AppGlobals.forceDownloadStatusKey. A "downloading" status only shows a toast and keeps it
     * registered. "downloaded" unregisters it, then unlocks and prints the file. Any other status,
     * including a missing one, unregisters it and drops the printer. The body chain is not resumed
     * from here, so a PDF is the last thing printed in its run.
     */
    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Returns without unregistering, using the application context for the toast because
            // the given one may be null.
            if (context == null || intent == null) {
                AppTools.showToast(
                    PaketDriverV2App.instance.applicationContext,
                    PaketDriverV2App.instance.applicationContext.getString(R.string.info_unexpected_download_status),
                    Toast.LENGTH_LONG
                )
                return
            }

            // A missing file-name extra becomes "", which passes the check below only if
            // downloadPath is also empty.
            val fileName = intent.getStringExtra(AppGlobals.fileNameKey) ?: ""
            val status = intent.getStringExtra(AppGlobals.statusKey)

            // Ignore broadcasts for other files
            if (fileName != downloadPath) return

            when (status) {
                AppGlobals.downloadingStatus -> {
                    AppTools.showToast(
                        context,
                        context.getString(R.string.info_downloading),
                        Toast.LENGTH_LONG
                    )
                }
                AppGlobals.downloadedStatus -> {
                    // Unregister receiver safely before processing
                    AppTools.unregisterReceiverSafely(context, this)

                    // unlockPdf has three outcomes: a File is printed over the current connection,
                    // a String means the download was not a PDF, and anything else (including
                    // null) is reported as a bad password.
                    val file = ControllerFile.getDownloadedFile(fileName)
                    val result = PrinterUtils.unlockPdf(file)

                    when (result) {
                        is File -> {
                            PrinterUtils.printPdf(context, PrinterUtils.connection, result)
                        }
                        is String -> {
                            // Clearing the printer reference and closing the connection leaves no
                            // half-open job behind for the next print.
                            PrinterUtils.printer = null
                            PrinterUtils.closeConnection()
                            AppTools.showToast(
                                context,
                                context.getString(R.string.info_not_a_pdf_file)
                            )
                        }
                        else -> {
                            PrinterUtils.printer = null
                            PrinterUtils.closeConnection()
                            AppTools.showToast(
                                context,
                                context.getString(R.string.info_bad_password_pdf)
                            )
                        }
                    }
                }
                else -> {
                    // Unregister receiver safely on failure
                    AppTools.unregisterReceiverSafely(context, this)

                    PrinterUtils.printer = null
                    PrinterUtils.closeConnection()
                    // An optional error message from the service is appended under the generic
                    // failure text, separated by a blank line.
                    val errorMsg = if (intent.hasExtra(AppGlobals.messageKey))
                        "\n\n${intent.getStringExtra(AppGlobals.messageKey)}"
                    else ""
                    AppTools.showToast(
                        context,
                        "${context.getString(R.string.info_failed_download)}$errorMsg",
                        Toast.LENGTH_LONG
                    )
                }
            }
        }
    }

    /**
     * Resolves "$" placeholders of the values, against the given map or the parent bridge.
     */
    private fun resolveValues(
        listToReplace: List<String>,
        map: Map<String, Any?>? = null
    ): List<String> {
        // The output keeps the input's order and size, one entry per input string.
        val newList = ArrayList<String>()

        listToReplace.forEachIndexed { _, item ->
            val resolvedString = if (item.startsWith("$")) {
                // With a row map, keys resolve against that row, as in the list-driven print
                // actions; without one they resolve through the parent bridge.
                if (map != null) {
                    TextFormatter.processSimpleKeys(item, map)
                } else {
                    TextFormatter.processStringWithBridge(item, parentBridge, "defaultHandlerV2")
                }
            } else {
                item
            }

            // Every entry is trimmed, and a value that resolves to "null" or to nothing becomes a
            // single space. For example, "$remark" with no remark prints a blank column instead of
            // the word null, and the space is also what addValueToBuilder treats as "nothing left
            // over".
            val cleaned = resolvedString.trim()
            // Handle specific "null" check
            val finalValue = if (cleaned == "null" || cleaned.isEmpty()) " " else cleaned
            newList.add(finalValue)
        }
        return newList
    }

    /**
     * Formats the values into a line; text longer than its column width is
     * printed on further lines.
     */
    private fun addValueToBuilder(stringFormat: String, list: Array<Any?>, alignment: String, isTrim: Boolean) {
        // Each "%" segment after the first gives a column width: the text between '$' and 's' goes
        // through AppTools.parseIntFromText. list needs at least one entry per segment, matched by
        // position. A value longer than its width is cut at its last space within the width; the
        // first part prints now and the rest is carried over. For example, width 12 and "deliver
        // to main gate" cut at 12 gives "deliver to m", which backs off to "deliver to", leaving
        // "main gate" for the next line.
        val text = stringFormat.split("%")
        val newList = mutableListOf<Any?>()
        val newStringList = mutableListOf<Any?>()
        text.forEachIndexed { index, s ->
            if (index > 0) {
                val stringLength = s.trim().substring(s.indexOf("$") + 1, s.indexOf("s")).run(
                    AppTools::parseIntFromText
                )
                val string = list[index - 1].toString()
                // A value of "null" is never split, and a value that fits contributes " " as its
                // carry-over so its column prints blank on continuation lines.
                if (string.length > stringLength && string.trim() != "null") {
                    var str = string.substring(0, stringLength)
                    // Break at the last space so words are not split
                    if (str.last() != ' ' && str.lastIndexOf(" ") != -1) {
                        str = str.substring(0, str.lastIndexOf(" "))
                            .trim()
                    }
                    val otherString = string.substring(str.length).trim()
                    newList.add(otherString)
                    newStringList.add(str)
                } else {
                    newList.add(" ")
                    newStringList.add(string)
                }
            }
        }
        val newStringArray = newStringList.toTypedArray()
        // Only the first-line pieces go into this line; carry-overs wait for the recursive call.
        val finalString = String.format(stringFormat, *newStringArray)
        // add text to normal data
        PrinterUtils.printBody(if (isTrim) finalString.trim() else finalString, alignment)
        DebugLog.logDebug(
            PrintHandler::class.java.simpleName,
            "addValueToBuilder",
            "string length $newList"
        )
        // Recurses with the carry-overs as the new values. This stops once every column has
        // nothing left; in the example, "main gate" fits in 12, so the second line is the last.
        if (newList.any { it != " " }) addValueToBuilder(stringFormat, newList.toTypedArray(), alignment, isTrim)
    }

    /**
     * Prints the first item of the list, then continues with the rest.
     */
    private tailrec fun doPrint(list: MutableList<PojoBodyPrint>, listener: ResultListener) {
        // The list must be non-empty; printList checks this before calling. Removing the head item
        // before any branch runs means every continuation below sees only the items still to
        // print.
        val bodyItem = list.removeAt(0)
        ControllerDb.writeValue(bodyItem, "DB_POJO_BODY_PRINT")

        // The item's JSON is stored under the "PojoBodyPrint" key; printList resets that key to ""
        // once the list runs out.
        val jsonBodyPrintForCrashLytics = serializer.toJson(bodyItem)
        AppTools.setCrashlyticsKey("PojoBodyPrint", jsonBodyPrintForCrashLytics)

        // Branches that return manage their own continuation: an image load or Zebra reply resumes
        // or ends the chain later, and PDF and empty-command cases stop it. All other branches,
        // plus PRINTA, SET_UNDERLINE and unknown actions, fall through to the printList call at
        // the end.
        when (bodyItem.printAction) {
            "PRINT_IMAGE" -> {
                // A "$" path whose lookup gives null turns into the text "null" here, which the
                // next check treats as no image.
                val imageUrl = if (bodyItem.imageUrl.startsWith("$")) {
                    actionHandler.getDataFromMap(bodyItem.imageUrl).toString()
                } else {
                    bodyItem.imageUrl
                }
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName,
                    "doPrint",
                    " print image $imageUrl"
                )
                // With no image a paper feed keeps the spacing, and printing moves straight on to
                // the next item.
                if (imageUrl.isNullOrEmpty() || imageUrl == "null") {
                    PrinterUtils.feedPaper()
                    printList(list, listener)
                    return
                }
                // Check local cache
                val imageName = ControllerDb.readImageNameByUrl(imageUrl)
                if (imageName.isNotEmpty()) {
                    val path = ControllerFile.getFilePath(imageName)
                    if (!path.isNullOrEmpty()) {
                        val image = ImageHelper.decodeSampledFile(path, 1)
                        if (image != null) {
                            PrinterUtils.printImage(image, 200)
                            printList(list, listener)
                            return
                        }
                    }
                }
                // If no cached image found, use AsyncTask to load & print
                runPrintImageTask(imageUrl, list, listener)
                return
            }
            "ZEBRA_COMMAND" -> {
                // This branch never calls printList. The run continues only through
                // currentAction's callBack or elseCallBack, and any body items after this one are
                // not printed by this chain.
                val context = actionHandler.localContext
                val stringValue = bodyItem.stringValue
                // No command text: the printer is disconnected, zebraCommandListNotFound is
                // recorded with an empty message, and the failure callback runs.
                if (stringValue.isNullOrEmpty()) {
                    PrinterUtils.disconnectPrinter()
                    PaketDriverV2App.globalData[AppGlobals.zebraErrorTypeKey] =
                        AppGlobals.zebraCommandListNotFound
                    PaketDriverV2App.globalData[AppGlobals.zebraErrorMessageKey] = ""
                    actionHandler.runCallbackActions(currentAction?.elseCallBack)
                    return
                }

                // The command runs over the current connection, and its outcome comes back through
                // one of the two ValueSubmitter methods below.
                sendCustomZebraCommand(
                    PrinterUtils.connection,
                    stringValue,
                    object : ValueSubmitter {
                        override suspend fun submitValues(updates: Map<String, String>) {
                            // A copy is taken so the "disconnect" flag can be removed before the
                            // remaining entries are copied into globalData.
                            val responseGet = updates.toMutableMap()
                            withContext(Dispatchers.Main) {
                                // The printer is disconnected unless the reply carries a
                                // "disconnect" value other than "true". A missing flag counts as
                                // true. For example, {"disconnect":"false","status":"ok"} keeps
                                // the connection and stores status=ok.
                                val disconnect = responseGet["disconnect"]?.toBoolean() ?: true
                                responseGet.remove("disconnect")

                                if (disconnect) {
                                    // The disconnect runs on the IO dispatcher, and withContext
                                    // does not return until that child coroutine has finished.
                                    launch(Dispatchers.IO) {
                                        PrinterUtils.disconnectPrinter()
                                    }
                                }

                                responseGet.forEach { (key, value) ->
                                    PaketDriverV2App.globalData[key] = value
                                }
                                // Stale error keys from an earlier failed command are cleared, so
                                // the success callback does not see them.
                                PaketDriverV2App.globalData.remove(AppGlobals.zebraErrorTypeKey)
                                PaketDriverV2App.globalData.remove(AppGlobals.zebraErrorMessageKey)

                                actionHandler.runCallbackActions(currentAction?.callBack)
                            }
                        }

                        // Any error disconnects the printer, then stores the error type and
                        // message in globalData for the failure callback to read.
                        override suspend fun submitPair(errorType: String, errorMessage: String) {
                            withContext(Dispatchers.Main) {
                                launch(Dispatchers.IO) {
                                    PrinterUtils.disconnectPrinter()
                                }
                                PaketDriverV2App.globalData[AppGlobals.zebraErrorTypeKey] = errorType
                                PaketDriverV2App.globalData[AppGlobals.zebraErrorMessageKey] = errorMessage
                                actionHandler.runCallbackActions(currentAction?.elseCallBack)
                            }
                        }
                    },
                    context
                )
                return
            }
            "ADD_NEW_LINE" -> {
                PrinterUtils.feedPaper()
            }

            "G4S_OR_DOC" -> {
                // listData is a data path; the lookup must yield a list of maps, which is cast
                // unchecked. Rows are optionally filtered and then sorted by bagSeal. Without a
                // filter the sort reorders the very list object getDataFromMap returned. Grouping,
                // if set, replaces the rows with the group values.
                if( (bodyItem.listData != null) && bodyItem.listData!!.isNotEmpty()) {
                    val listData = actionHandler.getDataFromMap(bodyItem.listData!!)
                    if(listData != null && listData is MutableList<*>) {
                        val itemFilter = bodyItem.filterBy
                        val filterList = listData as MutableList<Map<String, Any?>>
                        val filterResult = (itemFilter?.let {
                            AppTools.filterList(it, filterList, actionHandler)
                        }) ?: filterList
                        val sortedData  = filterResult as MutableList<Map<String, Any?>>
                        sortedData.sortWith(BagSealComparator())
                        val groupResult = bodyItem.groupBy?.let {
                            AppTools.groupItems(
                                sortedData, it.key, it.operation, it.fieldToOperate
                            )
                        }
                        val groupList = groupResult?.values?.toList() ?: sortedData
                        val stringValue = bodyItem.stringValue
                        // A bag-seal header line is printed when a row's bagSeal differs from the
                        // previous row's. After sorting, each seal normally gets one header, for
                        // example A, A, B prints header A, two rows, header B, one row. Rows
                        // without a bagSeal get no header.
                        var tmpBagSeal = ""
                        groupList.forEach {
                            if(stringValue != null && stringValue.isNotEmpty()) {
                                val bagSeal = it["bagSeal"]
                                val bagSealList = arrayListOf("$bagSeal")
                                if(bagSeal != null && tmpBagSeal != bagSeal.toString()) {
                                    tmpBagSeal = bagSeal.toString()
                                    addValueToBuilder("%1\$-42s",resolveValues(bagSealList).toTypedArray(),
                                        "left", false)
                                }
                                val filteredValueList = resolveValues(stringValue, it)
                                addValueToBuilder(bodyItem.stringFormat,filteredValueList.toTypedArray(),
                                    bodyItem.alignment,bodyItem.isTrim)
                            }
                        }
                    }
                } else {
                    // Without a listData path, the values resolve through the parent bridge and
                    // print as a single formatted line.
                    val stringValue = bodyItem.stringValue
                    if(stringValue != null && stringValue.isNotEmpty()) {
                        val filteredValueList = resolveValues(stringValue)
                        addValueToBuilder(bodyItem.stringFormat,filteredValueList.toTypedArray(),
                            bodyItem.alignment,bodyItem.isTrim)
                    }
                }
            }
            "PRINTA" -> {
            }
            "SET_UNDERLINE" -> {
            }
            "ADD_DATA" -> {
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName, "doPrint",
                    "isi format ${bodyItem.stringFormat} string value ${bodyItem.stringValue}")
                // Same filter-and-group flow as G4S_OR_DOC, but rows keep their source order and
                // no bag-seal header lines are added.
                if( (bodyItem.listData != null) && bodyItem.listData!!.isNotEmpty()) {
                    val listData = actionHandler.getDataFromMap(bodyItem.listData!!)
                    if(listData != null && listData is MutableList<*>) {
                        val itemFilter = bodyItem.filterBy
                        val filterList = listData as MutableList<Map<String, Any?>>
                        DebugLog.logDebug(
                            PrintHandler::class.java.simpleName, "doPrint",
                            "item id ${actionHandler.actionTag}")
                        val filterResult = (itemFilter?.let {
                            AppTools.filterList(it, filterList, actionHandler)
                        }) ?: filterList
                        val groupResult = bodyItem.groupBy?.let {
                            AppTools.groupItems(
                                filterResult, it.key, it.operation, it.fieldToOperate
                            )
                        }
                        val groupList = groupResult?.values?.toList() ?: filterResult
                        val stringValue = bodyItem.stringValue
                        DebugLog.logDebug(
                            PrintHandler::class.java.simpleName, "doPrint",
                            "filter result $filterResult, ")
                        groupList.forEach {
                            if(stringValue != null && stringValue.isNotEmpty()) {
                                val filteredValueList = resolveValues(stringValue, it)
                                DebugLog.logDebug(
                                    PrintHandler::class.java.simpleName, "doPrint",
                                    "string value from list")
                                addValueToBuilder(bodyItem.stringFormat,filteredValueList.toTypedArray(),
                                    bodyItem.alignment,bodyItem.isTrim)
                            }
                        }
                    }
                } else {
                    val stringValue = bodyItem.stringValue
                    if(stringValue != null && stringValue.isNotEmpty()) {
                        val filteredValueList = resolveValues(stringValue)
                        addValueToBuilder(bodyItem.stringFormat,filteredValueList.toTypedArray(),
                            bodyItem.alignment,bodyItem.isTrim)
                    }
                }

            }

            "HMS_HEADER_LIST" -> {
                // With no listData given, the headers are read from $task/UserVar/headers.
                // Anything other than a map prints nothing. Each value is printed centered by
                // applyBodyField, and the keys are not printed.
                val headerDataSource = if (bodyItem.listData.isNotEmpty())
                    bodyItem.listData else "\$task/UserVar/headers"
                val headerData = actionHandler.findComponentOrData(headerDataSource)
                val headers = if (headerData is MutableMap<*, *>) {
                    headerData as MutableMap<String, Any?>
                } else {
                    LinkedHashMap<String, Any?>()
                }
                headers.forEach { key, value ->
                    applyBodyField(bodyItem, key, value)
                }
            }

            "HMS_PRODUCT_LIST" -> {
                // Rows without a "prod" key print as seven-column ZPL rows. A row with "prod" gets
                // a line feed and then its prod text as one 72-wide column, wrapped by
                // addValueToBuilder. A non-map element shows a toast and the loop goes on to the
                // next element.
                val dataSource = if (bodyItem.listData.isNotEmpty())
                    bodyItem.listData else "\$task/UserVar/productList"
                val productData = actionHandler.findComponentOrData(dataSource)
                val list = if (productData is MutableList<*>) {
                    productData as MutableList<MutableMap<String, Any?>>
                } else {
                    ArrayList()
                }
                list.forEach { map ->
                    if (map is MutableMap<*, *>) {
                        if (!map.containsKey("prod")) {
                            PrinterUtils.printSevenColumnRowZPL(map, bodyItem)
                        } else {
                            val stringList = arrayListOf("\$prod")
                            PrinterUtils.feedLineZPL()
                            val filteredValueList = resolveValues(stringList, map)
                            addValueToBuilder("%1\$-72s", filteredValueList.toTypedArray(),
                                bodyItem.alignment,bodyItem.isTrim)
                        }
                    } else {
                        AppTools.showToast(actionHandler.localContext, "Product list format does not match")
                    }
                }
            }

            "HMS_PRODUCT_LIST_REWARD_DELIVERY" -> {
                // Each map row goes to PrinterUtils.printProductRowZPL; this action does not treat
                // "prod" rows specially.
                val dataSource = if (bodyItem.listData.isNotEmpty())
                    bodyItem.listData else "\$task/UserVar/productList"
                val productData = actionHandler.findComponentOrData(dataSource)
                val list = if (productData is MutableList<*>) {
                    productData as MutableList<MutableMap<String, Any?>>
                } else {
                    ArrayList()
                }
                list.forEach { map ->
                    if (map is MutableMap<*, *>) {
                        PrinterUtils.printProductRowZPL(map, bodyItem)
                    } else {
                        AppTools.showToast(actionHandler.localContext, "Product list format does not match")
                    }
                }
            }

            "HMS_PRODUCT_LIST_CREDIT_NOTE" -> {
                // Like HMS_PRODUCT_LIST, but with three-column rows and no line feed before a
                // "prod" row.
                val dataSource = if (bodyItem.listData.isNotEmpty())
                    bodyItem.listData else "\$task/UserVar/productList"
                val productData = actionHandler.findComponentOrData(dataSource)
                val list = if (productData is MutableList<*>) {
                    productData as MutableList<MutableMap<String, Any?>>
                } else {
                    ArrayList()
                }
                list.forEach { map ->
                    if (map is MutableMap<*, *>) {
                        if (!map.containsKey("prod")) {
                            PrinterUtils.printThreeColumnRowZPL(map, bodyItem)
                        } else {
                            val stringList = arrayListOf("\$prod")
                            val filteredValueList = resolveValues(stringList, map)
                            addValueToBuilder("%1\$-72s", filteredValueList.toTypedArray(), bodyItem.alignment, bodyItem.isTrim)
                        }
                    } else {
                        AppTools.showToast(actionHandler.localContext, "Product list format does not match")
                    }
                }
            }

            "G4S_AMOUNT_OR" -> {
                // The outer-bag rows come first, followed by the inner-seal rows; either source is
                // skipped if it is not a list. The combined rows are then filtered, grouped and
                // printed like ADD_DATA.
                val outerBagData = actionHandler.findComponentOrData("\$task/UserVar/outerBagAmount")
                val sealInnerData = actionHandler.findComponentOrData("\$task/UserVar/sealInner")
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName, "doPrint",
                    "item id merged or outer bag amount $outerBagData sealbag inner $sealInnerData")
                val newlist = ArrayList<Map<String, Any?>>()
                if(outerBagData != null && outerBagData is MutableList<*>) {
                    val list = outerBagData as MutableList<Map<String, Any?>>
                    newlist.addAll(list)
                }
                if(sealInnerData != null && sealInnerData is MutableList<*>) {
                    val list = sealInnerData as MutableList<Map<String, Any?>>
                    newlist.addAll(list)
                }
                val itemFilter = bodyItem.filterBy
                val filterList = (itemFilter?.let {
                    AppTools.filterList(it, newlist, actionHandler).toList()
                }?: newlist.toList()) as List<Map<String, Any?>>
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName, "doPrint",
                    "item id merged or $filterList")
                val groupResult = bodyItem.groupBy?.let {
                    AppTools.groupItems(
                        filterList, it.key, it.operation, it.fieldToOperate
                    )
                }
                val groupList = groupResult?.values?.toList() ?: filterList
                val stringValue = bodyItem.stringValue
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName, "doPrint",
                    "filter result group result $groupList, ")
                groupList.forEach {
                    if(stringValue != null && stringValue.isNotEmpty()) {
                        val filteredValueList = resolveValues(stringValue, it)
                        DebugLog.logDebug(
                            PrintHandler::class.java.simpleName, "doPrint",
                            "string value from list")
                        addValueToBuilder(bodyItem.stringFormat,filteredValueList.toTypedArray(),
                            bodyItem.alignment,bodyItem.isTrim)
                    }
                }
            }
            "G4S_AMOUNT_PER_BAG" -> {
                // Merges the same two sources as G4S_AMOUNT_OR, then adds up matching amounts and
                // inserts bag-seal header rows before printing.
                val outerBagData = actionHandler.findComponentOrData("\$task/UserVar/outerBagAmount")
                val sealInnerData = actionHandler.findComponentOrData("\$task/UserVar/sealInner")
                val newlist = ArrayList<Map<String, Any?>>()
                if(outerBagData != null && outerBagData is MutableList<*>) {
                    val list = outerBagData as MutableList<Map<String, Any?>>
                    newlist.addAll(list)
                }
                if(sealInnerData != null && sealInnerData is MutableList<*>) {
                    val list = sealInnerData as MutableList<Map<String, Any?>>
                    newlist.addAll(list)
                }
                val itemFilter = bodyItem.filterBy
                val filterList = (itemFilter?.let {
                    AppTools.filterList(it, newlist, actionHandler).toList()
                } ?: newlist) as List<Map<String, Any?>>
                // toMutableMap makes a new map per row, so summing amounts and renaming seals
                // below leave the source maps unchanged.
                val mutableList = filterList.map {
                    it.toMutableMap()  // Create mutable copy of each map
                }.toMutableList()
                // Add up the amounts of later entries with the same seal and currency
                for(i in 0 until mutableList.size) {
                    // The range is fixed when the loop starts, but entries are removed inside it,
                    // so indices beyond the shrunken list are skipped.
                    if (i >= mutableList.size) continue
                    val itemOrig = mutableList[i]
                    val second = i + 1
                    if (second >= mutableList.size) continue
                    var lastIndex = mutableList.size - 1
                    while (lastIndex >= second) {
                        val itemNext = mutableList[lastIndex]
                        if (itemOrig.containsKey("innerSeal")) {
                            if (
                                "${itemNext["innerSeal"]}" ==
                                ("${itemOrig["innerSeal"]}")
                                && "${itemNext["currency"]}"
                                == "${itemOrig["currency"]}"
                            ) {
                                val origAmount =
                                    ("${itemOrig["amount"]}").toLong()
                                val nextAmount =
                                    ("${itemNext["amount"]}").toLong()
                                itemOrig["amount"] = origAmount + nextAmount
                                // A matched entry is removed only if it has no innerSeal; a
                                // matched inner-seal entry stays in the list after its amount is
                                // added. Removing from the back keeps the lower indices still to
                                // be scanned valid.
                                if (!itemNext.containsKey("innerSeal")) {
                                    mutableList.removeAt(lastIndex)
                                }
                            }
                        } else {
                            if ("${itemNext["bagSeal"]}"
                                == ("${itemOrig["bagSeal"]}")
                                && "${itemNext["currency"]}"
                                == "${itemOrig["currency"]}"
                            ) {
                                val origAmount =
                                    ("${itemOrig["amount"]}").toLong()
                                val nextAmount =
                                    ("${itemNext["amount"]}").toLong()
                                itemOrig["amount"] = origAmount + nextAmount

                                if (!itemNext.containsKey("innerSeal")) {
                                    mutableList.removeAt(lastIndex)
                                }
                            }
                        }
                        // Stops after comparing with the entry right after i; the decrement below
                        // would otherwise continue below i+1.
                        if (lastIndex == second) {
                            break
                        }
                        lastIndex--
                    }
                }

                // Show inner seals as rows and insert a bag seal header row for each group
                var mBagSeal: CharSequence = ""
                // Walking backwards lets rows be inserted at i+1 or 0 without shifting the entries
                // still to visit. Each inner-seal row shows its inner seal under "bagSeal", and a
                // header row holding the outer seal is inserted before each run of rows sharing
                // that outer seal. For example, [{O1,S1},{O1,S2},{X}] becomes [header O1, S1, S2,
                // X].
                for(i in mutableList.size - 1 downTo 0) {
                    val origItem = mutableList[i]
                    if(origItem.containsKey("innerSeal")) {
                        val innerBag = "${origItem["bagSeal"]}"
                        origItem["bagSeal"] = origItem["innerSeal"]
                        if(mBagSeal.isEmpty()) mBagSeal = innerBag
                        // The outer seal changed between this row and the later ones, so the
                        // header for the later group goes right after this row.
                        if(mBagSeal != innerBag) {
                            mutableList.add(i + 1, LinkedHashMap<String, Any?>().apply {
                                put("bagSeal", mBagSeal)
                            })
                            mBagSeal = innerBag
                        }
                        // The first row closes the last open group, so its header goes at the top.
                        if(i == 0) {
                            mutableList.add(0, LinkedHashMap<String, Any?>().apply {
                                put("bagSeal", innerBag)
                            })
                            mBagSeal = innerBag
                        }
                    } else {
                        // A plain bag row ends a run of inner-seal rows that follows it; that
                        // run's header goes right after this row.
                        if(mBagSeal.isNotEmpty()) {
                            mutableList.add(i + 1, LinkedHashMap<String, Any?>().apply {
                                put("bagSeal", mBagSeal)
                            })
                            mBagSeal = ""
                        }
                    }
                }

                val stringValue = bodyItem.stringValue
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName, "doPrint",
                    "filter result $filterList, ")
                mutableList.forEach {
                    if(stringValue != null && stringValue.isNotEmpty()) {
                        val filteredValueList = resolveValues(stringValue, it)
                        DebugLog.logDebug(
                            PrintHandler::class.java.simpleName,
                            "doPrint",
                            "string value from list"
                        )
                        addValueToBuilder(bodyItem.stringFormat,filteredValueList.toTypedArray(),
                            bodyItem.alignment,bodyItem.isTrim)
                    }
                }
            }

            "PRINT_BARCODE" -> {
                // A "$" barcode path with no data prints the text "null".
                val barcode =  if (bodyItem.barcodeValue.startsWith("$")) {
                    actionHandler.getDataFromMap(bodyItem.barcodeValue).toString()
                } else bodyItem.barcodeValue
                PrinterUtils.printBarcode(barcode)
            }

            "PRINT_IMAGE_CPC" -> {
                // The generated items are inserted at the front of the remaining list, so they
                // print next, before the items that followed this one.
                val listItemCpc = buildListItems(bodyItem)
                list.addAll(0, listItemCpc)
            }

            "PRINT_PDF" -> {
                // A missing URL closes the printer connection and ends the chain without calling
                // the listener.
                val pdfUrl = if (bodyItem.pdfUrl.startsWith("$")) {
                    actionHandler.getDataFromMap(bodyItem.pdfUrl).toString()
                } else {
                    bodyItem.pdfUrl
                }
                if (pdfUrl.isNullOrBlank() || pdfUrl == "null") {
                    PrinterUtils.printer = null
                    PrinterUtils.closeConnection()
                    return
                }

                // A blank or missing task id becomes "no-taskid". The file key is built from the
                // task id and the file name in the URL, so the same URL under different tasks maps
                // to different files.
                val context = actionHandler.localContext
                val taskId = actionHandler.selectedTaskId
                    ?.takeIf { it.isNotBlank() }
                    ?: "no-taskid"
                val downloadedFileName = AppTools.buildTaskFileKey(
                    taskId,
                    AppTools.getFileNameFromUrl(pdfUrl)
                )
                val downloadedFile = ControllerFile.getDownloadedFile(downloadedFileName)

                // A file already present is unlocked and printed at once, with the same three
                // outcomes as in downloadReceiver.
                if (downloadedFile.exists()) {
                    val result = PrinterUtils.unlockPdf(downloadedFile)
                    when (result) {
                        is File -> PrinterUtils.printPdf(
                            context,
                            PrinterUtils.connection,
                            result
                        )
                        is String -> {
                            PrinterUtils.printer = null
                            PrinterUtils.closeConnection()
                            AppTools.showToast(
                                context,
                                context.getString(R.string.info_not_a_pdf_file)
                            )
                        }
                        else -> {
                            PrinterUtils.printer = null
                            PrinterUtils.closeConnection()
                            AppTools.showToast(
                                context,
                                context.getString(R.string.info_bad_password_pdf)
                            )
                        }
                    }
                    return
                }

                // downloadPath must be set before the receiver is registered, because the receiver
                // ignores broadcasts for any other file name.
                downloadPath = downloadedFileName
                AppTools.showToast(
                    context,
                    context.getString(R.string.info_downloading),
                    Toast.LENGTH_LONG
                )
                val localBroadcastManager = LocalBroadcastManager.getInstance(context)
                val receiver = downloadReceiver
                localBroadcastManager.registerReceiver(
                    receiver, IntentFilter(AppGlobals.forceDownloadStatusKey)
                )
                // The service gets the force-download flag, the task id and the URL. The receiver
                // listens on AppGlobals.forceDownloadStatusKey for its status broadcasts.
                val serviceIntent = Intent(
                    context, DownloadService::class.java
                )
                serviceIntent.putExtra(AppGlobals.forceDownloadKey, true)
                serviceIntent.putExtra("taskId", taskId)
                serviceIntent.putExtra(AppGlobals.urlKey, pdfUrl)
                AppTools.startServiceIntent(context, serviceIntent)
                return
            }
        }

        // Passes a copy of what remains, including any items added by PRINT_IMAGE_CPC; printList
        // makes its own mutable copy in turn.
        printList(list.toList(), listener)
    }

    /**
     * The key is not used. The value must be a String, because the cast throws for anything else.
     */
    private fun applyBodyField(
        bodyItem: PojoBodyPrint,
        key: String,
        value: Any?
    ) {
        val stringValue = value as String
        PrinterUtils.printCenteredTextZPL(stringValue, bodyItem)
    }


    /**
     * Loads an image that was not found locally, on a background thread. It then prints the image,
     * if one was loaded, and resumes the body chain with the remaining items.
     */
    class PrintImageTask (
        private val imageUrl: String,
        private val body: List<PojoBodyPrint>,
        private val listener: ResultListener,
        private val printHandler: PrintHandler
    ) : AsyncTask<String, Void, Bitmap>() {

        /**
         * Picasso's blocking get() has to run off the main thread, which doInBackground provides.
         * The first try reads only from Picasso's cache; the second fetches without consulting it.
         * Failures are swallowed, giving null.
         */
        override fun doInBackground(vararg params: String): Bitmap? {

            var bitmap: Bitmap? = null
            try {
                bitmap = Picasso.get().load(imageUrl).networkPolicy(NetworkPolicy.OFFLINE).get()
            } catch (e: Exception) {
                // DO NOTHING
            }

            if (bitmap != null) {
                return bitmap
            } else {
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName,
                    "someTask",
                    "image url async $imageUrl"
                )
                try {
                    bitmap = Picasso.get().load(imageUrl).networkPolicy(NetworkPolicy.NO_CACHE).get()
                    return bitmap
                } catch (e: Exception) {
                    // DO NOTHING
                }

            }

            return bitmap
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Runs on the main thread after loading. A null bitmap is skipped, but the chain still
         * continues, so a missing image does not stop the print run.
         */
        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            DebugLog.logDebug(
                PrintHandler::class.java.simpleName,
                "someTask",
                "success to load "
            )
            if (result != null) {
                PrinterUtils.printImage(result, 200)
            }
            printHandler.printList(body, listener)

        }
    }

    /**
     * Orders rows by the string form of bagSeal, so a missing seal sorts as the text "null".
     * Comparison is by text, so "B10" sorts before "B2".
     */
    class BagSealComparator : Comparator<Map<String, Any?>> {
        override fun compare(first: Map<String, Any?>, second: Map<String, Any?>): Int {
            val firstString = "${first["bagSeal"]}"
            val secondString = "${second["bagSeal"]}"
            return compareValues(firstString, secondString)
        }

    }

    // print layout
    class TitleCallback(
        private val titleString: String,
        private val printHandler: PrintHandler,
        private val printLayout: PojoPrintLayout,
        private val copies: Int
    ): ResultListener {
            /**
             * Runs after the logo step. It prints the title, then the body with FooterCallback, so
             * the footer follows the last body item.
             */
            override fun onResult() {
                PrinterUtils.printTitle(titleString)
                printHandler.printList(
                    printLayout.body?.toList(),
                    FooterCallback(printLayout, printHandler, copies)
                )
            }

        /**
         * Ends a run that printed a logo. "$" footer values that resolve to null become "", and an
         * empty footer is not printed.
         */
        class FooterCallback(
            private val printLayout: PojoPrintLayout,
            private val printHandler: PrintHandler,
            private val copies: Int
        ): ResultListener {
            override fun onResult() {
                val footer = if (printLayout.footer.startsWith("$")) {
                    printHandler.actionHandler.getDataFromMap(printLayout.footer)?.toString() ?: ""
                } else {
                    printLayout.footer
                }
                val titleFooter = if (printLayout.titleFooter.startsWith("$")) {
                    printHandler.actionHandler.getDataFromMap(printLayout.titleFooter)?.toString() ?: ""
                } else {
                    printLayout.titleFooter
                }
                footer?.let {
                    if(it.isNotEmpty()) PrinterUtils.printFooter(it, titleFooter)
                }
                // For Zebra printers the job is closed and sent here with the copy count.
                // initPrinter then resets the printer for the next layout.
                if (printHandler.isZebraPrinter) {
                    PrinterUtils.finishZpl()
                    PrinterUtils.printZplWithConnection(
                        printHandler.actionHandler.localContext,
                        copies
                    )
                }
                PrinterUtils.initPrinter()
            }
        }
    }

    // print layout preview
    class FooterPreviewCallback(
        private val printLayout: PojoPrintLayout,
        private val printHandler: PrintHandler,
        private val copies: Int
    ): ResultListener {
        /**
         * Ends a run that printed without a logo. When the footer is empty, the layout's
         * footerPreview text is printed as a title in its place; the rest matches FooterCallback.
         */
        override fun onResult() {
            val footer = if (printLayout.footer.startsWith("$")) {
                printHandler.actionHandler.getDataFromMap(printLayout.footer)?.toString() ?: ""
            } else {
                printLayout.footer
            }
            val titleFooter = if (printLayout.titleFooter.startsWith("$")) {
                printHandler.actionHandler.getDataFromMap(printLayout.titleFooter)?.toString() ?: ""
            } else {
                printLayout.titleFooter
            }
            if(footer.isNullOrEmpty()) {
                PrinterUtils.printTitle(printLayout.footerPreview)
            } else {
                PrinterUtils.printFooter(footer, titleFooter)
            }
            if (printHandler.isZebraPrinter) {
                PrinterUtils.finishZpl()
                PrinterUtils.printZplWithConnection(
                    printHandler.actionHandler.localContext,
                    copies
                )
            }
            PrinterUtils.initPrinter()
        }
    }

    // print layout
    class LogoLoadTask (
        private val imageUrl: String,
        private val callback: ResultListener
    ): AsyncTask<String, Void, Bitmap>() {

        /**
         * Same two-step cache-then-network load as PrintImageTask.
         */
        override fun doInBackground(vararg params: String): Bitmap? {

            var bitmap: Bitmap? = null
            try {
                bitmap = Picasso.get().load(imageUrl).networkPolicy(NetworkPolicy.OFFLINE).get()
            } catch (e: Exception) {
                // DO NOTHING
            }

            if (bitmap != null) {
                return bitmap
            } else {
                DebugLog.logDebug(
                    PrintHandler::class.java.simpleName,
                    "getImage",
                    "image url async $imageUrl"
                )
                try {
                    bitmap = Picasso.get().load(imageUrl).networkPolicy(NetworkPolicy.NO_CACHE).get()
                    return bitmap
                } catch (e: Exception) {
                    // DO NOTHING
                }
                return bitmap
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * The callback fires whether or not the logo loaded, so the title and body still print
         * after a failed load.
         */
        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            DebugLog.logDebug(
                PrintHandler::class.java.simpleName,
                "getImage",
                "success to load "
            )
            if (result != null) {
                PrinterUtils.printImage(result, 300, false, false)
            }
            callback.onResult()
        }
    }

    /**
     * Each path calls the callback exactly once, either directly or from LogoLoadTask. An empty
     * logo or one resolving to "null" skips straight to it.
     */
    private fun printLogo(logo: String, callback: ResultListener) {
        var imageUrl = logo
        if (imageUrl.startsWith("$")) {
            imageUrl = actionHandler.getDataFromMap(imageUrl).toString()
        }
        DebugLog.logDebug(
            PrintHandler::class.java.simpleName,
            "printLogo",
            " print logo $imageUrl"
        )
        if (imageUrl == "null" || imageUrl.isEmpty()) {
            callback.onResult()
            return
        }
        // A stored copy is printed without a network request. Any miss while reading it falls back
        // to LogoLoadTask.
        val imageName = ControllerDb.readImageNameByUrl(imageUrl)
        if (imageName.isNotEmpty()) {
            val path = ControllerFile.getFilePath(imageName)
            if (!path.isNullOrEmpty()) {
                val image = ImageHelper.decodeSampledFile(path, 1)
                if (image != null) {
                    PrinterUtils.printImage(image, 300, false, false)
                    callback.onResult()
                } else {
                    LogoLoadTask(imageUrl, callback).execute()
                }
            } else {
                LogoLoadTask(imageUrl, callback).execute()
            }
        } else {
            LogoLoadTask(imageUrl, callback).execute()
        }
    }

    /**
     * Entry point for a layout. Printing goes ahead for Zebra or Sunmi printers, or when
     * PrinterUtils reports a ready printer, and otherwise returns silently. With no logo it prints
     * the preview title, the title and the body, then FooterPreviewCallback; with a logo it goes
     * logo, TitleCallback, body, FooterCallback.
     */
    fun printLayout (target: PojoAction, printLayout: PojoPrintLayout) {
        currentAction = target
        val isPrinterMode = isZebraPrinter || isSunmiPrinter || PrinterUtils.isPrinterReady()
        if (!isPrinterMode) return

        // A Sunmi printer must also report ready in PrinterStatusHolder; otherwise a toast is
        // shown and nothing prints.
        if (isSunmiPrinter) {
            val isReady = PrinterStatusHolder.getInstance().isReady
            if (!isReady) {
                AppTools.showToast(actionHandler.localContext, actionHandler.localContext.getString(R.string.toast_2))
                return
            }
        }

        // Initialise the printer before printing
        PrinterUtils.initPrinter()

        val title = if (printLayout.title.startsWith("$")) {
            actionHandler.getDataFromMap(printLayout.title).toString()
        } else {
            printLayout.title
        }
        val logo = if (printLayout.logo.startsWith("$")) {
            actionHandler.getDataFromMap(printLayout.logo).toString()
        } else {
            printLayout.logo
        }
        val copies = printLayout.copies

        // A "$" logo path with no data resolves to "null", which is not empty. It therefore takes
        // the logo path, where printLogo skips the image and still prints the title through
        // TitleCallback.
        if (logo.isNullOrEmpty()) {
            PrinterUtils.printTitle(printLayout.titlePreview)
            PrinterUtils.printTitle(title)
            printList(printLayout.body?.toList(), FooterPreviewCallback(printLayout, this, copies))
        } else {
            printLogo(logo, TitleCallback(title, this, printLayout, copies)) }
    }

    /**
     * The list passed on has already lost the current item, so the task resumes from the next one.
     */
    private fun runPrintImageTask(
        imageUrl: String,
        list: MutableList<PojoBodyPrint>,
        listener: ResultListener
    ) {
        val task = PrintImageTask(imageUrl, list, listener, this)
        task.execute()
    }

    /**
     * A null or empty list ends the run: the stored item key is cleared and the listener fires.
     * Otherwise doPrint gets a fresh mutable copy, so its removals leave the caller's list
     * unchanged.
     */
    fun printList(list: List<PojoBodyPrint>?, listener: ResultListener) {
        if (!list.isNullOrEmpty()) {
            doPrint(list.toMutableList(), listener)
        } else {
            AppTools.setCrashlyticsKey("PojoBodyPrint", "")
            listener.onResult()
        }
    }

    /**
     * item.imageUrl is used as a data path to a list of maps here, not as an image URL. Each entry
     * becomes seven items: a line feed, an image from listItemContent, the centered id, a line
     * feed, a dashed rule, listItemSubTitle and a final line feed. A null lookup gives an empty
     * list, so nothing is added.
     */
    private fun buildListItems(item: PojoBodyPrint): ArrayList<PojoBodyPrint> {
        val newItem = ArrayList<PojoBodyPrint>()
        val listItem = actionHandler.getDataFromMap(item.imageUrl)
        if (listItem != null) {
            val map = listItem as ArrayList<Map<String, Any?>>
            map.forEach {
                val listImage = it["listItemContent"]
                // A missing id or subtitle becomes the text "null", which resolveValues later
                // prints as a blank.
                val listTitle = "${it["id"]}"
                val listFooter = "${it["listItemSubTitle"]}"
                val addLine = PojoBodyPrint().apply {
                    this.printAction = "ADD_NEW_LINE"
                }
                newItem.add(addLine)
                val pojoImage = PojoBodyPrint().apply {
                    this.printAction = "PRINT_IMAGE"
                    this.imageUrl = listImage.toString()
                }
                newItem.add(pojoImage)
                val pojoTitle = PojoBodyPrint().apply {
                    this.printAction = "ADD_DATA"
                    this.stringFormat = "%1\$-42s"
                    this.alignment = "center"
                    this.stringValue = listOf(listTitle.toString())
                    this.isTrim = true
                }
                newItem.add(pojoTitle)
                newItem.add(addLine)
                val pojoEditedName = PojoBodyPrint().apply {
                    this.printAction = "ADD_DATA"
                    this.stringFormat = "%1\$-42s"
                    this.stringValue = listOf("------------------------------------------")
                }
                newItem.add(pojoEditedName)
                val pojoFooter = PojoBodyPrint().apply {
                    this.printAction = "ADD_DATA"
                    this.stringFormat = "%1\$-43s"
                    this.stringValue = listOf(listFooter)
                }
                newItem.add(pojoFooter)
                newItem.add(addLine)
            }
        }

        return newItem
    }
}
