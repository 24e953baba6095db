package app.sync

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.api.ApiRequester
import app.api.RequestCallback
import app.callback.SuccessCallback
import app.form.dropdown.DropdownComponent
import app.form.dropdown.SuggestionSpinner
import app.form.dropdown.SuggestionSpinner2
import app.paket.mile.PaketDriverV2App
import app.paket.mile.R
import app.paket.mile.activity.changepassword.view.ChangePasswordView
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoDataOrganization
import app.paket.mile.pojo.PojoFilter
import app.paket.mile.pojo.PojoFormData
import app.paket.mile.pojo.PojoLogin
import app.paket.mile.service.GeneralForegroundService
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.ControllerFile
import app.style.parseDigits
import app.ui.component.BaseComponent
import app.ui.component.ButtonComponent
import app.ui.component.CheckBoxComponent
import app.ui.component.ComponentBridge
import app.ui.component.DateTimeInputComponent
import app.ui.component.ImageComponent
import app.ui.component.ImageSliderComponent
import app.ui.component.InputComponent
import app.ui.component.NumberInputComponent
import app.ui.component.PhotoComponent
import app.ui.component.PhotoComponent2
import app.ui.component.PlainViewComponent
import app.ui.component.ScannerTextComponent
import app.ui.component.ScrollableLayoutComponent
import app.ui.component.SegmentedComponent
import app.ui.component.SignatureComponent
import app.ui.component.SignatureImageComponent
import app.ui.component.TextButtonComponent
import app.ui.component.TextComponent2
import app.ui.tabs.TabComponent
import app.ui.webview.WebViewComponent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import f.a.a.d.auth.ResponseCallback
import f.a.a.h.list.ListComponent
import org.json.JSONObject
import shared.app.base.callback.SaveCallback
import java.io.File
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The app-wide tools: the component factory of the server-driven pages and the layout parsing the
 * app.style functions use, messages, device and environment checks, list rules for printing and
 * validation, task and session glue, and diagnostics.
 */
object AppTools {
    /** Answer of loadImageInto. */
    interface ImageCallback {
        fun onSuccess()
        fun onError()
    }

    //region Component factory
    const val TYPE_LAYOUT_VERTICAL = "LAYOUT_LINEAR_VERTICAL"
    const val TYPE_LAYOUT_HORIZONTAL = "LAYOUT_LINEAR_HORIZONTAL"
    const val TYPE_TOOLBAR = "TOOLBAR"
    const val TYPE_FOOTER = "FOOTER"
    const val TYPE_IMAGE = "IMAGE"
    const val TYPE_TEXT = "TEXT"

    /**
     * Builds the component a page's JSON describes, by its type. Layouts build their children
     * through this again. Each named component is attached to the bridge, so templates can look up
     * their parts by name right after building them. Without a parent bridge the host root is
     * used, and a page root is built as global.
     */
    fun createComponent(
        context: Context,
        pojo: PojoComponent,
        parent: Any? = null,
        parentBridge: ComponentBridge? = null,
        isGlobal: Boolean = false,
        hostRoot: ComponentBridge? = null,
    ): BaseComponent {
        val bridge = parentBridge ?: hostRoot
        val global = isGlobal || (parentBridge == null && hostRoot != null)
        val component: BaseComponent = when (pojo.type) {
            TYPE_LAYOUT_VERTICAL, TYPE_LAYOUT_HORIZONTAL, TYPE_TOOLBAR, TYPE_FOOTER ->
                ScrollableLayoutComponent(context, bridge!!, pojo, global)
            TYPE_TEXT -> TextComponent2(context, pojo, bridge!!)
            TYPE_IMAGE -> ImageComponent(context, bridge!!, pojo)
            "IMAGE_SLIDER" -> ImageSliderComponent(context, pojo, bridge!!)
            "BUTTON" -> ButtonComponent(context, pojo, bridge!!)
            "TEXT_BUTTON" -> TextButtonComponent(context, bridge!!, pojo)
            "CHECKBOX" -> CheckBoxComponent(context, bridge!!, pojo)
            "INPUT" -> InputComponent(context, pojo, bridge)
            "INPUT_NUMBER" -> NumberInputComponent(context, pojo, bridge!!)
            "INPUT_DATE" -> DateTimeInputComponent(context, pojo, bridge!!)
            "INPUT_SCANNER" -> ScannerTextComponent(context, pojo, bridge)
            "SEGMENTED" -> SegmentedComponent(context, pojo, bridge!!)
            "PHOTO" -> PhotoComponent(context, bridge!!, pojo)
            "PHOTO_V2" -> PhotoComponent2(context, bridge!!, pojo)
            "SIGNATURE" -> SignatureComponent(context, bridge!!, pojo)
            "SIGNATURE_IMAGE" -> SignatureImageComponent(context, bridge!!, pojo)
            "DROPDOWN" -> DropdownComponent(context, bridge, pojo)
            "SUGGESTION" -> SuggestionSpinner(context, bridge, pojo)
            "SUGGESTION_SEARCH" -> SuggestionSpinner2(context, bridge, pojo)
            "LIST" -> ListComponent(context, pojo, bridge!!)
            "TAB" -> TabComponent(context, bridge!!, pojo, global)
            "WEBVIEW" -> WebViewComponent(context, bridge!!, pojo)
            else -> PlainViewComponent(context, pojo, bridge!!)
        }
        if (pojo.name.isNotEmpty()) bridge?.addComponent(component, "createComponent ${pojo.type}")
        return component
    }

