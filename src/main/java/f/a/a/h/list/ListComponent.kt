/*
 * Builds a configurable list element: a FrameLayout holding an optional floating action button and
 * a layout with an optional search row, a title row built from a raw JSON template, and a
 * RecyclerView. Rows arrive through onValueChange, either as a list variable read from the bridge
 * or through a task image lookup callback. Each row passes through addItem, which keeps every row
 * in the adapter's sourceItems but only rows passing filterBy in its items, sorted by sortBy. A
 * search copies matching rows from items into a second adapter and swaps it into the RecyclerView,
 * then swaps the main adapter back when the query is cleared. Scrolling hides and shows the button
 * with slide animations, and fabHidden tracks which state it is in.
 */
package f.a.a.h.list

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.TextCallback
import app.paket.mile.R
import app.paket.mile.customview.MyEditText
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoFilter
import app.paket.mile.tools.ControllerFile
import app.style.styleFrameLayout
import app.style.styleLinearLayout
import app.sync.AppTools
import app.sync.DebugLog
import app.sync.PrefsStore
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Scanner

class ListComponent(localContext: Context, pojoComponent: PojoComponent, parentBridgeLocal: ComponentBridge) :
    BaseComponent(localContext, parentBridgeLocal, pojoComponent) {

    /**
     * Set by loadListTitle during init.
     */
    lateinit var listTitle: BaseComponent
    lateinit var recyclerView: RecyclerView
    private var parentBridge = parentBridgeLocal
    /**
     * Main adapter. sourceItems holds every row, and items holds the rows that passed filterBy, in
     * sort order. Both lists share the same map instances, so an edit to a row shows in both.
     */
    lateinit var adapter: MyRecyclerAdapter
    /**
     * Search result adapter, created only in createSearchLayout, so it exists only when
     * isSearchBoxShown is true. Every use is reached from the search box or is guarded by that
     * flag.
     */
    lateinit var adapterTemp: MyRecyclerAdapter
    /**
     * These initializers run before the init block because they are declared above it, so
     * layoutMain and rootView exist when init adds views to them.
     */
    private var layoutMain: LinearLayout = LinearLayout(localContext).apply {
        styleLinearLayout(
            width = AppTools.parseDimension("MATCH_PARENT"),
            height = AppTools.parseDimension("MATCH_PARENT"),
            pojoComponent = pojoComponent,
            bridge = bridge
        )
    }
    private var rootView: FrameLayout = FrameLayout(localContext).apply {
        styleFrameLayout(
            width = AppTools.parseDimension(pojoComponent.width),
            height = AppTools.parseDimension(pojoComponent.height),
            pojoComponent = pojoComponent,
            bridge = bridge
        )
    }
    /**
     * Set only when the search box is built. applySearchText reads it, so that call sits behind
     * hasCachedKeys.
     */
    lateinit var searchBoxEditText: MyEditText
    var fab: FloatingActionButton? = null
        private set
    /**
     * Becomes true once a hide animation starts and false once a show animation starts. hideFab
     * and showFab read it to skip repeated calls.
     */
    private var fabHidden: Boolean = false
    /**
     * Initialized before init runs, because setupRecycler can reach hasCachedKeys. It stays empty
     * until the first non-blank search, so an empty value also means no search has run yet.
     */
    private var cachedKeys: Collection<String> = listOf()

    /**
     * Order matters here. setupRecycler creates adapter, which loadListTitle reads for its count.
     * setupFabIfShown adds the button to rootView before layoutMain is added. The search row,
     * title and RecyclerView go into layoutMain in that order.
     */
    init {
        setupRecycler()
        setupFabIfShown()
        addSearchBoxIfShown()
        loadListTitle()
        rootView.addView(layoutMain)
        layoutMain.addView(recyclerView)
    }

    fun setupFabIfShown() {
        if (pojoComponent.isFabShown) {
            createFab()
        }
    }

    private fun addSearchBoxIfShown() {
        if (pojoComponent.isSearchBoxShown) {
            layoutMain.addView(createSearchLayout())
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createSearchLayout(): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            // When the checked count is shown, the bottom padding drops to zero; otherwise it is
            // 10 dp.
            if (pojoComponent.isShowCheckedCount) {
                setPadding(AppTools.dpToPx(10), AppTools.dpToPx(16), AppTools.dpToPx(16), AppTools.dpToPx(0))
            } else {
                setPadding(AppTools.dpToPx(10), AppTools.dpToPx(16), AppTools.dpToPx(16), AppTools.dpToPx(10))
            }
            gravity = Gravity.CENTER_VERTICAL

            searchBoxEditText = MyEditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                setPadding(AppTools.dpToPx(10), AppTools.dpToPx(10), AppTools.dpToPx(10), AppTools.dpToPx(10))
                background = ContextCompat.getDrawable(context, R.drawable.chat_background)
                textSize = 16f
                hint = "Search here.."
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                inputType = InputType.TYPE_CLASS_TEXT
                compoundDrawablePadding = AppTools.dpToPx(8)

                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)

                addTextChangedListener(createSearchTextWatcher(this@apply))
                setOnTouchListener(createTouchListener())
                setOnEditorActionListener(createEditorActionListener())
            }

            val searchButton = ImageButton(context).apply {
                layoutParams = LinearLayout.LayoutParams(AppTools.dpToPx(36), AppTools.dpToPx(36))
                setImageResource(R.drawable.ic_search)
                setBackgroundColor(Color.TRANSPARENT)
                (layoutParams as LinearLayout.LayoutParams).leftMargin = AppTools.dpToPx(8)
                setOnClickListener(createSearchClickListener(searchBoxEditText))
            }

            addView(searchBoxEditText)

            adapterTemp = MyRecyclerAdapter(mutableListOf(), pojoComponent, parentBridge, context)
        }
    }

    private fun createSearchTextWatcher(editText: MyEditText): TextWatcher {
        return object : TextWatcher {
            /**
             * Runs on every edit. It refilters with the whole text, then shows the trailing clear
             * icon only while the text is non-empty. A null Editable counts as an empty query,
             * which restores the main adapter.
             */
            override fun afterTextChanged(s: Editable?) {
                val imgResource = if (s != null && s.isNotEmpty()) R.drawable.ic_clear else 0
                val query = s?.toString() ?: ""
                filterList(query)
                editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, imgResource, 0)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
    }

    private fun createSearchClickListener(editText: MyEditText): View.OnClickListener {
        return View.OnClickListener {
            filterList(if (editText.text != null && editText.text!!.isNotEmpty()) editText.text.toString() else "")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createTouchListener(): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val editText = v as EditText
                // Touch on the trailing clear icon resets the search
                if (event.rawX >= editText.right - editText.compoundPaddingRight) {
                    // Setting empty text fires the TextWatcher. Clearing adapterTemp and restoring
                    // adapter here also covers the case where filterList returns early because the
                    // main list is empty.
                    editText.setText("")
                    adapterTemp.clearItems()
                    recyclerView.adapter = adapter
                    return@OnTouchListener true
                }
            }
            false
        }
    }

    private fun createEditorActionListener(): TextView.OnEditorActionListener {
        return TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                filterList(if (v.text != null && v.text.isNotEmpty()) v.text.toString() else "")
                true
            } else {
                false
            }
        }
    }

    private fun loadListTitle() {
        // Scanner with the \A delimiter returns the whole stream as one token; an empty resource
        // makes next() throw NoSuchElementException.
        val inputStream = context.resources.openRawResource(R.raw.list_title)
        val jsonString = inputStream.use { Scanner(it).useDelimiter("\\A").next() }
        val jsonObjectTemp = Gson().fromJson(jsonString, JsonObject::class.java)
        // Placeholders are resolved on the raw JsonObject before it is mapped to PojoComponent.
        resolveJsonComponents(jsonObjectTemp)
        val optionComponent: PojoComponent = Gson().fromJson(jsonObjectTemp, PojoComponent::class.java)

        // && binds tighter than ||, so the title shows when a checked count is wanted or a label
        // is set; otherwise the whole title row is gone. The template needs at least two children.
        if (pojoComponent.isCheckable && pojoComponent.isShowCheckedCount || pojoComponent.label.isNotEmpty()) {
            optionComponent.child!![0].label = pojoComponent.label
            if (pojoComponent.isCheckable && pojoComponent.isShowCheckedCount) {
                // Computed once from the adapter as setupRecycler filled it. For example, 2
                // checked rows out of 5 give "2 / 5".
                optionComponent.child!![1].label = adapter.countChecked().toString() + " / " + adapter.itemCount
            } else {
                optionComponent.child!![1].visibility = "gone"
            }
        } else optionComponent.visibility = "gone"

        listTitle = AppTools.createComponent(context, optionComponent, null, bridge, false)
        layoutMain.addView(listTitle.createView())
    }

    // Replaces "$..." values in the template with values of this component or of the bridge
    fun resolveJsonComponents(jsonObject: JsonObject) {
        // Only arrays are descended, and each element must be an object. A nested object or null
        // value fails asString and is logged by the catch below.
        for (key in jsonObject.keySet()) {
            if (jsonObject[key] is JsonArray) {
                for (subJson in jsonObject[key].asJsonArray) {
                    resolveJsonComponents(subJson.asJsonObject)
                }
            } else {
                try {
                    val valueString: String = jsonObject[key].asString
                    if (valueString.startsWith("$")) {
                        val cleanValue = valueString.substring(1)
                        // Example trace: "$componentNameTitle" gives cleanValue
                        // "componentNameTitle", then formatValue "NameTitle", then "nameTitle". It
                        // contains "Title", so "name" is looked up in the serialized component and
                        // its value is stored with "Title" appended. A key containing "Target"
                        // also gets a leading "$".
                        if (cleanValue.contains("component")) {
                            // The component is serialized to JSON so its fields can be read by
                            // name.
                            val componentJsonString = Gson().toJson(pojoComponent)
                            val componentJsonObject = Gson().fromJson(componentJsonString, JsonObject::class.java)
                            var formatValue = cleanValue.replace("component", "")
                            // A doubled "$$component" value keeps a "$" in front. For example,
                            // "$$componentName" becomes "$name", which the last branch turns into
                            // "$" plus the value of "name".
                            formatValue = if (cleanValue.startsWith("$")) "$" + formatValue[1].lowercaseChar() + formatValue.substring(2) else formatValue[0].lowercaseChar() + formatValue.substring(1)
                            // Title, Count and Layout are checked in that order, so a name holding
                            // more than one matches the first. The suffix is stripped for the
                            // lookup and appended to the result.
                            if (formatValue.contains("Title")) {
                                jsonObject.addProperty(
                                    key, (if (key.contains("Target")) "$" else "") +
                                            componentJsonObject[formatValue.replace("Title", "")].asString + "Title"
                                )
                            } else if (formatValue.contains("Count")) {
                                jsonObject.addProperty(
                                    key, (if (key.contains("Target")) "$" else "") +
                                            componentJsonObject[formatValue.replace("Count", "")].asString + "Count"
                                )
                            } else if (formatValue.contains("Layout")) {
                                jsonObject.addProperty(
                                    key, (if (key.contains("Target")) "$" else "") +
                                            componentJsonObject[formatValue.replace("Layout", "")].asString + "Layout"
                                )
                            } else {
                                if (formatValue.startsWith("$")) {
                                    jsonObject.addProperty(
                                        key, (if (key.contains("Target")) "$" else "") +
                                                "$" + componentJsonObject[formatValue.substring(1)].asString
                                    )
                                } else {
                                    jsonObject.addProperty(
                                        key, (if (key.contains("Target")) "$" else "") +
                                                componentJsonObject[formatValue].asString
                                    )
                                }
                            }
                        } else {
                            // Values without "component" are read from the bridge. A null bridge
                            // or a null variable gives the text "null".
                            jsonObject.addProperty(key, bridge?.getVariable(valueString).toString())
                        }
                    }
                } catch (e: Exception) {
                    (DebugLog.logError("Component Take Picture Exception " + e.message))
                }
            }
        }
    }

    private fun setupRecycler() {
        val row = pojoComponent.row
        // With no row template, one default row is loaded from a raw resource and given this
        // component's onClick, so rows click the same way. pojoComponent.row is changed in place.
        if (row == null || row.isEmpty()) {
            val inputStream = context.resources.openRawResource(R.raw.component_row_list_default)
            val jsonString = inputStream.use { Scanner(it).useDelimiter("\\A").next() }
            val pojoComponentTemp = Gson().fromJson(jsonString, PojoComponent::class.java)
            if (pojoComponent.row == null) pojoComponent.row = mutableListOf()
            pojoComponentTemp.onClick = pojoComponent.onClick
            pojoComponent.row!!.add(pojoComponentTemp)
        }

        recyclerView = RecyclerView(context)
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The adapter starts empty; rows arrive through onValueChange at the end of this method.
        adapter = MyRecyclerAdapter(mutableListOf(), pojoComponent, parentBridge, context)
        // isReverse becomes the layout manager's reverseLayout, and stackFromEnd is taken as
        // configured.
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, pojoComponent.isReverse).apply {
            stackFromEnd = pojoComponent.isStackFromEnd
        }
        recyclerView.apply {
            this.layoutParams = layoutParams
            this.layoutManager = layoutManager
            fabHidden = false
            this.adapter = this@ListComponent.adapter
        }

        // The scroll listener and the first data load are set up only when a value reference is
        // configured. A leading "$" is stripped.
        if (pojoComponent.value.isNotEmpty()) {
            val cleanValue = if (pojoComponent.value.startsWith("$")) pojoComponent.value.substring(1) else pojoComponent.value

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Set once the list has moved vertically at all, and never reset for this
                // listener.
                private var hasScrolled = false

                override fun onScrolled(recyclerViewTemp: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerViewTemp, dx, dy)
                    if (!hasScrolled) hasScrolled = dy != 0

                    // A disabled list leaves the button as it is. Scrolling down hides it and
                    // scrolling up shows it.
                    if (!adapter.isEnabled) return
                    when {
                        dy > 0 -> hideFab()
                        dy < 0 -> showFab()
                    }
                }

                override fun onScrollStateChanged(recyclerViewTemp: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerViewTemp, newState)
                    val manager = this@ListComponent.recyclerView.layoutManager as LinearLayoutManager

                    // All items fit on screen, so a drag toggles the FAB
                    if (manager.findFirstVisibleItemPosition() == 0 &&
                        (adapter.sourceItems.size - 1) <= manager.findLastVisibleItemPosition()) {
                        // Only a drag on a list that has never scrolled toggles the button. For
                        // example, 3 rows at positions 0 to 2, all visible, give 2 <= 2. An empty
                        // list reports -1 as its first visible position, so nothing toggles.
                        if (!hasScrolled && newState == RecyclerView.SCROLL_STATE_DRAGGING && adapter.isEnabled) {
                            if (fabHidden) showFab() else hideFab()
                        }
                    }
                }
            })

            // Loads the first data set from the bridge during construction, before the search box
            // exists.
            onValueChange(cleanValue, "setup recycler view component list")
        }
    }

    private fun createFab() {
        fab = FloatingActionButton(context)
        // Anchored at the bottom end with a 16 dp right margin and a 24 dp bottom margin.
        fab?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            rightMargin = AppTools.dpToPx(16)
            bottomMargin = AppTools.dpToPx(24)
            gravity = Gravity.END or Gravity.BOTTOM
        }

        fab?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F28A72"))

        // An empty icon is replaced by a default image address, which is also written back to
        // pojoComponent.
        if (pojoComponent.fabIcon.isEmpty()) {
            pojoComponent.fabIcon = "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET/o/baseline_add_white_24.png?alt=media&token=YOUR_TOKEN"
        }
        fab?.let { AppTools.loadImage(pojoComponent.fabIcon, it, false) }

        // The configured actions are attached to the button only when at least one exists.
        if (pojoComponent.onFabClick != null && pojoComponent.onFabClick!!.size > 0) {
            runActions(fab, pojoComponent.onFabClick, null)
        }

        rootView.addView(fab)
    }

    private fun hideFab() {
        // Runs only when the button exists and is not already hidden. Clicks are disabled at once,
        // the slide runs from the current translationY to 500 px down, and the view becomes GONE
        // when it ends.
        fab?.takeIf { !fabHidden }?.let { currentFab ->
            currentFab.isClickable = false
            val anim = TranslateAnimation(0f, 0f, currentFab.translationY, 500f).apply {
                duration = 400
                fillAfter = true
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        fabHidden = true
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        fab?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
            fab?.startAnimation(anim)
        }
    }

    private fun showFab() {
        // Runs only while hidden. It re-enables clicks, makes the view visible first so the
        // animation is drawn, and slides it up from 500 px back to 0.
        fab?.takeIf { fabHidden }?.let { currentFab ->
            currentFab.isClickable = true
            currentFab.visibility = View.VISIBLE
            val anim = TranslateAnimation(0f, 0f, 500f, 0f).apply {
                duration = 400
                fillAfter = true
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        fabHidden = false
                    }

                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
            fab?.startAnimation(anim)
        }
    }

    override fun createView(): View {
        return rootView
    }

    override fun getValue2(): Any? {
        // Returns all rows, ignoring filterBy, with checked defaults added.
        return addCheckedDefaults(adapter.sourceItems)
    }

    override fun setEnabled(isEnabled: Boolean) {
        // Disabling hides the button and also stops the scroll listener from moving it, because
        // both listener callbacks check adapter.isEnabled.
        fab?.visibility = if (isEnabled) View.VISIBLE else View.GONE
        adapter.isEnabled = isEnabled
        adapter.notifyDataSetChanged()
        // adapterTemp exists only with the search box, hence the guard.
        if (pojoComponent.isSearchBoxShown) adapterTemp.isEnabled = isEnabled
    }

    override fun setViewAlpha(alpha: Float) {
        recyclerView.alpha = alpha
    }

    fun getItemsWithChecked(): Any {
        // Unlike getValue2, returns only the rows that passed filterBy, in sorted order.
        return addCheckedDefaults(adapter.items)
    }

    fun getFormattedValue(format: String): Any {
        // Falls back to all source rows when the filtered list is empty.
        return if (adapter.items.isNotEmpty())
            AppTools.formatItemList(format, adapter.items)
        else AppTools.formatItemList(format, adapter.sourceItems)
    }

    fun scrollToEnd() {
        recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    private fun addCheckedDefaults(data: MutableList<MutableMap<String, Any?>>): List<MutableMap<String, Any?>> {
        // Mutates the given maps in place and returns the same list. Both adapter lists share map
        // instances, so the added flag shows in both. Keys already present keep their values.
        for (item in data) {
            if (adapter.isCheckable && !item.containsKey("listItemChecked")) {
                item["listItemChecked"] = false
            }
        }
        return data
    }

    fun getCheckedCount(): Int = adapter.countChecked()

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        val cleanValue = if (newValue.startsWith("$")) newValue.substring(1) else newValue

        // A missing bridge or a null variable leaves the list unchanged. A non-list value empties
        // both lists.
        bridge?.getVariable(cleanValue)?.let {
            if (it is ArrayList<*>) {
                // The cast checks only that the value is a list; element types are not checked
                // here.
                val listData: MutableList<MutableMap<String, Any?>> = try {
                    @Suppress("UNCHECKED_CAST")
                    it as MutableList<MutableMap<String, Any?>>
                } catch (e: ClassCastException) {
                    mutableListOf()
                }
                setListData(listData.toMutableList())
            } else {
                adapter.sourceItems.clear()
                adapter.items.clear()
                adapter.notifyDataSetChanged()
            }
        }

        try {
            // The raw newValue, including any "$", goes to the lookup together with the selected
            // task id from preferences, which defaults to empty.
            val taskId = PrefsStore.getString2("SHARED_SELECTED_TASK_ID", "")
            ControllerFile.lookupTaskImage(taskId, newValue, object : TextCallback {
                // Whatever list the callback delivers replaces both adapter lists, and each row
                // goes through addItem. Rows must be HashMaps. Unlike setListData, this path does
                // not reapply the search text.
                override fun onValue(arrayList: Any) {
                    @Suppress("UNCHECKED_CAST")
                    val listData = (arrayList as MutableList<Any?>).toMutableList()
                    adapter.sourceItems.clear()
                    adapter.items.clear()

                    if (listData.isNotEmpty()) {
                        for (dataRow in listData) {
                            @Suppress("UNCHECKED_CAST")
                            addItem((dataRow as HashMap<String, Any?>).toMutableMap(), "")
                        }
                    } else {
                        adapter.notifyDataSetChanged()
                    }
                }

                override fun onText(imageName: String) {}
                override fun onClear() {}
            })
        } catch (e: Exception) {
            // Any exception thrown while starting the lookup is reported with a toast.
            DebugLog.showToast(context, "not json array")
        }
    }

    private fun filterList(filterText: String) {
        // A blank query or an empty main list ends the search. The main adapter is restored only
        // when it has rows.
        if (filterText.isBlank() || adapter.itemCount <= 0) {
            if (adapter.itemCount > 0) {
                adapterTemp.clearItems()
                recyclerView.adapter = adapter
            }
            return
        }

        adapterTemp.clearItems()
        // Keys are gathered once and cached. They are the row template's "$" labels.
        val searchKeys = if (cachedKeys.isNotEmpty()) cachedKeys else collectKeys().also { cachedKeys = it }

        // Searches the filtered list, not sourceItems, so rows hidden by filterBy never appear in
        // results. Boolean fields are skipped, and the break adds each row at most once. For
        // example, query "ali" matches a row whose "name" is "Alice", since case is ignored.
        for (mapData in adapter.items) {
            for (key in searchKeys) {
                if (mapData[key] !is Boolean && mapData[key].toString().contains(filterText, ignoreCase = true)) {
                    adapterTemp.items.add(mapData)
                    break
                }
            }
        }

        // An empty result shows one placeholder row from addEmptyRow instead of an empty list.
        if (adapterTemp.itemCount == 0) adapterTemp.addEmptyRow()
        recyclerView.adapter = adapterTemp
    }

    private fun hasCachedKeys(): Boolean {
        // True only after a search has run with the search box shown, which also means
        // searchBoxEditText is initialized.
        return pojoComponent.isSearchBoxShown && cachedKeys.isNotEmpty()
    }

    private fun collectKeys(): Collection<String> {
        val keys = mutableListOf<String>()
        // Without a row template, a fixed set of keys is searched.
        if (!isRowEmpty()) {
            collectKeysFromRows(pojoComponent.row!!, keys)
        } else {
            keys.apply {
                add("listItemCaption"); add("listItemTitle"); add("listItemSubTitle")
                add("listItemContent"); add("listItemSubContent"); add("label/0")
                add("label/1"); add("isCod"); add("listItemButtonGroup")
            }
        }
        return keys
    }

    private fun collectKeysFromRows(rows: List<PojoComponent>, keys: MutableList<String>) {
        // Only leaves add keys. A node with children is always descended, label or not, and a leaf
        // counts only if its label starts with "$". For example, a row whose children are labelled
        // "$title" and "Static" yields just "title".
        for (pojo in rows) {
            if (pojo.label.isBlank()) {
                if (pojo.child != null) collectKeysFromRows(pojo.child!!, keys)
            } else {
                if (pojo.child != null) collectKeysFromRows(pojo.child!!, keys)
                else if (pojo.label.startsWith("$")) keys.add(pojo.label.substring(1))
            }
        }
    }

    private fun addItem(param: Map<String, Any?>, tag: String) {
        // Copied so the caller's map is not changed; the same copy goes into both lists.
        val itemData = param.toMutableMap()

        // Every row lands in sourceItems. Only rows passing filterBy land in items, and with no
        // filterBy all of them do.
        if (pojoComponent.filterBy != null) {
            if (matchesFilter(itemData)) adapter.items.add(itemData)
        } else {
            adapter.items.add(itemData)
        }
        adapter.sourceItems.add(itemData)

        // The whole list is re-sorted after each row is added.
        if (pojoComponent.sortBy != null) sortItems(adapter.items)
        adapter.notifyDataSetChanged()
    }

    private fun matchesFilter(itemData: Map<String, Any?>): Boolean {
        // A row must pass all filters; an empty filter list passes every row.
        var isValid = true
        pojoComponent.filterBy?.let { filterList ->
            for (filter in filterList) {
                var filterValue: Any? = filter.value

                when {
                    // A value with "/" is read from the bridge as is. A "$" value is stripped:
                    // NOT_EMPTY and EMPTY stay keywords, and any other name is looked up as a
                    // component whose getValue2 is used, falling back to the bridge variable with
                    // the "$" kept. Other values are literals.
                    filter.value.startsWith("$") || filter.value.contains("/") -> {
                        if (filter.value.contains("/")) {
                            filterValue = parentBridge.getVariable(filter.value)
                        } else {
                            filterValue = filterValue.toString().substring(1)
                            if (filterValue != "NOT_EMPTY" && filterValue != "EMPTY") {
                                val component = parentBridge.findComponent(filter.value.substring(1))
                                filterValue = component?.getValue2() ?: parentBridge.getVariable(filter.value)
                            }
                        }
                    }
                }

                // Comparison uses string forms, so a missing key or a null reads as "null": EMPTY
                // accepts it and NOT_EMPTY rejects it. For example, key "status" with "$NOT_EMPTY"
                // rejects status "" and accepts "done".
                when (filterValue) {
                    "NOT_EMPTY" -> isValid = isValid && itemData[filter.key].toString().run { isNotEmpty() && this != "null" }
                    "EMPTY" -> isValid = isValid && itemData[filter.key].toString().run { isEmpty() || this == "null" }
                    else -> isValid = isValid && itemData[filter.key].toString() == filterValue.toString()
                }
            }
        }
        return isValid
    }

    /**
     * Compares string forms lexically, so "10" sorts before "9", and a missing key compares as
     * "null".
     */
    internal class ValueAscComparator(private val filterPojo: PojoFilter) : Comparator<Map<String, Any?>> {
        override fun compare(lhs: Map<String, Any?>, rhs: Map<String, Any?>): Int {
            return compareValues(lhs[filterPojo.key].toString(), rhs[filterPojo.key].toString())
        }
    }

    /**
     * Gives the same ordering reversed, by swapping the arguments.
     */
    internal class ValueDescComparator(private val filterPojo: PojoFilter) : Comparator<Map<String, Any?>> {
        override fun compare(lhs: Map<String, Any?>, rhs: Map<String, Any?>): Int {
            return compareValues(rhs[filterPojo.key].toString(), lhs[filterPojo.key].toString())
        }
    }

    private fun sortItems(list: MutableList<MutableMap<String, Any?>>) {
        // Each entry sorts the whole list in turn. The sort is stable, so the last entry decides
        // the order and earlier ones only break its ties. Only the value DESCENDING gives
        // descending order.
        pojoComponent.sortBy?.forEach {
            if (it.value != "" && it.value == "DESCENDING") {
                if (list.size > 1) list.sortWith(ValueDescComparator(it))
            } else {
                if (list.size > 1) list.sortWith(ValueAscComparator(it))
            }
        }
    }

    fun applyFilter(newFilterBy: List<PojoFilter>) {
        // Replaces filterBy and rebuilds items from sourceItems; a null or empty list shows all
        // rows. sortBy is then reapplied.
        adapter.items.clear()
        pojoComponent.filterBy = newFilterBy
        pojoComponent.filterBy?.let { filters ->
            if (filters.isNotEmpty()) {
                for (itemData in adapter.sourceItems) {
                    if (matchesFilter(itemData)) adapter.items.add(itemData)
                }
            } else {
                adapter.items.addAll(adapter.sourceItems)
            }
        } ?: adapter.items.addAll(adapter.sourceItems)

        if (pojoComponent.sortBy != null) sortItems(adapter.items)
        adapter.notifyDataSetChanged()
    }

    private fun applySearchText() {
        if (searchBoxEditText.text != null && searchBoxEditText.text!!.isNotEmpty()) {
            filterList(searchBoxEditText.text.toString())
        }
    }

    fun setListData(listData: List<MutableMap<String, Any?>>) {
        // Replaces all rows, each through addItem, so filterBy and sortBy apply. An empty list
        // only notifies the adapter.
        adapter.sourceItems.clear()
        adapter.items.clear()

        if (listData.isNotEmpty()) {
            for (dataRow in listData) {
                addItem(dataRow.toMutableMap(), "")
            }
        } else {
            adapter.notifyDataSetChanged()
        }

        // When a search has already run, the current search text is applied to the new data.
        if (hasCachedKeys()) {
            applySearchText()
        }
    }

    private fun isRowEmpty(): Boolean {
        return pojoComponent.row == null || pojoComponent.row!!.isEmpty()
    }
}
