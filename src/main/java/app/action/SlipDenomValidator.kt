/*
 * Checks that bank slip totals, outer and inner bag seal totals, and denomination breakdowns
 * stored in the task variables of an ActionHandler agree with one another, and reshapes
 * denomination and tee bag lists. Most checks read lists of maps from "$task/UserVar/..."
 * variables. They group entries by an OR key plus currency, or by currency alone, sum the amounts,
 * and compare the sums. AppTools does the merging, filtering and grouping. The helpers at the end
 * do the final comparison for the slip, inner seal and denom checks.
 */
package app.action

import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoFilter
import app.paket.mile.pojo.PojoGroupBy
import app.sync.AppTools
import app.sync.DebugLog
import app.ui.component.BaseComponent

/**
 * Slip and denomination amount validation on the task variables of an [ActionHandler].
 */
class SlipDenomValidator(private val actionHandler: ActionHandler) {

    private val TAG = SlipDenomValidator::class.java.simpleName

    /**
     * Returns true without checking when no bank account is set. Otherwise it needs a bank slip
     * list and at least one bag entry. It sums slip amounts per baseOR+currency and bag amounts
     * per orSeal+currency, then lets compareGroupedSlips decide.
     */
    fun checkAllSlips(dataObject: Any?, recordId: Any?): Boolean {
        val bankAccount = actionHandler.resolveVariable("\$task/UserVar/bankAccount")
        // The text "null" is treated the same as a missing value, because variables can hold it as
        // a string.
        if (bankAccount == null || bankAccount == "" || bankAccount == "null") return true

        val slipData   = actionHandler.resolveVariable("\$task/UserVar/bankSlip")
        val outerData  = actionHandler.getVariable("\$task/UserVar/outerBagAmount")
        val innerData  = actionHandler.getVariable("\$task/UserVar/sealInner")

        val orList = ArrayList<Any?>()
        // Outer and inner bag entries are pooled, so each key's bag total is the sum over both
        // lists.
        if (outerData != null && outerData is MutableList<*>) orList.addAll(outerData)
        if (innerData != null && innerData is MutableList<*>) orList.addAll(innerData)

        // A missing or non-list slip variable, or no bag entries at all, fails the check.
        if (slipData == null || slipData == "" || slipData == "null"
            || slipData !is MutableList<*> || orList.size == 0
        ) {
            DebugLog.logDebug(TAG, "allSlipCheck", "bank slip empty or null")
            return false
        }

        // Sum slip amounts per OR number + currency
        val slipGroups  = mutableMapOf<String, MutableMap<String, Any>>()
        for (item in slipData as MutableList<Map<String, Any>>) {
            DebugLog.logDebug(TAG, "allSlipCheck", "itembank slip data$item")
            // The key concatenates the two values with no separator. For example, baseOR "OR1" and
            // currency "USD" give "OR1USD".
            val or = "${item["baseOR"]}${item["currency"]}"
            val cur = if (slipGroups.containsKey(or))
                // A missing or non-numeric amount counts as 0 because toLongOrNull returns null.
                // For example, slips {OR1, USD, 100} and {OR1, USD, "50"} accumulate to 150 under
                // "OR1USD".
                slipGroups[or]!!["amount"].toString().toLongOrNull() ?: 0L
            else {
                slipGroups[or] = mutableMapOf()
                0L
            }
            slipGroups[or]!!["amount"] = (item["amount"].toString().toLongOrNull() ?: 0L) + cur
        }
        DebugLog.logDebug(TAG, "allSlipCheck", "bankslip grouped $slipGroups")

        // Sum bag amounts per OR seal + currency
        val bagGroups = mutableMapOf<String, MutableMap<String, Any>>()
        // Bags are keyed by orSeal+currency so their keys line up with the slip keys built from
        // baseOR+currency.
        for (item in orList as ArrayList<MutableMap<String, Any>>) {
            val or = "${item["orSeal"]}${item["currency"]}"
            val cur = if (bagGroups.containsKey(or))
                bagGroups[or]!!["amount"].toString().toLongOrNull() ?: 0L
            else {
                bagGroups[or] = mutableMapOf()
                0L
            }
            bagGroups[or]!!["amount"] = (item["amount"].toString().toLongOrNull() ?: 0L) + cur
        }
        DebugLog.logDebug(TAG, "allSlipCheck", "or bag grouped $bagGroups")

        return compareGroupedSlips(slipGroups, bagGroups)
    }

