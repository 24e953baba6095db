/*
 * Builds a LinearLayout container for a group's children, optionally wrapped in a
 * NestedScrollView, and creates each child component from the definition's child list. Toolbar
 * containers take a theme colour, read first from the organization data in ControllerDb and
 * otherwise from organization JSON kept in preferences. Children go into the inherited children
 * list and, for global layouts, are registered with the bridge by name.
 */
package app.ui.component

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import app.paket.mile.pojo.PojoComponent
import app.style.styleLinearLayout
import app.style.styleNestedScrollView
import app.sync.AppTools
import app.sync.PrefsStore
import app.paket.mile.tools.ControllerDb
import org.json.JSONObject

class ScrollableLayoutComponent(
    context: Context,
    parentBridge: ComponentBridge,
    pojoComponent: PojoComponent,
    isGlobal: Boolean
) : GroupComponent(context, parentBridge, pojoComponent) {

    val container: LinearLayout
    private val scrollView: NestedScrollView

    init {
        //region "Get SharedPreferences"
        val sharedPreferences = PrefsStore.getString2("SHARED_ORGANIZATION_DATA", "")
        // Parsed for every layout, though only toolbars read it. Malformed JSON makes the
        // JSONObject constructor throw.
        val jsonObject = if (sharedPreferences.isNullOrEmpty()) JSONObject() else JSONObject(sharedPreferences)
        //endregion

        // Init a children container
        if (pojoComponent.type=="TOOLBAR"){
            container = LinearLayout(context).apply {
                styleLinearLayout(
                    AppTools.parseLayoutSize(pojoComponent.width),
                    AppTools.parseLayoutSize(pojoComponent.height),
                    pojoComponent.type,
                    pojoComponent,
                    parentBridge
                )
                if (ControllerDb.containsItemOrganization("theme_colour")){
                    val colour:String=ControllerDb.readItemOrganization("theme_colour").toString()
                    // Color.parseColor throws IllegalArgumentException on a colour string it
                    // cannot parse.
                    this.setBackgroundColor(Color.parseColor(colour))
                }else{
                    if (jsonObject.has("theme_colour")){
                        val colour:String=jsonObject.getString("theme_colour")
                        this.setBackgroundColor(Color.parseColor(colour))
                    }
                }
            }
        }else{
            container = LinearLayout(context).apply {
                styleLinearLayout(
                    AppTools.parseLayoutSize(pojoComponent.width),
                    AppTools.parseLayoutSize(pojoComponent.height),
                    pojoComponent.type,
                    pojoComponent,
                    parentBridge
                )
            }
        }
        scrollView = NestedScrollView(context).apply {
            styleNestedScrollView(
                AppTools.parseLayoutSize(pojoComponent.width),
                AppTools.parseLayoutSize(pojoComponent.height),
                pojoComponent,
                parentBridge
            )
        }

        // Append children to container
        pojoComponent.child?.forEach { childPojoComponent ->
            val childComponent = AppTools.createComponent(context, childPojoComponent, parentBridge = parentBridge, isGlobal = isGlobal)
            children.add(childComponent)
            if (childPojoComponent.type == "IMAGE") {
                // Image children are added through their ripple container, which holds the image
                // view and its click actions.
                container.addView((childComponent as ImageComponent).container)
            } else {
                container.addView(childComponent.createView())
            }
            if (!childPojoComponent.name.isNullOrEmpty()) {
                // Only named children of a global layout are registered with the bridge.
                if(isGlobal)parentBridge.addComponent(childComponent, "lienar layout ${pojoComponent.type} global component $isGlobal")
            }
        }
        container.tag=name

        runActions(container,pojoComponent.onClick,null)
        // The container gets the scroll view as parent only when scrolling is on. Otherwise
        // createView returns the bare container and scrollView stays empty.
        if (pojoComponent.isScrollable) {
            scrollView.addView(container)
        }
    }

    override fun createView(): View {
        super.createView()
        return if (pojoComponent.isScrollable) {
            scrollView
        } else {
            container
        }
    }

    /**
     * Only the container's clickability changes. Child components keep their own enabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        container.isClickable = enabled
    }


}