    fun buildComponent(context: Context, pojo: PojoComponent, parentBridge: ComponentBridge?, isGlobal: Boolean = false) =
        createComponent(context, pojo, parentBridge = parentBridge, isGlobal = isGlobal)

    /**
     * A field of the create-task form: one with suggestions is a dropdown, any other an input of
     * the field's type. The default fills the value when none is given.
     */
    fun createComponent(context: Context, formData: PojoFormData, defaultValue: Any?): BaseComponent {
        val pojo = PojoComponent().apply {
            name = formData.name
            label = formData.inputLabel
            hint = formData.inputPlaceholder
            value = (defaultValue ?: formData.inputDefault).toString().takeIf { it != "null" } ?: ""
            isRequire = formData.required
            width = "MATCH_PARENT"
            height = "WRAP_CONTENT"
        }
        val suggestions = formData.suggestions
        return if (!suggestions.isNullOrEmpty()) {
            pojo.type = "DROPDOWN"
            pojo.suggestions = suggestions
            DropdownComponent(context, null, pojo)
        } else {
            pojo.type = "INPUT"
            pojo.inputType = formData.type
            InputComponent(context, pojo, null)
        }
    }

    /**
     * Disables or enables the component; a disabled one is dimmed, or hidden when its JSON asks for
     * that.
     */
    fun setComponentEnabled(component: BaseComponent, enabled: Boolean) {
        component.setEnabled(enabled)
        if (!enabled && component.pojoComponent.isHideOnDisable) {
            component.setVisibility2("gone")
        } else {
            component.setViewAlpha(if (enabled) 1f else 0.5f)
        }
    }
    //endregion