    /**
     * Finds the bag whose id text equals itemId and checks that the inner seals carrying that
     * bag's bagSeal add up to its amount. Returns false if either list is null or no bag matches.
     * A non-numeric bag amount throws NumberFormatException.
     */
    fun checkInnerSeal(sealBag: Any?, sealInner: Any?, itemId: String): Boolean {
        if (sealBag == null || sealInner == null) return false
        val bags  = sealBag as ArrayList<HashMap<String, Any>>
        val inner = sealInner as ArrayList<HashMap<String, Any>>
        DebugLog.logDebug(TAG, "checkInnerSealValidation", "item id $itemId \nsealBag $bags \nsealInner $inner")

        val bag = bags.firstOrNull { it["id"].toString() == itemId } ?: return false
        return checkInnerSealSum(inner, bag["amount"].toString().toLong(), bag["bagSeal"].toString())
    }

    /**
     * Merges "$temp/bankSlip" with the stored slips by id when stored slips exist, then takes the
     * slip whose id equals the action tag. It totals every slip with that slip's baseOR in that
     * slip's currency and totals the bag entries whose orSeal equals the same baseOR. The check
     * passes when the slip total does not exceed the bag total. For example, slips of 300 and 200
     * against a bag total of 600 give 500 <= 600, so the result is true.
     */
    fun checkCurrentSlip(dataBankSlipDB: Any?, sealBag: Any?): Boolean {
        val slipDb = if (dataBankSlipDB == null || dataBankSlipDB == "" || dataBankSlipDB == "null") null
        else dataBankSlipDB as MutableList<Map<String, Any>>

        val bankSlipTemp  = actionHandler.resolveVariable("\$temp/bankSlip")
        val mergeSlip = if (slipDb == null) bankSlipTemp as MutableList<Map<String, Any>>
        else AppTools.mergeListsByKey(bankSlipTemp as MutableList<Map<String, Any>>, slipDb, "id")

        val slipUsed   = mergeSlip.firstOrNull { it["id"].toString() == actionHandler.getActionTag() }
        DebugLog.logDebug(TAG, "currentSlipCheck", "slip used $slipUsed")

        // The !! throws NullPointerException when no merged slip has an id matching the action
        // tag.
        val totalOR = slipUsed!!["baseOR"].toString()
        val currency = slipUsed["currency"].toString()

        val slipFiltered = AppTools.applyFilters(
            listOf(PojoFilter().apply {
                this.key = "baseOR"
                this.operator = ""
                this.value = totalOR
            }), mergeSlip
        )
        DebugLog.logDebug(TAG, "currentSlipCheck", "filter slip by or contoso custom $slipFiltered")

        // groupItems returns a map keyed by currency. If the selected currency has no group, the
        // method returns false.
        val slipGroup = AppTools.groupItems(slipFiltered, "currency", "SUM", "amount")[currency] ?: return false
        val slipAmount = slipGroup["amount"].toString().toLong()
        DebugLog.logDebug(TAG, "currentSlipCheck", "total amount $totalOR")

        val bagFiltered = AppTools.applyFilters(
            listOf(PojoFilter().apply {
                this.key = "orSeal"
                this.operator = ""
                this.value = totalOR
            }), sealBag as MutableList<Map<String, Any>>
        )
        // If no bag entry matches this OR and currency, the method returns false instead of
        // comparing against zero.
        val bagGroup = AppTools.groupItems(bagFiltered, "currency", "SUM", "amount")[currency] ?: return false
        val bagAmount = bagGroup["amount"].toString().toLong()

        DebugLog.logDebug(TAG, "currentSlipCheck", "total bank slip $slipAmount total from bag $bagAmount")
        return slipAmount <= bagAmount
    }

