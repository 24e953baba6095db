package app.ui.tabs

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.component.BaseComponent
import e.m.d.p

/**
 * Builds one TabContentFragment per component up front, in the same order as listOfComponent.
 */
class TabPagerAdapter(val listOfComponent: List<BaseComponent>, fm: FragmentManager): p(fm) {
    val fragments: MutableList<TabContentFragment> = ArrayList()
    val tags: MutableMap<Int, String> = mutableMapOf()

    init {
        this.fragments.clear()
        for (component in listOfComponent) {
            val fragment: TabContentFragment = TabContentFragment()
            fragment.setComponentInternal(component)
            this.fragments.add(fragment)
        }
    }

    override fun c(): Int = fragments.size

    /**
     * The instantiated fragment may not be the one built in init. Setting the component again
     * keeps a page bound to its component, but only when the fragment has a tag.
     */
    override fun g(container: ViewGroup, position: Int): Any {
        var createdFragment: Any = super.g(container, position)
        if (createdFragment is TabContentFragment) {
            // save the appropriate reference depending on position
            (createdFragment as Fragment).tag?.let {
                tags.put(position, it)
                (createdFragment as TabContentFragment).setComponent(this.listOfComponent[position])
            }
        }

        return createdFragment
    }

    /**
     * position must lie in 0 until c(), which is the size of fragments.
     */
    override fun q(position: Int): Fragment {
        return this.fragments[position] ?: Fragment()
    }
}