    //region Layout parsing
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    /** "MATCH_PARENT"/"FILL_PARENT", "WRAP_CONTENT", or a size in dp; anything else wraps. */
    fun parseLayoutSize(value: String): Int {
        val size = value.trim().uppercase(Locale.ROOT)
        return when {
            size == "MATCH_PARENT" || size == "FILL_PARENT" -> ViewGroup.LayoutParams.MATCH_PARENT
            size.toIntOrNull() != null -> dpToPx(size.toInt())
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    fun parseDimension(value: String): Int = parseLayoutSize(value)

    /** Gravity names joined by "|", e.g. "CENTER_VERTICAL|RIGHT"; unknown names add nothing. */
    fun parseGravity(value: String): Int {
        var gravity = 0
        for (name in value.uppercase(Locale.ROOT).split("|")) {
            gravity = gravity or when (name.trim()) {
                "CENTER" -> Gravity.CENTER
                "CENTER_VERTICAL" -> Gravity.CENTER_VERTICAL
                "CENTER_HORIZONTAL" -> Gravity.CENTER_HORIZONTAL
                "LEFT", "START" -> Gravity.START
                "RIGHT", "END" -> Gravity.END
                "TOP" -> Gravity.TOP
                "BOTTOM" -> Gravity.BOTTOM
                else -> 0
            }
        }
        return gravity
    }

    fun parseVisibility(value: String): Int = when (value.lowercase(Locale.ROOT)) {
        "invisible" -> View.INVISIBLE
        "gone" -> View.GONE
        else -> View.VISIBLE
    }

    /**
     * Layout params with the JSON's margins, and the JSON's padding, background, opacity and
     * visibility applied to the view. A "$" background or visibility is read from the bridge.
     */
    fun createLayoutParams(width: Int, height: Int, pojo: PojoComponent, view: View, bridge: ComponentBridge?): ViewGroup.LayoutParams {
        val params = LinearLayout.LayoutParams(width, height)
        params.setMargins(dpToPx(pojo.marginLeft), dpToPx(pojo.marginTop), dpToPx(pojo.marginRight), dpToPx(pojo.marginBot))
        view.setPadding(dpToPx(pojo.paddingLeft), dpToPx(pojo.paddingTop), dpToPx(pojo.paddingRight), dpToPx(pojo.paddingBot))
        val background = resolveStyleValue(pojo.background, bridge)
        when {
            background == "selectable" -> {
                val outValue = TypedValue()
                view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                view.setBackgroundResource(outValue.resourceId)
            }
            background.startsWith("#") && pojo.rounded > 0 -> view.background = GradientDrawable().apply {
                setColor(Color.parseColor(background))
                cornerRadius = dpToPx(pojo.rounded).toFloat()
            }
            background.startsWith("#") -> view.setBackgroundColor(Color.parseColor(background))
            background.startsWith("\$drawable/") -> ImageHelper.drawableResId(background)?.let { view.setBackgroundResource(it) }
        }
        view.alpha = pojo.opacity
        view.visibility = parseVisibility(resolveStyleValue(pojo.visibility, bridge))
        return params
    }

    private fun resolveStyleValue(value: String, bridge: ComponentBridge?): String =
        if (value.startsWith("$") && !value.startsWith("\$drawable/") && bridge != null) bridge.getVariable(value).toString() else value

    /** A clickable frame that shows the theme's ripple over its content. */
    fun createRippleLayout(context: Context): ViewGroup {
        val layout = FrameLayout(context)
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        layout.foreground = ContextCompat.getDrawable(context, outValue.resourceId)
        layout.isClickable = true
        return layout
    }

    /** The Nunito font in the given style ("bold", "semibold", else regular). */
    fun getNunitoTypeface(context: Context, style: String): Typeface {
        val font = when (style.lowercase(Locale.ROOT)) {
            "bold" -> R.font.nunito_bold
            "semibold" -> R.font.nunito_semibold
            else -> R.font.nunito_regular
        }
        return ResourcesCompat.getFont(context, font) ?: Typeface.DEFAULT
    }

    /** Hides the soft keyboard that the view's window shows. */
    fun runOnPreDraw(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: EditText) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
    //endregion

    //region Text
    fun toSpanned(text: String, isHtml: Boolean): CharSequence =
        if (isHtml) Html.fromHtml(TextFormatter.convertLineBreaks(text, true).toString(), Html.FROM_HTML_MODE_LEGACY)
        else TextFormatter.convertLineBreaks(text)

    /**
     * Applies a text format: "rupiah" (currency), "upper", "lower", "urlencode", "urldecode", a
     * substring range such as "0,4" or "3", or a date pattern that re-formats a time with zone.
     * An unknown format leaves the value as it is.
     */
    fun formatResult(value: String, format: String): String {
        val name = format.trim()
        return when {
            name.equals("rupiah", true) || name.equals("idr", true) -> TextFormatter.formatRupiah(value)
            name.equals("upper", true) -> value.uppercase(Locale.getDefault())
            name.equals("lower", true) -> value.lowercase(Locale.getDefault())
            name.equals("urlencode", true) -> TextFormatter.urlEncode(value)
            name.equals("urldecode", true) -> TextFormatter.urlDecode(value)
            name.matches(Regex("[0-9]+(,[0-9]+)?")) -> TextFormatter.substringByParam(value, name)
            name.contains("yy") || name.contains("HH") || name.contains("dd") ->
                DateUtils.convertDateFormat(value, DateUtils.PATTERN_ZONE, name, value)
            else -> value
        }
    }

    fun applyTextFormat(text: String, format: String): String = formatResult(text, format)

    fun formatText(text: String, format: String): String = formatResult(text, format)

    /** Each item rendered with the format (see TextFormatter.formatWithMap), one per line. */
    fun formatItemList(format: String, items: List<Map<String, Any?>>): Any =
        items.map { item -> TextFormatter.formatWithMap(format, item.filterValues { it != null }.mapValues { it.value!! }) }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    fun stripDollarPrefix(value: String): String = value.removePrefix("$")

    /** A componentTo path without its "$" and leading "/". */
    fun normalizePath(path: String): String = path.removePrefix("$").removePrefix("/")

    fun parseLongDigits(text: String): Long = text.parseDigits()

    fun parseLongFromText(text: String): Long = text.parseDigits()

    fun extractLong(text: String): Long = text.parseDigits()

    fun parseNumber(text: String): Int = text.parseDigits().toInt()

    fun parseIntFromText(text: String): Int = parseNumber(text)

    /** "long", "int", "double" or "string"; a value that is no number becomes 0. */
    fun convertToType(type: String, value: Any?): Any {
        val number = value.toString().toDoubleOrNull() ?: 0.0
        return when (type.lowercase(Locale.ROOT)) {
            "long" -> number.toLong()
            "int" -> number.toInt()
            "double" -> number
            else -> value.toString()
        }
    }

    fun jsonToMap(json: String): Map<String, Any?> = toMap(JSONObject(json))

    private fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) map[key] = fromJsonValue(json.get(key))
        return map
    }