    /**
     * dataObject is the seal bag list. Outer and inner entries are kept only when their bagSeal
     * equals some seal bag id and their amount is above zero. The kept entries are then checked
     * against the denom data in dataValue. Returns false when dataObject is null or both bag
     * variables are null.
     */
    fun checkDenom(dataObject: Any?, dataValue: ArrayList<HashMap<String, Any>>): Boolean {
        if (dataObject == null) return false
        val sealBags = dataObject as ArrayList<HashMap<String, Any>>
        val outer    = actionHandler.resolveVariable("\$task/UserVar/outerBagAmount")
        val inner    = actionHandler.resolveVariable("\$task/UserVar/sealInner")
        DebugLog.logDebug(TAG, "contosoDenomCheck", "item id data outer bag amount $outer ")

        if (outer == null && inner == null) return false

        val sealBag = ArrayList<HashMap<String, Any>>()
        if (outer is ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            val outerList = outer as ArrayList<HashMap<String, Any>>

            val filtered = ArrayList<HashMap<String, Any>>().apply {
                for (item in outerList) {
                    if (sealBags.any {
                            // A missing amount counts as 0, so the entry is dropped by the > 0
                            // test. A non-numeric amount throws NumberFormatException.
                            val amount = item["amount"] ?: 0L
                            val amountValue = amount.toString().toLong()
                            // The id is converted to a String but bagSeal is not. A bagSeal stored
                            // as a number never equals the id text, so that entry is dropped.
                            it["id"].toString() == item["bagSeal"] && amountValue > 0
                        })
                        add(item)
                }
            }
            DebugLog.logDebug(TAG, "contosoDenomCheck", "item id sealBag $outerList \ndenom $dataValue")
            DebugLog.logDebug(TAG, "contosoDenomCheck", "item id sealBag 2 $filtered \ndenom $dataValue")

            sealBag.addAll(filtered)
        }

        if (inner is ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            val innerList = inner as ArrayList<HashMap<String, Any>>

            val filtered = ArrayList<HashMap<String, Any>>().apply {
                for (item in innerList) {
                    if (sealBags.any {
                            val amount = item["amount"] ?: 0L
                            val amountValue = amount.toString().toLong()
                            it["id"].toString() == item["bagSeal"] && amountValue > 0
                        })
                        add(item)
                }
            }
            DebugLog.logDebug(TAG, "contosoDenomCheck", "item id sealBag 3$innerList")
            DebugLog.logDebug(TAG, "contosoDenomCheck", "item id sealBag 4 $filtered")

            sealBag.addAll(filtered)
        }
        DebugLog.logDebug(TAG, "contosoDenomCheck", "item id sealBag 5 $sealBag")

        return validateBagAndDenom(sealBag, dataValue)
    }

    /**
     * Each row's nominal has its " (notes)" or " (coin)" suffix and all dots and commas removed,
     * and is then parsed. A row fails when its amount is not a whole multiple of the nominal. For
     * example, "50.000 (notes)" becomes 50000, so an amount of 150000 passes and 120000 fails.
     * Rows with no amount or an empty amount are skipped.
     */
    fun checkDenomDivisible(dataFrom: ArrayList<LinkedHashMap<String, Any?>>): Boolean {
        for (item in dataFrom) {
            // The cast throws ClassCastException if nominal is absent or not a String. A nominal
            // that parses to 0 throws ArithmeticException on the modulo.
            var nominal = item["nominal"] as String
            nominal = nominal.replace(" (notes)", "").replace(" (coin)", "")
                .replace(".", "").replace(",", "").trim()
            val nominalValue = nominal.toLong()
            if (item.containsKey("amount")
                && item["amount"].toString().isNotEmpty()
                && item["amount"].toString().toLong() % nominalValue != 0L
            ) return false
        }
        return true
    }

