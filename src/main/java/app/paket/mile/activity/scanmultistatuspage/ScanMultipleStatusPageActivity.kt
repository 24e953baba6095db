/*
 * Lets a user move a batch of codes through successive status steps and returns every code with
 * the status it got. Items arrive as JSON in the intent extra "EXTRA_TARGET_VALUE" and status
 * choices in "EXTRA_TARGET_SUGGESTION". loadInitialItems must run before loadSuggestions, because
 * the spinner's starting options and selection depend on allItems and initialStatus. Each submit
 * stamps the checked rows with the spinner's status and the current stepIndex, then shows the rows
 * for the next step. Back undoes one step. When the adapter reports all rows done, status labels
 * are turned into their values and allItems goes back as JSON under "result".
 */
package app.paket.mile.activity.scanmultistatuspage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.ScanActivity
import app.paket.mile.base.BaseToolbarActivity
import app.paket.mile.customview.MyButton
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.sync.AppTools
import app.sync.DebugLog
import com.google.gson.Gson
import com.google.gson.JsonArray
import unnamed.CodeListAdapter

class ScanMultipleStatusPageActivity : BaseToolbarActivity(), TextWatcher {
    /**
     * Full option list in the order the suggestions gave, kept so filterStatusOptions can restore
     * that order after options are removed and re-added.
     */
    private val originalCodes = ArrayList<String>()
    /**
     * Backs spinnerAdapter, so it is changed in place and each change needs
     * spinnerAdapter.notifyDataSetChanged to reach the spinner.
     */
    private var statusOptions = ArrayList<String>()
    private val suggestions = mutableListOf<Map<String, Any>>()
    lateinit var rvListCodeAdapter: CodeListAdapter
    private val spinnerAdapter = ArrayAdapter<String>(
        PaketDriverV2App.instance.applicationContext,
        R.layout.spinner_default, statusOptions
    )
    /**
     * Maps each suggestion label to the suggestion's "value", or to "" when it has none; used only
     * when finishing.
     */
    private val labelValueMap = mutableMapOf<Any,Any>()
    /**
     * Entry i is the status label applied at step i; back navigation and revisiting a step read
     * from it.
     */
    private var stepHistory = mutableListOf<String>()
    /**
     * The same list instance the adapter holds, so refreshList clears and refills it instead of
     * replacing it.
     */
    private val visibleItems = mutableListOf<MutableMap<String, Any>>()
    /**
     * Every distinct id, including scanned ones; only this list is serialized on finish.
     */
    private val allItems = mutableListOf<MutableMap<String, Any>>()
    private var stepIndex = 0; // Track current step
    private var currentStatus = ""; // Status shown at the current step
    private val indexStepKey = "indexStep";
    private val statusKey = "status";
    private val statusLabelKey = "statusLabel";
    /**
     * Status of the first step-0 item that has one, used to preselect the spinner.
     */
    private var initialStatus = "";

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    override fun getToolbar(): Toolbar {
        return findViewById<View>(ViewIds.scanMultiToolbar) as Toolbar
    }

    override fun getLayoutId(): Int { return R.layout.activity_scan_multiple_status_page }

    private fun setupViews() {
        loadInitialItems()
        loadSuggestions()

        (findViewById<View>(ViewIds.submitButton) as MyButton).setOnClickListener { v: View -> this.onSubmitClick(v) }

        (findViewById<View>(ViewIds.codeInput) as MyEditText).addTextChangedListener(this)
        (findViewById<View>(ViewIds.scanButton) as MyButton).setOnClickListener { v: View -> this.onScanClick(v) }

        updateCountText()
        val checkAll = findViewById<AppCompatCheckBox>(ViewIds.checkAllBox)
        checkAll.setOnCheckedChangeListener(checkAllListener)
    }

