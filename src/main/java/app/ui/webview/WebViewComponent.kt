/*
 * Shows a web page with a title bar above it. The init block styles the WebView and its wrapping
 * layout, resolves the starting URL from the component value, loads it, and inserts a title
 * component built from a raw JSON resource. Later value changes reload the page, and getValue2
 * reports the URL currently shown.
 */
package app.ui.webview

import android.content.Context
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.style.styleLinearLayout
import app.style.styleWebView
import app.sync.AppTools
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Scanner

class WebViewComponent(context: Context, parentBridge: ComponentBridge,
                       pojoComponent: PojoComponent): BaseComponent(context, parentBridge, pojoComponent) {
    val webView: WebView = WebView(context)
    val layout: LinearLayout = LinearLayout(this.context)

    init {
        webView.styleWebView(AppTools.parseLayoutSize("MATCH_PARENT"), AppTools.parseLayoutSize("MATCH_PARENT"),
                pojoComponent, parentBridge)
        layout.styleLinearLayout(AppTools.parseLayoutSize(pojoComponent.width), AppTools.parseLayoutSize(pojoComponent.height),
            null, pojoComponent, parentBridge)

        val webViewSettings: WebSettings = webView.getSettings()
        val webViewClient: WebViewClient = DefaultWebViewClient()

        webView.setTag(name)
        webView.setWebViewClient(webViewClient)
        webViewSettings.setJavaScriptEnabled(true)

        // a value starting with "$" names a variable resolved through the bridge
        var value: Any?
        if (pojoComponent.value.startsWith("$")) {
            // For example "$homeUrl" reads the variable "homeUrl"; a null result is turned into an
            // empty URL below.
            var varName: String = pojoComponent.value.substring(1)
            value = parentBridge.getVariable(varName)
        } else {
            value = pojoComponent.value
        }
        loadUrl((value ?: "").toString())
        // The title is inserted at index 0, so it ends up above the WebView even though the
        // WebView is added afterwards.
        this.addTitleComponent()

        layout.addView(webView)
    }

    override fun setLabel2(newLabel: String) {
        super.setLabel2(newLabel)
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)

        loadUrl(newValue)
    }

    override fun createView(): View {
        super.createView()

        return layout
    }

    /**
     * May differ from the configured value after navigation or redirects, and may be null before
     * any page has loaded.
     */
    override fun getValue2(): Any? {
        return webView.url
    }

    override fun setEnabled(enabled: Boolean) {
        layout.setEnabled(enabled)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun addTitleComponent() {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        var titleCfg: String = Scanner(context.resources.openRawResource(R.raw.webview_title))
                .useDelimiter("\\A").use { it.next() }
        var titleJsonElement: JsonObject? = Gson().fromJson(titleCfg, JsonObject::class.java)
        var parsedJsonElement: PojoComponent? = Gson().fromJson(titleJsonElement, PojoComponent::class.java)

        // A label is copied onto the first child of the title template, which must therefore have
        // at least one child; without a label the whole title is set to "gone".
        if (pojoComponent.label.isNotEmpty()) {
            parsedJsonElement!!.child!!.get(0).label = pojoComponent.label
        } else {
            parsedJsonElement!!.visibility = "gone"
        }

        var titleComponent: BaseComponent = AppTools.buildComponent(this.context, parsedJsonElement,
            parentBridge = this.bridge)
        var titleComponentView: View? = titleComponent.createView()
        layout.addView(titleComponentView, 0)
    }
}