    private fun fromJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is org.json.JSONArray -> (0 until value.length()).map { fromJsonValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    fun fromJson2(json: String, type: KClass<*>): Any = Gson().fromJson(json, type.java)
    //endregion

    //region Lists and maps
    /**
     * Rows that match every filter. A "$" value is read through the handler first; "NOT_EMPTY" and
     * "EMPTY" test presence, and values compare as text.
     */
    fun filterList(filters: List<PojoFilter>, list: List<Map<String, Any?>>, handler: ActionHandler): List<Map<String, Any?>> {
        val resolved = filters.map { filter ->
            val value = filter.value
            if (value.startsWith("$") && value != "\$NOT_EMPTY" && value != "\$EMPTY") {
                PojoFilter(filter.key, handler.getVariable(value).toString(), filter.operator)
            } else {
                PojoFilter(filter.key, value.removePrefix("$"), filter.operator)
            }
        }
        return list.filter { row -> resolved.all { matches(row, it) } }
    }

    fun applyFilters(filters: List<PojoFilter>, list: MutableList<Map<String, Any>>): MutableList<Map<String, Any>> =
        list.filter { row -> filters.all { matches(row, it) } }.toMutableList()

    private fun matches(row: Map<String, Any?>, filter: PojoFilter): Boolean {
        val text = row[filter.key].toString()
        return when (filter.value) {
            "NOT_EMPTY" -> text.isNotEmpty() && text != "null"
            "EMPTY" -> text.isEmpty() || text == "null"
            else -> when (filter.operator) {
                "!=" -> text != filter.value
                ">", ">=", "<", "<=" -> compareNumbers(text, filter.value, filter.operator)
                else -> text == filter.value
            }
        }
    }

    private fun compareNumbers(a: String, b: String, operator: String): Boolean {
        val x = a.toDoubleOrNull() ?: return false
        val y = b.toDoubleOrNull() ?: return false
        return when (operator) {
            ">" -> x > y
            ">=" -> x >= y
            "<" -> x < y
            else -> x <= y
        }
    }

    /**
     * Rows grouped by the key's value, each group a copy of its first row. With "SUM" the group
     * holds the sum of the field ("amount" when none is named), whole sums as Long.
     */
    fun groupItems(list: List<Map<String, Any?>>, key: String, operation: String, field: String): Map<String, Map<String, Any?>> {
        val sumField = field.ifEmpty { "amount" }
        val groups = LinkedHashMap<String, MutableMap<String, Any?>>()
        val sums = LinkedHashMap<String, Double>()
        for (row in list) {
            val groupKey = row[key].toString()
            groups.getOrPut(groupKey) { LinkedHashMap(row) }
            if (operation.equals("SUM", true)) {
                sums[groupKey] = (sums[groupKey] ?: 0.0) + (row[sumField].toString().toDoubleOrNull() ?: 0.0)
            }
        }
        for ((groupKey, sum) in sums) {
            groups[groupKey]!![sumField] = if (sum == Math.floor(sum)) sum.toLong() else sum
        }
        return groups
    }

    /** Sorts maps by the filter's key, numbers as numbers; "DESCENDING" (value or operator) reverses. */
    fun sortList(filter: PojoFilter, list: MutableList<Any>) {
        val comparator = Comparator<Any> { a, b ->
            val x = (a as? Map<*, *>)?.get(filter.key).toString()
            val y = (b as? Map<*, *>)?.get(filter.key).toString()
            val nx = x.toDoubleOrNull()
            val ny = y.toDoubleOrNull()
            if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
        }
        val descending = filter.value.equals("DESCENDING", true) || filter.operator.equals("DESCENDING", true)
        list.sortWith(if (descending) comparator.reversed() else comparator)
    }

    /** Rows of b replace or extend the rows of a with the same key; new rows are appended. */
    fun mergeListsByKey(a: MutableList<Map<String, Any>>, b: List<Map<String, Any>>, key: String): MutableList<Map<String, Any>> {
        val result = a.map { LinkedHashMap(it) as MutableMap<String, Any> }.toMutableList()
        for (row in b) {
            val same = result.firstOrNull { it[key].toString() == row[key].toString() }
            if (same != null) same.putAll(row) else result.add(LinkedHashMap(row))
        }
        return result.toMutableList()
    }

    /** Deep merge of maps: b's values win, null values of b are skipped. */
    fun mergeObjects(a: Any?, b: Any?): Any? {
        if (a !is Map<*, *> || b !is Map<*, *>) return b ?: a
        val result = LinkedHashMap<String, Any?>()
        for ((k, v) in a) result[k.toString()] = v
        for ((k, v) in b) {
            if (v == null) continue
            result[k.toString()] = mergeObjects(result[k.toString()], v)
        }
        return result
    }

    fun copyCollectionsDeep(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<Any?, Any?>()) { it.key to copyCollectionsDeep(it.value) }
        is List<*> -> value.mapTo(ArrayList()) { copyCollectionsDeep(it) }
        else -> value
    }

    private fun isEmptyValue(value: Any?) = value == null || value.toString().isBlank() || value.toString() == "null"

    fun copyNonEmptyValues(map: Map<String, Any?>): Map<String, Any?> = map.filterValues { !isEmptyValue(it) }

    fun removeEmptyEntries(map: MutableMap<String, Any>) {
        map.entries.removeAll { isEmptyValue(it.value) }
    }
    //endregion