    /**
     * Marks each visible row checked or unchecked and redraws the list.
     */
    val checkAllListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        DebugLog.logDebug("Scanmultistatus", "checkall", "listcode size ${visibleItems.size}")
        for (item in visibleItems) {
            item["listItemChecked"] = isChecked
        }
        rvListCodeAdapter.notifyDataSetChanged()
    }

    private fun loadInitialItems() {
        // Any exception while parsing or normalizing is swallowed by the catch below, and the
        // screen opens with the items added so far.
        val stringValue = intent.getStringExtra("EXTRA_TARGET_VALUE") ?: ""

        try {
            if(stringValue != "\"null\"" && stringValue != "null") {
                DebugLog.logDebug("scanmultiplestatuspageactivity", "initview", stringValue.toString())
                val items = AppTools.fromJson2(stringValue,List::class) as MutableList<MutableMap<String, Any>>

                for (item in items) {
                    // A value such as 2.0 becomes step 2, and a missing or non-numeric value
                    // becomes step 0, so every item leaves this loop with an Int step.
                    val stepValue = item[indexStepKey].toString().toDoubleOrNull();
                    item[indexStepKey] = (stepValue ?:0.0).toInt()

                    // While the screen is open "status" holds the display label; submit turns it
                    // back into a value when finishing.
                    if(item.containsKey(statusLabelKey)){
                        item[statusKey] = item[statusLabelKey].toString()
                        item.remove(statusLabelKey)
                    }
                }

                // Sort ascending by step index
                val items2 = items.sortedWith(
                    Comparator<Map<String, Any>> { a, b ->
                        compareValues(a[indexStepKey].toString().toInt(), b[indexStepKey].toString().toInt())
                    }
                )

                // Ids seen so far, so after the sort only the first, lowest-step copy of a
                // duplicated id is kept.
                val alreadyCheck = ArrayList<String>()

                for(item in items2){
                    val itemId = item["id"].toString();
                    if(alreadyCheck.indexOf(itemId) == -1){
                        alreadyCheck.add(itemId)
                        allItems.add(item)
                        // Only step-0 items start visible; later-step items stay hidden in
                        // allItems until their step is reached.
                        if(!item.containsKey(indexStepKey) || item.containsKey(indexStepKey) && item[indexStepKey].toString().toInt() == 0){
                            visibleItems.add(item)
                            if(item.containsKey(statusKey) && initialStatus.isBlank()) {
                                initialStatus = item[statusKey].toString()
                            }
                        }

                        // History follows the sorted step order, so statuses at steps 0 "A", 1
                        // "B", 1 "B" and 2 "C" give [A, B, C].
                        if(item.containsKey(statusKey) && !stepHistory.contains(item[statusKey])){
                            stepHistory.add(item[statusKey].toString())
                        }
                    }
                }

                alreadyCheck.clear()
            }
        }catch (e: Exception){

        }

        // The adapter receives visibleItems itself, so later changes to that list show after a
        // notify call.
        rvListCodeAdapter = CodeListAdapter(this,visibleItems, this)
        val lm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        (findViewById<View>(ViewIds.listCodeRecycler) as RecyclerView).layoutManager = lm
        (findViewById<View>(ViewIds.listCodeRecycler) as RecyclerView).adapter = rvListCodeAdapter
        stepIndex = 0
    }

    private fun loadSuggestions() {
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_list)
        val stringValue = intent.getStringExtra("EXTRA_TARGET_SUGGESTION") ?: ""
        val list = Gson().fromJson(stringValue, JsonArray::class.java)
        for (suggestion in list.toList()) {
            val map = mutableMapOf<String, Any>()
            // For a suggestion {"label":"Delivered","value":"D"}, the map gets both keys and
            // "Delivered" becomes an option mapped to "D"; a suggestion with both
            // "suggestionLabel" and "label" adds two options.
            suggestion.asJsonObject.keySet().forEach { key ->
                val statusId = suggestion.asJsonObject.get(key)
                map[key] = statusId

                val statusId2 : String = if(suggestion.asJsonObject.has("value")) suggestion.asJsonObject.get("value").asString else ""

                if (key == "suggestionLabel" && suggestion.asJsonObject[key].asString.isNotEmpty()) {
                    if(suggestion.asJsonObject[key].asString.isNotEmpty()) {
                        labelValueMap[suggestion.asJsonObject[key].asString] = statusId2
                        statusOptions.add(suggestion.asJsonObject[key].asString)
                    }
                } else {
                    if (key == "label" && suggestion.asJsonObject[key].asString.isNotEmpty()) {
                        if(suggestion.asJsonObject[key].asString.isNotEmpty()) {
                            labelValueMap[suggestion.asJsonObject[key].asString] = statusId2
                            statusOptions.add(suggestion.asJsonObject[key].asString)
                        }
                    }
                }
            }
            suggestions.add(map)
        }

        // Snapshot of the ordered options before already-used statuses are dropped.
        originalCodes.addAll(statusOptions)
        // Statuses that items already carry at steps above 0 are removed from the choices.
        if(initialStatus.isNotBlank()) {
            for (item in allItems) {
                val stepValue = item[indexStepKey].toString().toInt()
                val statusValue = item[statusKey]
                if (stepValue > 0 && statusValue != null && statusValue.toString().isNotBlank()) {
                    statusOptions.remove(statusValue);
                }
            }
        }

        (findViewById<View>(ViewIds.statusSpinner) as Spinner).adapter = spinnerAdapter
        // Sets the first selection just before the spinner draws, then removes this listener so it
        // runs once; returning false cancels that draw pass. indexOf gives -1 when initialStatus
        // is not an option.
        findViewById<View>(ViewIds.statusSpinner).viewTreeObserver?.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if(initialStatus.isNotBlank()) {
                        (findViewById<View>(ViewIds.statusSpinner) as Spinner).setSelection(statusOptions.indexOf(initialStatus));
                    }else{
                        (findViewById<View>(ViewIds.statusSpinner) as Spinner).setSelection(0);
                    }

                    findViewById<View>(ViewIds.statusSpinner).viewTreeObserver?.removeOnPreDrawListener(this)
                    return false
                }
            })

    }

    private fun onSubmitClick(view: View?) {
        submit()
    }

    private fun onScanClick(view: View?) {
        openScanner()
    }

    private fun submit() {

        // With no rows at all, finishes at once and returns allItems unchanged.
        if(rvListCodeAdapter.data.size == 0){
            finishWithResult()
        }else if(rvListCodeAdapter.hasCheckedItem()){
            // When only one status is left, every row must be checked before it can be applied.
            if (statusOptions.size == 1 && rvListCodeAdapter.getUncheckedItems().size > 0){
                AppTools.showToast(this, "Silahkan pilih semua awb terlebih dahulu")
            }else {
                // Order matters: advancing sets currentStatus, addCurrentStatus puts it back into
                // the options, and refreshList then filters rows and the spinner by it.
                applyStatusAndAdvance()
                addCurrentStatus();
                refreshList()
                if (rvListCodeAdapter.isAllTempChecked()) {
                    for (item in allItems) {
                        item.remove("tempListItemChecked")
                        // This runs before the next line, so the lookup there still sees the
                        // label. For example "Delivered" becomes statusLabel "Delivered" and
                        // status "D"; a label not in labelValueMap becomes "".
                        item[statusLabelKey] = if (item.containsKey(statusKey)) item[statusKey].toString() else ""
                        item[statusKey] = if (labelValueMap.containsKey(item[statusKey])) labelValueMap[item[statusKey]]!! else ""
                    }
                    finishWithResult()
                }
            }
        }else{
            AppTools.showToast(this, "Silahkan pilih awb terlebih dahulu")
        }
    }

    private fun openScanner() {
        val scanIntent = Intent(this, ScanActivity::class.java)
        try {
            // Request code 3 is the one onActivityResult checks.
            startActivityForResult(scanIntent, 3)
        } catch (e: TransactionTooLargeException) {
            AppTools.showToast(this,"Failed open camera, please try again")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode ==3 && resultCode == Activity.RESULT_OK) {
            if (data != null){
                if(data.hasExtra("EXTRA_SCAN_RESULT")) {
                    val result = data.getStringExtra("EXTRA_SCAN_RESULT")
                    // An accepted code reopens the scanner for continuous scanning; a blank or
                    // rejected code ends the loop.
                    if(addScannedCode((result ?: "").trim())){
                        openScanner()
                    }
                }
            }else{
                AppTools.showToast(this,"Data tidak terbaca")
            }

        }
    }

    private fun addScannedCode(scannedCode: String?): Boolean {
        if(!scannedCode.isNullOrBlank()) {
            // A true result only refreshes the count; on false the code is rejected if allItems
            // already has it, otherwise it is added as a new row.
            val scan = rvListCodeAdapter.checkItem(scannedCode)
            val editText = findViewById<View>(ViewIds.codeInput) as MyEditText
            editText.setText("")
            if (!scan) {

                // Ids are compared as stored, so a scanned string matches only an id held as an
                // equal String.
                var findItem = allItems.find { it["id"] == scannedCode}

                if(findItem != null)  {
                    AppTools.showToast(this,"Data sudah di beri status ${findItem!!["status"]}")
                    return false
                }

                // A new row has no status or step, so refreshList keeps it visible at every step
                // until a status is applied.
                val item = mutableMapOf<String, Any>(
                    "id" to scannedCode,
                    "listItemSubTitle" to scannedCode,
                    "listItemChecked" to true
                )

                allItems.add(item)
                visibleItems.add(item)

                rvListCodeAdapter.notifyItemInserted(visibleItems.size - 1)
                updateCountText()
            } else {
                updateCountText()
            }
            return true
        }
        return false
    }

    /**
     * Shows "checked / visible", for example "3 / 5"; the flag counts whether it is stored as a
     * Boolean or as the string "true".
     */
    fun updateCountText() {

        val checkedItems = ArrayList<MutableMap<String, Any>>()
        for(item in visibleItems){
            val itemChecked = if(item.containsKey("listItemChecked") && item["listItemChecked"].toString().toBoolean()) true else false;
            DebugLog.log("${item}=${itemChecked}")
            if(itemChecked) checkedItems.add(item)
        }
        val countView = findViewById<View>(ViewIds.countText) as MyTextView?
        if (countView != null) {
            countView.text = checkedItems.size.toString() + " / " + visibleItems.size
        }
    }

    /**
     * Keeps only options also in originalCodes, in that order: originalCodes [A, B, C] with
     * statusOptions [C, A] gives [A, C].
     */
    private fun filterStatusOptions(){
        val statusFiltered = ArrayList<String>()
        for (status in originalCodes) {
            if (statusOptions.indexOf(status) > -1 ) {
                statusFiltered.add(status)
            }
        }
        statusOptions.clear()
        statusOptions.addAll(statusFiltered)
        statusFiltered.clear()
    }

    private fun addCurrentStatus(){
        // Re-adds the next step's status when it was removed earlier, so refreshList can select
        // it.
        if(currentStatus.isNotBlank() && statusOptions.indexOf(currentStatus) == -1) {
            statusOptions.add(currentStatus);
            filterStatusOptions()
            spinnerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Checked rows get the selected status, the current stepIndex and a temporary done mark.
     * Unchecked rows lose all three so they show again at the next step.
     */
    private fun applyStatusAndAdvance(){
        val checkedItems = rvListCodeAdapter.getCheckedItems()
        val uncheckedItems = rvListCodeAdapter.getUncheckedItems()
        val selectedStatus = (findViewById<View>(ViewIds.statusSpinner) as Spinner).selectedItem.toString()

        for (item in checkedItems) {
            item[statusKey] = selectedStatus
            val findItem = allItems.find { it["id"] == item["id"]}

            if(findItem != null) {
                findItem!![statusKey] = selectedStatus
                findItem!![indexStepKey] = stepIndex
                findItem["tempListItemChecked"] = true
            }
        }

        for (item in uncheckedItems) {
            val findItem = allItems.find { it["id"] == item["id"]}

            if(findItem != null)  {
                findItem!!.remove(statusKey)
                findItem!!.remove(indexStepKey)
                findItem.remove("tempListItemChecked")
            }
        }

        stepIndex++

        val nextStatus = if(stepHistory.size > stepIndex) stepHistory[stepIndex] else ""

        // Records the selected status at the step just left, appending for a new step or
        // overwriting on a revisit. History [A, B] at step 1 with C selected becomes [A, C].
        if(!stepHistory.contains(selectedStatus)) {
            if(stepIndex - 1 == stepHistory.size){
                stepHistory.add(selectedStatus)
            }else{
                stepHistory[stepIndex - 1] = selectedStatus
            }
        }

        currentStatus = nextStatus
    }

    /**
     * A row is shown when it has no status or its status equals currentStatus, and it starts
     * checked only in the second case. With currentStatus "" only rows without a status show, all
     * unchecked.
     */
    private fun refreshList() {
        visibleItems.clear()

        val filterItems = ArrayList<MutableMap<String, Any>>()

        for (item in allItems) {
            val showItem = if (item.containsKey(statusKey) && item[statusKey].toString() != currentStatus) false else true
            if(showItem) filterItems.add(item)
        }

        for (item in filterItems) {
            DebugLog.logDebug("scanmultiplestatuspage","setuplistcodeshowed","$item = $currentStatus")
            item["listItemChecked"] = if(item.containsKey("status")) item["status"].toString() == currentStatus else false
            item.remove("tempListItemChecked")
        }

        visibleItems.addAll(filterItems)

        rvListCodeAdapter.notifyDataSetChanged()
        updateCountText()
        // The previous step's status is dropped so it cannot be chosen again at this step.
        if(stepIndex > 0) {
            statusOptions.remove(stepHistory[stepIndex - 1]);
        }

        (findViewById<View>(ViewIds.statusSpinner) as Spinner).setSelection(
            if(currentStatus.isNotBlank()) statusOptions.indexOf(currentStatus) else 0
        );
        spinnerAdapter.notifyDataSetChanged()
    }

    private fun finishWithResult(){
        val resultIntent = Intent()
        // Serializes the whole allItems list, not only the visible rows.
        resultIntent.putExtra("result", Gson().toJson(allItems))
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onBackPressed() {
        // At step 0 back leaves normally; at later steps it undoes one step instead.
        if(stepIndex > 0) {
            val checkedItems = rvListCodeAdapter.getCheckedItems()

            // With nothing checked at this step, its history entry is dropped.
            if(checkedItems.size == 0 && stepHistory.size > stepIndex) {
                stepHistory.removeAt(stepIndex);
            }
            if (checkedItems.size > 0) {
                statusOptions.remove(currentStatus);
            }

            // Unchecked rows lose their status and step before moving back.
            val uncheckItems = rvListCodeAdapter.getUncheckedItems()
            for (item in uncheckItems) {
                val findItem = allItems.find { it["id"] == item["id"]}
                if(findItem != null)  {
                    findItem!!.remove(statusKey)
                    findItem!!.remove(indexStepKey)
                    findItem.remove("tempListItemChecked")
                }
            }

            stepIndex--

            currentStatus = stepHistory[stepIndex]

            statusOptions.add(currentStatus);

            filterStatusOptions()
            refreshList()
        }else{
            super.onBackPressed()
        }
    }

    override fun getRootView(): View? {
        return (findViewById<View>(ViewIds.rootLayout) as LinearLayout)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A newline, typed or sent by a scanner acting as a keyboard, submits the field's text
        // without newlines; addScannedCode then clears the field.
        if (s != null && s.contains("\n")) {
            addScannedCode(s.trim().toString().replace("\n",""))
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