    /**
     * Flattens the orSeal/denomList entries of the denom data into one denom list.
     */
    fun restructureDenom(): Any? {
        // Returns null when denomData is missing, blank, the text "null", or not a list.
        val denomData = actionHandler.getVariable("\$task/UserVar/denomData")
        if (denomData == null || denomData == "" || denomData == "null") return null
        DebugLog.logDebug(TAG, "getReStructureDenom", "denom data $denomData")
        if (denomData !is MutableList<*>) return null

        DebugLog.logDebug(TAG, "getReStructureDenom", "denom data is mutable list" )
        val denomJSON = ArrayList<Map<String, Any?>>()
        for (item in denomData as MutableList<Map<String, Any>>) {
            // Entries without a list under denomList are skipped, and inner denom items without an
            // amount key are skipped too. Skipped entries simply contribute nothing to the result.
            if (!item.containsKey("denomList") || item["denomList"] == null
                || item["denomList"] !is MutableList<*>) continue
            val denomList = item["denomList"] as MutableList<Map<String, Any>>
            val orSeal    = item["orSeal"]

            for (denomItem in denomList) {
                if (!denomItem.containsKey("amount")) continue
                val objectData = LinkedHashMap<String, Any?>().apply {
                    // The id concatenates orSeal, the denom item id and the outer entry id with no
                    // separator. For example, "S1", 3 and 9 give "S139".
                    this["id"] = "$orSeal${denomItem["id"]}${item["id"]}"
                    this["orSeal"] = orSeal
                    this["type"] = denomItem["currency_type"]
                    this["pcs"] = denomItem["currency_type"]
                    // Notes get an empty typeCoin; any other currency_type gets " Y".
                    this["typeCoin"] = if (denomItem["currency_type"].toString() == "notes") "" else " Y"
                    this["currency"] = denomItem["currency_id"]
                    val objAmt    = AppTools.parseLongFromText(denomItem["amount"].toString())
                    val objDenom  = AppTools.parseLongFromText(denomItem["nominal"].toString())
                    this["amount"] = objAmt
                    this["denom"] = objDenom
                    // pcs is integer division, so the remainder is dropped. For example, 250000 /
                    // 50000 gives 5. A denom that parses to 0 throws ArithmeticException.
                    this["pcs"] = objAmt / objDenom
                }
                denomJSON.add(objectData)
            }
        }
        DebugLog.logDebug(TAG, "getReStructureDenom", "isi denom result $denomJSON")
        return denomJSON
    }

    /** Denom list with pcs computed from listItemContent and denom. */
    fun restructureDeletedDenom(): Any? {
        // Writes pcs = listItemContent / denom into each map of the variable's list in place. The
        // returned list holds those same map objects, so the task variable sees the change. For
        // example, a listItemContent of 300000 with a denom of 100000 gives a pcs of 3.
        val denomList = actionHandler.getVariable("\$task/UserVar/denom") ?: return null
        if (denomList !is MutableList<*>) return null

        val newDenom = ArrayList<MutableMap<String, Any?>>()
        for (item in denomList as MutableList<MutableMap<String, Any?>>) {
            val objDenom = AppTools.parseLongFromText(item["denom"].toString())
            item["pcs"] = AppTools.parseLongFromText(item["listItemContent"].toString()) / objDenom
            newDenom.add(item)
        }
        DebugLog.logDebug(TAG, "getReStructureDenomDel", "isi denom result $newDenom")
        return newDenom
    }

    /**
     * Restructures tee bag data.
     * Produces a flat denom list with unique IDs and parsed amounts.
     */
    fun restructureTeeBag(): Any? {
        // Numbers denom items 1, 2, 3, … across all bags in iteration order, so ids are unique
        // within one call but restart on every call. Each item gets its bag's sealNumber as
        // sealBag and parsed long amount and denom values. The items are modified in place.
        val teeBagData = actionHandler.getVariable("\$task/UserVar/teeBagData") ?: return null
        if (teeBagData !is MutableList<*>) return null

        val newDenom  = ArrayList<MutableMap<String, Any?>>()
        var counter  = 0

        for (item in teeBagData as MutableList<MutableMap<String, Any>>) {
            val sealNumber  = item["sealNumber"]
            // The cast throws if an entry has no denomList or a non-list value there.
            val denomList   = item["denomList"] as MutableList<MutableMap<String, Any?>>

            for (denomItem in denomList) {
                counter++
                denomItem["id"] = counter as Any
                denomItem["sealBag"] = sealNumber
                denomItem["amount"] = AppTools.parseLongFromText(denomItem["amount"].toString()) as Any
                denomItem["denom"] = AppTools.parseLongFromText(denomItem["denom"].toString()) as Any
                newDenom.add(denomItem)
            }
        }
        DebugLog.logDebug(TAG, "getReStructureTeeBagFlm", "isi denom teebag $newDenom")
        return newDenom
    }

