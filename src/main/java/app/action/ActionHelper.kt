/*
 * Holds helpers for action handling: it gives map rows an id, flags rows that appear in a second
 * list, launches the scanner screen, loads or clears a stored scan result, tests a regex, sorts
 * map lists by a filter and splits phone strings. Apart from the parentBridge property, which
 * startScan shadows with its own parameter, the class keeps no state. Scan data goes through
 * shared stores instead: startScan records the action with ControllerDb.writeAction, and
 * restoreScanResult writes to or removes from PaketDriverV2App.globalData["scanResult"].
 */
package app.action

import android.content.Context
import android.content.Intent
import android.os.TransactionTooLargeException
import androidx.appcompat.app.AppCompatActivity
import app.paket.mile.PaketDriverV2App
import app.paket.mile.activity.ScanActivity
import app.paket.mile.pojo.PojoAction
import app.paket.mile.pojo.PojoFilter
import app.paket.mile.tools.ControllerDb
import app.sync.AppTools
import app.sync.DateUtils
import app.sync.TextFormatter
import app.ui.component.ComponentBridge
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

open class ActionHelper(var parentBridge: ComponentBridge) {

    /**
     * Changes each row in place and returns the same list. When the row's fieldToUpdate value is
     * missing or null, the id becomes a string made of the current millis with the index appended
     * (millis 1000 at index 2 gives "10002"). Otherwise the id is that value, keeping its original
     * type.
     */
    fun assignIds(
        valueSearch: MutableList<MutableMap<String, Any>>,
        fieldToUpdate: String
    ): MutableList<MutableMap<String, Any>> {
        for (index in valueSearch.indices) {
            val hashMap = valueSearch[index]
            val realValue: Any? = hashMap[fieldToUpdate]
            if (realValue == null) {
                valueSearch[index]["id"] =
                    "" + DateUtils.currentMillis() + index
            } else {
                valueSearch[index]["id"] = realValue
            }
        }
        return valueSearch
    }

    /**
     * For each HashMap in noCheckedList, finds the first map in checkedList with an equal "id" and
     * sets its "listItemChecked" to true. It mutates and returns the checkedList object itself. If
     * noCheckedList is not an ArrayList, checkedList comes back untouched.
     */
    fun markChecked(noCheckedList: Any?, checkedList: Any?): Any? {
        if (noCheckedList !is ArrayList<*>) return checkedList
        noCheckedList.let {
            val checkedTemp = checkedList
            for (m in it.indices) {
                val dataNoChecked = it[m]
                if (dataNoChecked is HashMap<*, *>) {
                    val id = (dataNoChecked as HashMap<String, Any>)["id"]
                    if (checkedTemp is ArrayList<*>) {
                        // The loop walks a snapshot copy of the list, and the break means only the
                        // first map with a matching id is marked.
                        for (item in checkedTemp.toList()) {
                            if (item is MutableMap<*, *>) {
                                val idInside = item["id"]
                                if (id == idInside) {
                                    (item as MutableMap<String, Any?>)["listItemChecked"] =
                                        true
                                    break
                                }
                            }
                        }
                    }
                }
            }
            return checkedTemp
        }
    }

    /**
     * Launches ScanActivity through the host activity of the bridge passed as a parameter, not the
     * class property, using request code 3. The action is written to ControllerDb before
     * launching. A TransactionTooLargeException during the launch is reported with a toast instead
     * of crashing.
     */
    fun startScan(
        target: PojoAction, context: Context,
        parentBridge: ComponentBridge,
        activity: AppCompatActivity,
    ) {
        val intent = Intent(context, ScanActivity::class.java)

        target.label.let {
            // The label is passed as EXTRA_SCANNER_LABEL only when both the raw label and the text
            // resolved by the bridge are non-empty and not the literal "null" in any case.
            if (it.isNotEmpty() && !it.equals("null", ignoreCase = true)) {
                TextFormatter.processStringWithBridge(
                    it,
                    parentBridge,
                    "getScannerLabel"
                ).apply {
                    if (this.isNotEmpty() && !this.equals("null", ignoreCase = true)) {
                        intent.putExtra(
                            "EXTRA_SCANNER_LABEL",
                            this
                        )
                    }
                }
            }
        }
        ControllerDb.writeAction(target)

        try {
            parentBridge.getHostActivity()
                .startActivityForResult(
                    intent,
                    3
                )
        } catch (e: TransactionTooLargeException) {
            AppTools.showToast(context, "Failed open camera, please try again")
        }
    }

    /**
     * A null or empty string removes "scanResult" from globalData. Otherwise the JSON array of
     * string maps is parsed into globalData. Malformed JSON makes Gson throw, and that exception
     * is not caught here.
     */
    fun restoreScanResult(string: String?) {
        if (string == null || string.isEmpty()) {
            PaketDriverV2App.globalData
                .remove("scanResult")
        } else {
            val barType =
                object : TypeToken<ArrayList<HashMap<String, String>>>() {}.type
            val barcodeData =
                Gson()
                    .fromJson<ArrayList<HashMap<String, String>>>(
                        string,
                        barType
                    )
            PaketDriverV2App.globalData["scanResult"] =
                barcodeData
        }
    }


    /**
     * Uses a partial match, so "\\d+" matches "ab12". The pattern is compiled on every call, and
     * an invalid pattern throws.
     */
    fun matchesRegex(regexString: String, value: String): Boolean {
        val regex = Regex(regexString) // Create the regex
        return regex.containsMatchIn(value) // Check if it matches any part
    }

    /**
     * Sorts o in place through AppTools.sortList only when a filter is given and o is a non-empty
     * list. Only the first element is checked for being a Map.
     */
    fun applyFilter(filter: PojoFilter?, o: Any?) {
        if (filter != null) {
            if (o is List<*>) {
                val listV2 = o as List<*>

                if (listV2.isNotEmpty()) {
                    if (listV2[0] is Map<*, *>) {
                        AppTools.sortList(
                            filter,
                            o as MutableList<Any>
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null when the value has no comma. With exactly two parts, type is the second part
     * unchanged. For example, "0812, mobile" gives phone "0812" and type " mobile", with the space
     * kept. The phone part is never trimmed.
     */
    fun parsePhone(value: String): Map<String, String>? {
        return if (value.contains(","))
            value.split(",").let {
                val number = it[0]
                // With three or more parts, the type rejoins every part after the first with
                // commas. Only the first of those parts has its leading space dropped. For
                // example, "0812, home,office" gives type "home,office".
                val type =
                    if (it.size > 2) {
                        val stringBuilder =
                            StringBuilder()
                        for ((count, item) in it.withIndex()) {
                            if (count > 0) {
                                if (count > 1) stringBuilder.append(",$item") else if (item.startsWith(
                                        " "
                                    )
                                ) stringBuilder.append(
                                    item.substringAfter(" ")
                                ) else stringBuilder.append(
                                    item
                                )
                            }
                        }
                        stringBuilder.toString()
                    } else
                        it[1]
                mapOf<String, String>("phone" to number, "type" to type)
            } else {
            null
        }
    }
}
