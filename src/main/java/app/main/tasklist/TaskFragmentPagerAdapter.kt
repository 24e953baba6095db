/*
 * Backs a view pager with a caller-filled list of fragment and title pairs, read by index for the
 * page count, titles and fragments, and retitling a page triggers notifyDataSetChanged so the
 * titles are read again.
 */
package app.main.tasklist

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import app.paket.mile.pojo.PojoFragmentTitle

class TaskFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val pages = mutableListOf<PojoFragmentTitle>()

    override fun getCount(): Int {
        return this.pages.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return this.pages[position].title
    }

    override fun getItem(position: Int): Fragment {
        // A page whose fragment is null gets a new empty Fragment.
        return this.pages[position].fragment ?: Fragment()
    }

    fun setPageTitle(i: Int, title: String) {
        this.pages[i].title = title
        this.notifyDataSetChanged()
    }
}