    /**
     * Sums the outer and inner bag amounts whose orSeal matches the "$cbOrData" filter, grouped by
     * currency. The currency comes from getValue2 of the component held in "$currencyText". The
     * method subtracts the bank slip total for the same OR and currency and returns the result as
     * text. For example, bags totalling 1000 and slips totalling 700 return "300". With no slip
     * group for that currency, it returns "1000".
     */
    fun getSlipValueDifference(): String {
        val outerData = actionHandler.getVariable("\$task/UserVar/outerBagAmount")
        val innerData = actionHandler.getVariable("\$task/UserVar/sealInner")

        val orList = ArrayList<Any>().apply {
            this.add(PojoFilter().apply {
                this.key = "orSeal"
                this.value = "\$cbOrData"
            })
        }
        val filterResult = ArrayList<Any>()
        if (outerData != null && outerData is MutableList<*>) filterResult.addAll(outerData as MutableList<Any>)
        if (innerData != null && innerData is MutableList<*>) filterResult.addAll(innerData as MutableList<Any>)

        // The filter value is the variable reference "$cbOrData", and actionHandler is passed
        // along with it to filterList.
        val sealBagFiltered = AppTools.filterList(
            orList as List<PojoFilter>, filterResult as MutableList<Map<String, Any>>, actionHandler
        )

        val objGroup = PojoGroupBy("currency", "\$currencyText", "SUM", "amount")
        val sealBagAmountGroup = AppTools.groupItems(
            sealBagFiltered,
            objGroup.key, objGroup.operation, objGroup.fieldToOperate
        )

        DebugLog.logDebug(TAG, "getValueOfSlip", "amount of value change v 2 from contoso slip value 2 ${objGroup.value}")

        var bagCurrency = ""
        var valueSlipBag: Long = 0

        val objValue = actionHandler.getVariable(objGroup.value)
        if (objValue != null && objValue.toString().isNotEmpty()) {
            bagCurrency = (objValue as BaseComponent).getValue2().toString()
            DebugLog.logDebug(TAG, "getValueOfSlip", "amount of value change v 2 from contoso slip value $bagCurrency")
            // If the currency has no bag group or the sum is not numeric, the catch sets the bag
            // value to 0.
            valueSlipBag = try {
                (sealBagAmountGroup[bagCurrency] as HashMap<String, Any>)[objGroup.fieldToOperate]
                    .toString().toLong()
            } catch (e: Exception) { 0 }
        }
        DebugLog.logDebug(TAG, "getValueOfSlip", "amount of value change v 2 from contoso slip value $valueSlipBag")

        var bankSlipList = actionHandler.getVariable("\$task/UserVar/bankSlip")
        // A missing bank slip variable becomes an empty list, so the difference falls back to the
        // bag total.
        if (bankSlipList == null || bankSlipList == "" || bankSlipList == "null")
            bankSlipList = ArrayList<Any>()

        val objBankFilter1 = PojoFilter().apply {
            this.key = "baseOR"
            this.value = "\$cbOrData"
        }
        val bankSlipFilter = AppTools.filterList(
            listOf(objBankFilter1), bankSlipList as MutableList<Map<String, Any>>, actionHandler
        )

        val objGroupBank = PojoGroupBy("currency", "\$currency", "SUM", "amount")
        val bankSlipAmountGroup = AppTools.groupItems(
            bankSlipFilter,
            objGroupBank.key, objGroupBank.operation, objGroupBank.fieldToOperate
        )

        val valueDiff: Long
        // The slip total is subtracted only when a currency component was read and slips exist for
        // that currency. If bagCurrency stayed blank, the else branch applies.
        if (objValue != null && objValue.toString().isNotEmpty() && bankSlipAmountGroup[bagCurrency] != null) {
            DebugLog.logDebug(TAG, "getValueOfSlip", "amount of value change v 2 from contoso slip currency $bagCurrency")
            val getBankSlipData = bankSlipAmountGroup[bagCurrency] as MutableMap<String, Any?>
            val valueBankSlip   = getBankSlipData[objGroupBank.fieldToOperate].toString().toLong()
            valueDiff = valueSlipBag - valueBankSlip
        } else {
            valueDiff = valueSlipBag
        }
        return valueDiff.toString()
    }

