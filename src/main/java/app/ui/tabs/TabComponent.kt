/*
 * Builds a tab strip above a swipeable pager from one component description. Each tabData entry
 * becomes a page built through AppTools.buildComponent, the pages are handed to a TabPagerAdapter
 * on the host activity's fragment manager, and each entry's title component becomes its tab's
 * custom view. createView returns the single LinearLayout holding both, and selectTab moves the
 * pager.
 */
package app.ui.tabs

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoTab
import app.style.styleLinearLayout
import app.sync.AppTools
import app.ui.component.BaseComponent
import app.ui.component.ComponentBridge
import app.ui.component.GroupComponent
import com.google.android.material.tabs.TabLayout

/**
 * isGlobal is forwarded to the title builds and decides whether named titles are registered with
 * the bridge.
 */
class TabComponent(localContext: Context, parentBridge: ComponentBridge,
                   pojoComponent: PojoComponent, isGlobal: Boolean): GroupComponent(localContext, parentBridge, pojoComponent) {
    val layout: LinearLayout = LinearLayout(localContext)
    val viewPager: ViewPager
    val adapter: TabPagerAdapter

    init {
        layout.styleLinearLayout(AppTools.parseLayoutSize(pojoComponent.width), AppTools.parseLayoutSize(pojoComponent.height),
            pojoComponent.type, pojoComponent, parentBridge)
        var tabLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        var tabLayout: TabLayout = TabLayout(localContext).apply {
            layoutParams = tabLayoutParams
        }
        val components: ArrayList<BaseComponent> = ArrayList()
        val tabData = pojoComponent.tabData
        if (tabData != null) {
            for (tabItem in tabData) {
                // Each page wraps the tab's children in a vertical layout that fills the pager,
                // with scrolling taken from the tab entry.
                val pojoSubcomponent: PojoComponent = PojoComponent()
                pojoSubcomponent.type = "LAYOUT_LINEAR_VERTICAL"
                pojoSubcomponent.name = "0"
                pojoSubcomponent.isScrollable = tabItem.isScrollable
                pojoSubcomponent.width = "MATCH_PARENT"
                pojoSubcomponent.height = "MATCH_PARENT"
                pojoSubcomponent.child = tabItem.component

                val component: BaseComponent = AppTools.buildComponent(localContext,
                    pojoSubcomponent, parentBridge = parentBridge)
                components.add(component)
            }
        }

        var layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        viewPager = ViewPager(localContext)
        // FragmentPagerAdapter builds its fragment tags from the container id, so the pager needs
        // an id for page fragments to be found again by tag.
        viewPager.id = R.id.vpTabComponent
        viewPager.layoutParams = layoutParams
        tabLayout.setupWithViewPager(viewPager)

        var supportFragmentManager: FragmentManager = parentBridge.getHostActivity().supportFragmentManager
        adapter = TabPagerAdapter(components, supportFragmentManager)
        viewPager.adapter = adapter

        // Setting the adapter made the linked tab strip create one tab per page, so tabCount
        // equals the number of tabData entries and index i lines up with tabData.
        for (i in 0 until tabLayout.tabCount) {
            var tab: TabLayout.Tab? = tabLayout.getTabAt(i)

            val tabItem: PojoTab? = pojoComponent.tabData?.get(i)

            // A tab whose entry has no title keeps its default tab view.
            var element: PojoComponent? = tabItem?.let {
                it.title
            }

            if (element != null) {
                val tabComponent: BaseComponent = AppTools.buildComponent(localContext, element,
                    parentBridge = parentBridge, isGlobal = isGlobal)

                // register global title if it has name field
                if (tabComponent.pojoComponent.name.isNotEmpty()) {
                    if (isGlobal) {
                        parentBridge.addComponent(tabComponent,
                            "tab component ${pojoComponent.type} global component $isGlobal")
                    }
                }

                tab?.setCustomView(tabComponent.createView())
            }
        }

        layout.addView(tabLayout)
        layout.addView(viewPager)
    }

    override fun createView(): View {
        return layout
    }

    /**
     * Indexes at or above the page count are ignored; a negative index is passed on, and ViewPager
     * clamps it to the first page.
     */
    fun selectTab(index: Int) {
        if (index < adapter.count) {
            viewPager.currentItem = index
        }
    }
}
