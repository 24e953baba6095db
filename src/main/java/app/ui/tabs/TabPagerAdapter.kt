/*
 * Turns a list of components into pager pages: one TabContentFragment per component is made up
 * front, and instantiateItem hands the component at each position to whichever fragment the
 * manager returns, including fragments it recreated itself.
 */
package app.ui.tabs

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.component.BaseComponent
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(val listOfComponent: List<BaseComponent>, fm: FragmentManager): FragmentPagerAdapter(fm) {
    val fragments: MutableList<TabContentFragment> = ArrayList()
    /**
     * Position to fragment tag, filled as pages are instantiated.
     */
    val tags: MutableMap<Int, String> = mutableMapOf()

    init {
        this.fragments.clear()
        for (component in listOfComponent) {
            val fragment: TabContentFragment = TabContentFragment()
            fragment.setComponentInternal(component)
            this.fragments.add(fragment)
        }
    }

    override fun getCount(): Int = fragments.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass returns the fragment already held by the manager under this position's
        // tag, and calls getItem only when there is none.
        var createdFragment: Any = super.instantiateItem(container, position)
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
     * position must lie in 0 until getCount(), which is the size of fragments.
     */
    override fun getItem(position: Int): Fragment {
        return this.fragments[position] ?: Fragment()
    }
}