    // ── Validation helpers ──────────────────────────────────────────────────────

    fun compareGroupedSlips(
        slipGroups: MutableMap<String, MutableMap<String, Any>>,
        bagGroups: Map<String, MutableMap<String, Any>>
    ): Boolean {
        // Every bag key must exist among the slip keys with an identical amount text. Slip keys
        // that have no bag counterpart are not checked. Both sides hold Long sums built the same
        // way, so 150 and 150 compare equal as strings.
        for ((key, value) in bagGroups) {
            if (!slipGroups.containsKey(key))
                return false
            else if (value["amount"].toString() != slipGroups[key]!!["amount"].toString())
                return false
        }
        return true
    }

    fun checkInnerSealSum(
        sealInner: ArrayList<HashMap<String, Any>>,
        amountToCompare: Long,
        bagSeal: String
    ): Boolean {
        // bagSeal is matched with ==, so the entry's value must equal the given String. If nothing
        // matches, the sum is 0, which passes only when amountToCompare is also 0.
        val result = sealInner.filter { it["bagSeal"] == bagSeal }
        var sum = 0L
        // Each matched amount is parsed with toLong, so a missing or non-numeric amount throws
        // NumberFormatException.
        result.forEach { sum += it["amount"].toString().toLong() }
        DebugLog.logDebug(TAG, "sealInnerSum", "inner seal check $sum == $amountToCompare")
        return sum == amountToCompare
    }

    fun validateBagAndDenom(
        bagList: List<HashMap<String, Any>>,
        denomList: ArrayList<HashMap<String, Any>>
    ): Boolean {
        DebugLog.logDebug(TAG, "validateBagAndDenom", "sealbag group 1 $bagList")
        // Bags are grouped by currency, and the denom rows below are grouped by currency_id. Both
        // grouped results are then read through their amount entry.
        val sealBagGroup = AppTools.groupItems(bagList.toMutableList(), "currency", "SUM", "")
        DebugLog.logDebug(TAG, "validateBagAndDenom", "sealbag group 3 $sealBagGroup")

        val sealBagFlat = ArrayList<HashMap<String, Any>>()
        for (item in denomList) {
            // Only denom entries that have a denomList contribute rows. The cast throws if that
            // value is not an ArrayList.
            if (item.containsKey("denomList")) {
                val data = item["denomList"] as ArrayList<HashMap<String, Any>>
                sealBagFlat.addAll(data)
            }
        }
        val sealBagFlatGroup = AppTools.groupItems(sealBagFlat, "currency_id", "SUM", "")

        DebugLog.logDebug(TAG, "validateBagAndDenom", "sealbag group 2 $sealBagGroup")
        DebugLog.logDebug(TAG, "validateBagAndDenom", "denom group $sealBagFlatGroup")
        // A different number of currencies on the two sides fails at once, so a currency present
        // on only one side never passes.
        if (sealBagGroup.size != sealBagFlatGroup.size) return false

        for ((key, value) in sealBagGroup) {
            val denomGroup = sealBagFlatGroup[key]
            // Each bag currency needs a denom group with an equal amount. For example, a USD bag
            // total of 500 matches denom rows of 200 and 300.
            if (denomGroup == null
                || value["amount"].toString().toLong() != denomGroup["amount"].toString().toLong()
            ) return false
        }
        return true
    }
}