    //region Messages and dialogs
    fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { showToast(context, message, duration) }
            return
        }
        Toast.makeText(context, message, duration).show()
    }

    fun showMessage(context: Context, message: String) = showToast(context, message)

    fun showInfoMessage(context: Context, message: String) = showToast(context, message, Toast.LENGTH_LONG)

    fun showSnackbar(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    fun showErrorSnackbar(view: View, message: String) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(Color.RED)
        snackbar.show()
    }

    /** Asks for automatic date and time, which task times rely on. */
    fun showDateWarning(activity: Activity) {
        DialogHelper.createAlertDialog(
            activity.getString(R.string.information),
            activity.getString(R.string.label_message_dialog_auto_time),
            activity, { _, _ -> activity.startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) }, cancelable = false
        )
    }

    fun showLoginFailedDialog(activity: AppCompatActivity, code: String) {
        DialogHelper.createAlertDialog(
            activity.getString(R.string.information),
            "${activity.getString(R.string.label_message_dialog_login_failed)} ($code)",
            activity, cancelable = false
        )
    }

    /** When the login marked the password expired, leads to the change-password screen. */
    fun showPasswordExpiredDialog(activity: Activity) {
        if (!PrefsStore.getBoolean2("SHARED_PASSWORD_EXPIRED", false)) return
        DialogHelper.createAlertDialog(
            activity.getString(R.string.information),
            activity.getString(R.string.label_message_dialog_password_expired),
            activity, { _, _ -> activity.startActivity(Intent(activity, ChangePasswordView::class.java)) }, cancelable = false
        )
    }

    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun noOp() = DebugLog.logDebug("AppTools", "noOp", "continue")
    //endregion

    //region Images
    /** Loads a "$drawable/" name, a URL or a local file name into the view. */
    fun loadImageIntoView(value: String, view: ImageView) {
        val drawable = ImageHelper.mapUrlToDrawableKey(value) ?: value
        val resId = if (drawable.startsWith("\$drawable/")) ImageHelper.drawableResId(drawable) else null
        when {
            resId != null -> view.setImageResource(resId)
            value.startsWith("http") -> Picasso.get().load(value).into(view)
            else -> ImageHelper.findExistingFile(value)?.let { Picasso.get().load(it).into(view) }
        }
    }

    fun showImage(source: String, view: ImageView) = loadImageIntoView(source, view)

    fun loadImage(url: String, view: ImageView, width: Int = 0, height: Int = 0) {
        val request = if (url.startsWith("http")) Picasso.get().load(url) else Picasso.get().load(File(url))
        if (width > 0 || height > 0) request.resize(width, height).onlyScaleDown()
        request.into(view)
    }

    fun loadImage(url: String, view: ImageView, fit: Boolean) = displayImage(view.context, url, view, fit)

    /** Loads a URI, URL, a saved file's name (found where ControllerFile keeps it) or a path; with fit the image is scaled into the view. */
    fun displayImage(context: Context, uri: String, view: ImageView, fit: Boolean) {
        val request = when {
            uri.startsWith("http") || uri.startsWith("content:") || uri.startsWith("file:") -> Picasso.get().load(Uri.parse(uri))
            else -> Picasso.get().load(ControllerFile.findFile(uri) ?: File(uri))
        }
        if (fit) request.fit().centerInside()
        request.into(view)
    }

    fun loadImageInto(source: String, view: ImageView, width: Int, height: Int, callback: ImageCallback) {
        val request = if (source.startsWith("http")) Picasso.get().load(source) else Picasso.get().load(File(source))
        if (width > 0 && height > 0) request.resize(width, height)
        request.into(view, object : Callback {
            override fun onSuccess() = callback.onSuccess()
            override fun onError(e: Exception) = callback.onError()
        })
    }
    //endregion

    //region Device and environment
    fun isNetworkConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isNetworkAvailable(context: Context?) = isNetworkConnected(context)

    fun hasNetwork(context: Context?) = isNetworkConnected(context)

    fun isAutoTimeEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1

    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * True when the position is mocked: the given location comes from a mock provider, or the
     * last fix was stored as mocked. With isShowDialog a blocking dialog says so.
     */
    fun isLocationMocked(location: Location?, context: Context, isShowDialog: Boolean): Boolean {
        val isMock = location?.isFromMockProvider ?: PrefsStore.getBoolean2("SHARED_IS_MOCK_LOCATION", false)
        if (isMock && isShowDialog) {
            DialogHelper.createAlertDialog(
                context.getString(R.string.information),
                context.getString(R.string.info_cannot_using_mock_location),
                context, cancelable = false
            )
        }
        return isMock
    }

    fun refreshStatus(location: Location?, context: Context, isShowDialog: Boolean) = isLocationMocked(location, context, isShowDialog)

    fun hasStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** Chat messages arrive as notifications, which need the permission from Android 13 on. */
    fun shouldRequestPermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    fun requestPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
        }
    }

    private const val PERMISSION_REQUEST_CODE = 1001

    /** Runs the callback when Play services are available, else shows Google's resolution dialog. */
    fun checkPlayServices(activity: Activity, callback: SuccessCallback) {
        val availability = GoogleApiAvailability.getInstance()
        val result = availability.isGooglePlayServicesAvailable(activity)
        if (result == ConnectionResult.SUCCESS) {
            callback.onSuccess()
        } else if (availability.isUserResolvableError(result)) {
            availability.getErrorDialog(activity, result, PERMISSION_REQUEST_CODE)?.show()
        }
    }

    fun fetchFcmToken(context: Context, callback: ResponseCallback) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) callback.onSuccess(task.result) else callback.onError(task.exception)
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The Android id: the IMEI is not readable by apps from Android 10 on. */
    fun getDeviceImei(context: Context): String = getAndroidId(context)

    @SuppressLint("HardwareIds")
    fun getDeviceDetails(context: Context): Map<String, Any> = mapOf(
        "SERIAL" to @Suppress("DEPRECATION") Build.SERIAL, "MODEL" to Build.MODEL, "ID" to Build.ID, "MANUFACTURE" to Build.MANUFACTURER,
        "BRAND" to Build.BRAND, "TYPE" to Build.TYPE, "USER" to Build.USER, "BASE" to Build.VERSION_CODES.BASE,
        "INCREMENTAL" to Build.VERSION.INCREMENTAL, "SDK" to Build.VERSION.SDK_INT, "BOARD" to Build.BOARD,
        "HOST" to Build.HOST, "FINGERPRINT" to Build.FINGERPRINT, "VERSION_CODE" to Build.VERSION.RELEASE,
        "ANDROID_ID" to getAndroidId(context),
    )

    fun getAppVersionName(): String {
        val app = PaketDriverV2App.instance
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    /** Versions compared part by part as numbers: "1.10.0" is newer than "1.9". */
    fun isOlderVersion(current: String, minimum: String): Boolean {
        val a = current.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val b = minimum.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    /** With an app older than the organization's minimum version, a blocking dialog leads to the store. */
    fun checkAppVersion(context: Context) {
        val minimum = ControllerDb.readItemOrganization("min_app_version_name")?.toString().orEmpty()
        if (minimum.isEmpty() || minimum == "null" || !isOlderVersion(getAppVersionName(), minimum)) return
        DialogHelper.createAlertDialog(
            context.getString(R.string.information),
            context.getString(R.string.label_message_dialog_update_app, minimum),
            context, { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
            }, cancelable = false
        )
    }

    /** The server's time, with zone, lies more than five minutes from the device clock. */
    fun isServerTimeOff(login: PojoLogin): Boolean {
        val server = DateUtils.parse(login.server_time) ?: return false
        return Math.abs(server.time - DateUtils.currentMillis()) > SERVER_TIME_TOLERANCE
    }

    private const val SERVER_TIME_TOLERANCE = 5 * 60 * 1000L

    fun getAddressFromLocation(context: Context, lat: Double, lon: Double): String = try {
        Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0) ?: ""
    } catch (e: Exception) {
        ""
    }

    fun buildMapsLink(lat: Double, lon: Double): String = "https://www.google.com/maps/search/?api=1&query=$lat,$lon"

    /**
     * A directions URI through the tasks' expected locations ("lat,lon"), the last as destination.
     * "notFound" counts the tasks without one and "notFoundTaskTitle" names them.
     */
    fun buildMapsUri(context: Context?, tasks: List<Map<String, Any?>>): JSONObject {
        val points = ArrayList<String>()
        val missing = ArrayList<String>()
        for (task in tasks) {
            val location = task["taskLocationExpected"]?.toString()?.replace(" ", "").orEmpty()
            if (location.matches(Regex("-?[0-9.]+,-?[0-9.]+"))) points.add(location) else missing.add(task["taskTitle"].toString())
        }
        val uri = if (points.isEmpty()) "" else {
            val waypoints = points.dropLast(1).joinToString("|")
            "https://www.google.com/maps/dir/?api=1&destination=${points.last()}" +
                (if (waypoints.isNotEmpty()) "&waypoints=${Uri.encode(waypoints)}" else "") + "&travelmode=driving"
        }
        return JSONObject().put("uri", uri).put("notFound", missing.size).put("notFoundTaskTitle", missing.joinToString(", "))
    }
    //endregion

    //region Services and navigation
    fun startServiceSafely(context: Context, cls: Class<*>) = startServiceIntent(context, Intent(context, cls))

    fun startService(context: Context, cls: Class<*>) = startServiceSafely(context, cls)

    /** A start refused while the app is in the background is dropped. */
    fun startServiceIntent(context: Context, intent: Intent) {
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            DebugLog.logDebug("AppTools", "startServiceIntent", e.message ?: "")
        }
    }

    fun startGpsService(context: Context) {
        val intent = Intent(context, GeneralForegroundService::class.java)
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: IllegalStateException) {
            DebugLog.logDebug("AppTools", "startGpsService", e.message ?: "")
        }
    }

    fun unregisterReceiverSafely(context: Context, receiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            DebugLog.logDebug("AppTools", "unregisterReceiverSafely", e.message ?: "")
        }
    }

    fun replaceFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }
    //endregion

    //region Session, organization and tasks
    fun hasLoginToken(): Boolean =
        SessionManager.getToken().isNotEmpty() || PrefsStore.getString2("SHARED_TOKEN_LOGIN", "").isNotEmpty()

    /** The login JSON as a map, for "$user/..." placeholders. */
    fun getUserData(): Map<String, Any> {
        val json = SessionManager.loginJson.ifEmpty { PrefsStore.getString2("SHARED_LOGIN_DATA", "") }
        if (json.isEmpty()) return emptyMap()
        return jsonToMap(json).filterValues { it != null }.mapValues { it.value!! }
    }

    /**
     * Stores the login response, stamps the user name and token it carries, and returns the user
     * JSON (the response's "data" object when it has one).
     */
    fun saveUserData(response: String): String? {
        val json = JSONObject(response)
        val user = json.optJSONObject("data") ?: json
        PrefsStore.putString("SHARED_USER_DATA", user.toString())
        if (user.has("username")) PrefsStore.putString("SHARED_USER_NAME", user.getString("username"))
        if (user.has("token")) PrefsStore.putString("SHARED_TOKEN_LOGIN", user.getString("token"))
        return if (json.has("data")) user.toString() else null
    }

    fun saveOrganizationData(list: List<PojoDataOrganization>) {
        ControllerDb.clearItemOrganization()
        for (entry in list) ControllerDb.writeItemOrganization(entry.data_name, entry.data)
        LocationTracker.loadUpdateInterval()
        // The organization's home: 3 the map, else the list (1 cards, 2 rows).
        PrefsStore.putInt("SHARED_TASK_VIEW_MODE", list.firstOrNull { it.data_name == "task_view_mode" }?.data.toString().toDoubleOrNull()?.toInt() ?: 1)
    }

    /** Forgets the organization and its login, then opens the organization choice. */
    fun clearOrganizationCache(context: Context) {
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", "")
        PrefsStore.putString("theme_colour", "")
        PrefsStore.putString("status_bar_colour", "")
        PrefsStore.putString("SHARED_LOGIN_DATA", "")
        ControllerDb.clearItemOrganization()
        val intent = Intent(context, LoginOrganizationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /** Drops the open task's in-memory data; the stored login stays. */
    fun clearSession() {
        AppGlobals.setSessionData(mutableMapOf())
        AppGlobals.getDownloadQueue().clear()
        PaketDriverV2App.globalData.clear()
    }

    /** The opened task: the map the page holds (AppGlobals.taskDataById), else the stored one. */
    @Suppress("UNCHECKED_CAST")
    fun getSelectedTask(taskId: String): MutableMap<String, Any>? {
        if (taskId.isEmpty()) return null
        AppGlobals.taskDataById[taskId]?.let { return it as MutableMap<String, Any> }
        val stored = ControllerDb.readTask(taskId)
        return if (stored.isEmpty()) null else stored.filterValues { it != null }.mapValuesTo(LinkedHashMap()) { it.value!! }
    }

    fun getTaskData(taskId: String): MutableMap<String, Any>? = getSelectedTask(taskId)

    /** Keeps the task as the selected one and fetches its images ahead into Picasso's cache. */
    fun saveSelectedTask(task: MutableMap<String, Any>) {
        val taskId = task["taskId"]?.toString().orEmpty()
        if (taskId.isEmpty()) return
        PrefsStore.putString("SHARED_SELECTED_TASK_ID", taskId)
        AppGlobals.getDownloadQueue()[taskId] = task
        imageUrls(task).forEach { Picasso.get().load(it).fetch() }
    }

    fun preloadImages(task: MutableMap<String, Any>) = saveSelectedTask(task)

    private fun imageUrls(value: Any?): List<String> = when (value) {
        is Map<*, *> -> value.values.flatMap { imageUrls(it) }
        is List<*> -> value.flatMap { imageUrls(it) }
        is String -> if (value.startsWith("http") && Regex("\\.(png|jpe?g|webp)(\\?.*)?$", RegexOption.IGNORE_CASE).containsMatchIn(value)) listOf(value) else emptyList()
        else -> emptyList()
    }

    /** An item that never reached the server has neither "_id" nor "itemRefId". */
    fun isLocalOnlyItem(item: Map<String, Any?>): Boolean = isEmptyValue(item["_id"]) && isEmptyValue(item["itemRefId"])

    /**
     * Whether the server copy may replace the local one: null when this sync already stored it,
     * true when the server copy is newer.
     */
    fun isTaskUpdatable(mapTask: Map<String, Any>, dataSyncId: String): Boolean? {
        val taskId = mapTask["taskId"].toString()
        val local = ControllerDb.readTask(taskId)
        if (dataSyncId.isNotEmpty() && local["dataSyncId"]?.toString() == dataSyncId) return null
        return try {
            !DateUtils.isGreaterOrEqual(local["updated_at"].toString(), mapTask["updated_at"].toString())
        } catch (e: java.text.ParseException) {
            true
        }
    }

    /**
     * A task from Firestore shown only on its task date: when onlyOnTaskDate is set and its start
     * is not today, it is reported unsaved, which keeps it as coming soon.
     */
    fun saveTask(doc: Map<String, Any>, onlyOnTaskDate: Boolean, callback: SaveCallback) {
        val start = doc["taskStartTime"]?.toString().orEmpty()
        val today = DateUtils.formatWithPattern("yyyy-MM-dd")
        callback.onSaved(!onlyOnTaskDate || start.startsWith(today), null)
    }

    /**
     * Swaps the order of two neighbouring tasks ("0" a moved down, "1" a moved up); each task whose
     * order changed is saved and queued for the server.
     */
    @Suppress("UNCHECKED_CAST")
    fun swapTaskOrder(a: Map<String, Any>, b: Map<String, Any>, direction: String) {
        val first = a as MutableMap<String, Any?>
        val second = b as MutableMap<String, Any?>
        val orderA = first["taskOrder"]
        val orderB = second["taskOrder"]
        if (orderA.toString() == orderB.toString()) {
            val base = orderA.toString().toLongOrNull() ?: 0L
            first["taskOrder"] = (if (direction == "0") base + 1 else base - 1).toString()
        } else {
            first["taskOrder"] = orderB
            second["taskOrder"] = orderA
        }
        val context = PaketDriverV2App.instance.applicationContext
        updateTaskOrder(context, first, orderA)
        updateTaskOrder(context, second, orderB)
    }

    /** Moves a task to another position; the tasks in between keep the orders, shifted by one place. */
    fun reorderTask(context: Context, from: Int, to: Int, items: List<MutableMap<String, Any?>>) {
        val list = items as MutableList<MutableMap<String, Any?>>
        val low = minOf(from, to)
        val high = maxOf(from, to)
        val orders = (low..high).map { list[it]["taskOrder"] }
        list.add(to, list.removeAt(from))
        for (i in low..high) {
            val before = list[i]["taskOrder"]
            list[i]["taskOrder"] = orders[i - low]
            updateTaskOrder(context, list[i], before)
        }
    }

    /** A task whose order is no longer [before] goes on as a task change: stored, broadcast and queued. */
    private fun updateTaskOrder(context: Context, task: Map<String, Any?>, before: Any?) {
        if (task["taskOrder"].toString() == before.toString()) return
        TaskRepository.updateTask(context, mapOf("taskId" to task["taskId"], "taskOrder" to task["taskOrder"]), object : RequestCallback {
            override fun onStart() {}
            override fun onError(s: String?, clazzSimpleName: String) {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, message: String?) {}
        })
    }

    /**
     * A "$variable" value: "user/..." from the login, otherwise from the session data, each path
     * part ("/" or ".") one level down. basePath is put in front of the name.
     */
    fun resolveValue(name: String, basePath: String? = null): Any? {
        val path = (if (basePath.isNullOrEmpty()) name else "$basePath/$name").removePrefix("$")
        val parts = path.split("/", ".").filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        var current: Any? = if (parts[0] == "user") getUserData() else AppGlobals.getSessionData()
        val rest = if (parts[0] == "user") parts.drop(1) else parts
        for (part in rest) {
            current = when (current) {
                is Map<*, *> -> current[part]
                is List<*> -> part.toIntOrNull()?.let { current.getOrNull(it) }
                else -> return null
            }
        }
        return current
    }

    fun buildTaskFileKey(taskId: Any?, fileName: String): String = "${taskId}_$fileName"

    /** The last path segment, without a query. */
    fun getFileNameFromUrl(url: String): String = ControllerFile.getFileNameFromPath(url.substringBefore("?"))

    @Suppress("UNCHECKED_CAST")
    fun getDownloadFileKey(objDownload: Map<String, Any>): String {
        val file = objDownload["file"] as Map<String, Any>
        return buildTaskFileKey(objDownload["taskId"].toString(), getFileNameFromUrl(file["url"].toString()))
    }
    //endregion

    //region Diagnostics
    fun setCrashlyticsKey(key: String, value: String) = FirebaseCrashlytics.getInstance().setCustomKey(key, value)

    fun setTrackingKey(key: String, value: String) = setCrashlyticsKey(key, value)

    fun setCrashlyticsUser(context: Context) =
        FirebaseCrashlytics.getInstance().setUserId(PrefsStore.getString2("SHARED_USER_NAME", SessionManager.getUsername()))

    fun logException(message: String) = FirebaseCrashlytics.getInstance().recordException(Exception(message))

    fun logError(message: String) = logException(message)

    fun reportError(context: Context, message: String) = logException(message)

    fun logMessage(message: String) = FirebaseCrashlytics.getInstance().log(message)

    /** A diagnostic message for the developers, sent to the backend's error log. */
    fun sendTelegramLog(title: String, message: String) {
        DebugLog.logDebug("AppTools", title, message)
        ApiRequester.postToEndpoint("log", JSONObject().put("title", title).put("message", message), "TelegramLog", object : RequestCallback {
            override fun onSuccess2(clazzSimpleName: String, response: String?) = Unit
            override fun onError(error: String?, clazzSimpleName: String) = Unit
            override fun onStart() = Unit
            override fun onFinish() = Unit
        })
    }
    //endregion
}
