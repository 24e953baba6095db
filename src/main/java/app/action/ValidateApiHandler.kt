/*
 * Turns a validation response for the awb value read from $inputAwb into a list entry and merges
 * it into $task/UserVar/packageList. If an entry with the same awb exists, its fields are
 * replaced; otherwise the new entry is appended. The entry's listItemContent is an HTML fragment
 * of colored font tags built from the response fields, and the method returns the list's path.
 */
package app.action

import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.sync.DebugLog
import java.util.LinkedHashMap
import java.util.Locale

class ValidateApiHandler(val target: PojoAction, val valueFromData: Any?, val actionHandler: ActionHandler) {
    fun validateApi(): String {
        DebugLog.logDebug(ValidateApiHandler::class.java.simpleName, "handleValidateApi", "handle validate api "+valueFromData)
        // Assumes valueFromData is a map whose detail list has at least one map; any other shape
        // throws from the casts or the index.
        val map = valueFromData as MutableMap<String, Any?>
        val detailArray = map["detail"] as ArrayList<MutableMap<String, Any?>>
        val dataMap = detailArray[0]
        val inputAwb = actionHandler.getData("\$inputAwb", target.asId)
        val awbValue = actionHandler.resolveValue(inputAwb, target)

        val newVar = LinkedHashMap<String, Any?>()
        // A key present with a null value becomes the text "null", which the color checks below
        // treat as invalid.
        var status = if(dataMap.containsKey("status")) dataMap["status"].toString() else ""
        var weight = if(dataMap.containsKey("weight")) dataMap["weight"].toString() else ""
        var dest_code = if(dataMap.containsKey("dest_code")) dataMap["dest_code"].toString() else ""
        var goods_value = if(dataMap.containsKey("goods_value")) dataMap["goods_value"].toString() else ""
        var routing = if(dataMap.containsKey("routing")) dataMap["routing"].toString() else ""

        newVar["id"] = awbValue;
        newVar["awb"] = awbValue;
        newVar["listItemTitle"] = awbValue;

        val stringBuilder = StringBuilder()

        // Status is shown, in red, only when it is not "valid" ignoring case.
        if (status.length > 0)
            if(status.lowercase(Locale.getDefault()) != "valid")
                stringBuilder.append("<font size=\"3\" color=\"red\">$status</font>")

        if (routing.length > 0){
            // Routing is green only when its trimmed, lowercased text is "valid"; anything else,
            // including "null", is red.
            val colorStatus = if(routing.lowercase(Locale.getDefault()).trim() != "valid" || (routing.lowercase(Locale.getDefault()).trim() == "null")) "red" else "#7cb342"
            if (stringBuilder.length > 0) stringBuilder.append(" / ")
            stringBuilder.append("<font color=\"$colorStatus\">$routing</font>")
        }

        // Unlike routing, this always prefixes " / ", so the content can start with it when
        // nothing came before. Example: "3" gives green "3 kg", "0" gives red "0 kg", "null" gives
        // red "null".
        if (weight.length > 0){
            val (txtWeight,colorWeight) = if(weight.length==0) Pair("Berat Kosong","red")
            else if(weight.trim() == "null" || weight.trim() == "0") Pair(if(weight=="null") weight else "$weight kg","red")
            else Pair("$weight kg","#7cb342")
            stringBuilder.append(" / <font color=\"$colorWeight\">$txtWeight</font>")
        }

        if (dest_code.length > 0){
            val (txtDestCode,colorDestCode) = if(dest_code.length==0) Pair("Destination Kosong","red")
            else if(dest_code.trim() == "null") Pair(dest_code,"red")
            else Pair(dest_code,"#7cb342")
            stringBuilder.append(" / <font color=\"$colorDestCode\">$txtDestCode</font>")
        }

        // "null" or "0" is red; any other value is shown unchanged in green.
        if (goods_value.length > 0){
            val (txtGoodsValue,colorGoodsValue) = if(goods_value.trim().length==0) Pair("Value Kosong","red")
            else if(goods_value.trim() == "null"  || goods_value.trim() == "0") Pair(goods_value,"red")
            else Pair(goods_value,"#7cb342")
            stringBuilder.append(" / <font color=\"$colorGoodsValue\">$txtGoodsValue</font>")
        }

        newVar["listItemContent"] = stringBuilder.toString()
        newVar["status"] = status
        newVar["weight"] = weight
        newVar["routing"] = routing
        newVar["dest_code"] = dest_code
        newVar["goods_value"] = goods_value


        var packageList = actionHandler.getData("\$task/UserVar/packageList", target.asId)
        val pckgList = actionHandler.resolveValue(packageList, target)
        var result = mutableListOf<Any>()
        if(pckgList != null){
            result.addAll(pckgList as MutableCollection<Any>)
        }

        // Update the existing entry with the same awb, otherwise append a new one
        var hasFound = false
        // Entries are compared by the text of their awb; each entry must be a mutable map or the
        // cast fails, and putAll changes the matching map object in place.
        for (i in result){
            val dataMap : MutableMap<String, Any?> = i as MutableMap<String, Any?>
            if(dataMap["awb"].toString()==newVar["awb"].toString()){
                dataMap.putAll(newVar)
                hasFound = true
                break
            }
        }

        if(!hasFound){
            result.add(newVar)
        }

        actionHandler.setData("\$task/UserVar/packageList", result)

        DebugLog.logDebug(ValidateApiHandler::class.java.simpleName, "handleValidateApi", "result array "+result)

        return "\$task/UserVar/packageList"
    }
}
