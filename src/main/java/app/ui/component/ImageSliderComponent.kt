/*
 * Builds an image slider from a title, a ViewPager of fragment pages and a navigation row. The row
 * holds First, back by skipCount, previous, an "n/total" counter, next, forward by skipCount and
 * Last. Page data lives in sliderItems, a single list shared with SliderAdapter. onValueChange
 * refills it from a "$" variable, tells the adapter to rebuild and returns to page 0. Navigation
 * buttons move through goToPage, and the page-change listener keeps the counter and button states
 * in step with the selected page. init ends by calling onValueChange, so the list is loaded before
 * the view is first returned.
 */
package app.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.paket.mile.R
import app.paket.mile.pojo.PojoComponent
import app.style.styleImageView
import app.style.styleLinearLayout
import app.style.styleTextView
import app.sync.AppTools
import app.ui.imageslide.ImageSlideFragment
import com.squareup.picasso.Picasso

class ImageSliderComponent(context: Context, pojoComponent: PojoComponent, parentBridge: ComponentBridge) : BaseComponent(context, parentBridge, pojoComponent) {

    private val root: LinearLayout
    private val indicatorRow: LinearLayout
    private val pager: ViewPager
    private val firstButton: TextView
    private val backButton: ImageView
    private val previousButton: ImageView
    private val nextButton: ImageView
    private val forwardButton: ImageView
    private val lastButton: TextView
    private val pagerAdapter: SliderAdapter
    private val pageCounter: TextView
    private val titleView: TextView
    /**
     * Shared by reference with pagerAdapter, so only its contents may be replaced, never the
     * instance.
     */
    private val sliderItems: ArrayList<HashMap<String, Any>> = arrayListOf()

    override fun setEnabled(enabled: Boolean) {
        root.isEnabled = enabled
    }

    init {
        // A "$" label is resolved as a variable. An empty, missing or unresolved label falls back
        // to "Visualization".
        val sliderTitle = pojoComponent.label?.takeIf { it.isNotEmpty() }?.let { if (it.contains("$")) parentBridge.getVariable(it)?.toString() ?: "Visualization" else it } ?: "Visualization"
        // Page step used by the back and forward buttons.
        val skipCount=pojoComponent.skipCount
        var propTitle = PojoComponent()
        propTitle.marginBot = 10
        propTitle.textStyle = "bold"

        titleView = TextView(context)
        titleView.styleTextView(AppTools.parseLayoutSize("MATCH_PARENT"), AppTools.parseLayoutSize("WRAP_CONTENT"), sliderTitle, propTitle, parentBridge)

        root = LinearLayout(this.context)
        root.styleLinearLayout(AppTools.parseLayoutSize(pojoComponent.width), AppTools.parseLayoutSize(pojoComponent.height), pojoComponent = pojoComponent, bridge = parentBridge)

        val linearCountButton = PojoComponent()
        linearCountButton.marginTop = 20

        indicatorRow = LinearLayout(this.context)
        indicatorRow.styleLinearLayout(AppTools.parseLayoutSize("MATCH_PARENT"), AppTools.parseLayoutSize("WRAP_CONTENT"), "HORIZONTAL", linearCountButton, parentBridge)

        val propFirstButton = PojoComponent()
        propFirstButton.textColor = "#5680EB"

        firstButton = TextView(context)
        firstButton.styleTextView(AppTools.parseLayoutSize("WRAP_CONTENT"), AppTools.parseLayoutSize("MATCH_PARENT"), "First", propFirstButton, parentBridge)
        firstButton.setOnClickListener { onFirstClick(it) }


        val btnPreviousTenth = PojoComponent()
        btnPreviousTenth.marginLeft = 10
        backButton = ImageView(context)
        backButton.styleImageView(AppTools.parseLayoutSize("30"), AppTools.parseLayoutSize("24"), "", btnPreviousTenth, parentBridge)
        backButton.setOnClickListener { onBackClick(skipCount, it) }
        loadIcon(R.drawable.backward, backButton)

        val btnPrevious = PojoComponent()
        btnPrevious.marginLeft = 10

        previousButton = ImageView(context)
        previousButton.styleImageView(AppTools.parseLayoutSize("24"), AppTools.parseLayoutSize("24"), "", btnPrevious, parentBridge)
        previousButton.setOnClickListener { onPreviousClick(it) }
        loadIcon(R.drawable.previous, previousButton)


        var propPageLabel = PojoComponent()
        propPageLabel.marginLeft = 10
        propPageLabel.marginRight = 10
        propPageLabel.gravity = "CENTER_HORIZONTAL"
        pageCounter = TextView(context)
        pageCounter.styleTextView(AppTools.parseLayoutSize("WRAP_CONTENT"), AppTools.parseLayoutSize("WRAP_CONTENT"), "-/-", propPageLabel, parentBridge)

        val btnNext = PojoComponent()
        btnNext.marginRight = 10
        nextButton = ImageView(context)
        nextButton.styleImageView(AppTools.parseLayoutSize("24"), AppTools.parseLayoutSize("24"), "", btnNext, parentBridge)
        nextButton.setOnClickListener { onNextClick(it) }
        loadIcon(R.drawable.next, nextButton)

        val btnForwardTenth = PojoComponent()
        btnForwardTenth.marginRight = 10
        forwardButton = ImageView(context)
        forwardButton.styleImageView(AppTools.parseLayoutSize("30"), AppTools.parseLayoutSize("24"), "", btnForwardTenth, parentBridge)
        forwardButton.setOnClickListener { onForwardClick(skipCount,it) }
        loadIcon(R.drawable.forward, forwardButton)

        val propLastButton = PojoComponent()
        propLastButton.textColor = "#5680EB"

        lastButton = TextView(context)
        lastButton.styleTextView(AppTools.parseLayoutSize("WRAP_CONTENT"), AppTools.parseLayoutSize("MATCH_PARENT"), "Last", propLastButton, parentBridge)
        lastButton.setOnClickListener { onLastClick(it) }

        indicatorRow.addView(firstButton)
        indicatorRow.addView(backButton)
        indicatorRow.addView(previousButton)
        indicatorRow.addView(pageCounter)
        indicatorRow.addView(nextButton)
        indicatorRow.addView(forwardButton)
        indicatorRow.addView(lastButton)

        // Zero height with weight 1 lets the pager take the space in root left over after the
        // title and the navigation row.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        )
        // A WRAP_CONTENT height needs the measuring subclass, because a plain ViewPager does not
        // size itself to its pages.
        pager = if (pojoComponent.height == "WRAP_CONTENT")
                    WrapContentViewPager(this.context)
                else ViewPager(this.context)
        // FragmentStatePagerAdapter places its fragments in the container with this id, so the
        // pager needs one before the adapter is set.
        pager!!.id = R.id.vpTabComponent
        pager!!.layoutParams = params
        // Keeps up to three pages on each side of the current one attached, which also limits
        // which pages WrapContentViewPager measures.
        pager!!.offscreenPageLimit=3
        pagerAdapter = SliderAdapter(parentBridge.getHostActivity().supportFragmentManager, sliderItems)
        pager!!.adapter = pagerAdapter
        pager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // The counter is one-based, e.g. position 0 of 5 items reads "1/5".
                pageCounter.text = "${position + 1}/${sliderItems.size}"
                updateButtons(position)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        root.addView(titleView)
        root.addView(pager)
        root.addView(indicatorRow)
        // A blank configured value falls back to a fixed variable path, so the slider is always
        // loaded from some variable during construction.
        onValueChange(pojoComponent.value.takeIf { it.isNotBlank() } ?: "\$task/UserVar/loadVehicleData", "Init ComponentImageSlider")
    }

    /**
     * First and Last move by the full item count, which goToPage then clamps to the first or last
     * page.
     */
    private fun onFirstClick(v: View?) { goToPage(-sliderItems.size) }
    private fun onBackClick(skipCount:Int,v: View?) { goToPage(-skipCount) }
    private fun onPreviousClick(v: View?) { goToPage(-1) }
    private fun onNextClick(v: View?) { goToPage(1) }
    private fun onForwardClick(skipCount:Int,v: View?) { goToPage(skipCount) }
    private fun onLastClick(v: View?) { goToPage(sliderItems.size) }

    fun loadIcon(resId:Int,image: ImageView){
        val createImage=Picasso.get().load(resId)
        createImage.resize(AppTools.dpToPx(24), AppTools.dpToPx(24))
        createImage.into(image)
    }

    /**
     * Moves relative to the current page and clamps the result. With 10 items (lastIndex 9),
     * current page 7 and a step of 5, newPage is 12, so the pager stops at 9 and the forward-side
     * buttons are disabled. All six buttons are first re-enabled, then only the side at a limit is
     * turned off. With an empty list, lastIndex is -1.
     */
    fun goToPage(p: Int) {
        val lastIndex = sliderItems.size - 1
        val newPage = p + pager.currentItem

        previousButton.isEnabled = true
        backButton.isEnabled = true
        firstButton.isEnabled = true
        lastButton.isEnabled = true
        nextButton.isEnabled = true
        forwardButton.isEnabled = true

        // Any step reaching zero or below lands on the first page.
        if (newPage <= 0) {
            pager.currentItem = 0
            previousButton.isEnabled = false
            backButton.isEnabled = false
            firstButton.isEnabled = false
        } else if (newPage < lastIndex) {
            pager.currentItem = newPage
        } else if (newPage >= lastIndex) {
            pager.currentItem = lastIndex
            lastButton.isEnabled = false
            nextButton.isEnabled = false
            forwardButton.isEnabled = false
        }
    }

    /**
     * Derives the same flags as goToPage, but from an absolute position. With one item, or none,
     * both atStart and atEnd hold, so all six buttons are off.
     */
    private fun updateButtons(position: Int) {
        val atStart = position <= 0
        val atEnd = position >= sliderItems.size - 1
        previousButton.isEnabled = !atStart
        backButton.isEnabled = !atStart
        firstButton.isEnabled = !atStart
        lastButton.isEnabled = !atEnd
        nextButton.isEnabled = !atEnd
        forwardButton.isEnabled = !atEnd
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)
        // Nothing is reloaded while the component has no bridge.
        bridge?.let {
            sliderItems.clear()
            // Only "$" values are resolved, and the variable must hold a list of maps or the cast
            // throws ClassCastException; a variable not set yet, like any other value, clears the
            // slider. The list is changed in place because the adapter holds this same instance.
            val images = if (newValue.isNotEmpty() && newValue.contains("$")) it.getVariable(newValue) as ArrayList<HashMap<String, Any>>? ?: arrayListOf() else arrayListOf()
            sliderItems.addAll(images)
            // "-/-" marks an empty slider.
            pageCounter.text = if (sliderItems.size > 0) "1/${sliderItems.size}" else "-/-"
            // Runs before moving to page 0 so the pager already knows the new count.
            pagerAdapter.notifyDataSetChanged()
            pager.currentItem = 0
            // Set directly because the page-change listener may not fire when the pager is already
            // on page 0.
            updateButtons(0)
        }
    }

    /**
     * Returns the live list, so holders of it see later reloads.
     */
    override fun getValue2(): Any? {
            return sliderItems
        }

    override fun createView(): View {
        super.createView()
        return root
    }

    /**
     * getItem builds a fresh ImageSlideFragment from the map at that position. Count and items
     * always follow the shared list.
     */
    class SliderAdapter(fm: FragmentManager, pDataImages: ArrayList<HashMap<String, Any>>) : FragmentStatePagerAdapter(fm) {
        private var items = pDataImages
        override fun getItem(position: Int): Fragment {
            return ImageSlideFragment.newInstance(items[position])
        }
        override fun getCount(): Int {
            return items.size
        }
        /**
         * POSITION_NONE marks every page stale after notifyDataSetChanged, so each page is rebuilt
         * from the new list contents.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Measures each attached page with unbounded height and fixes the pager's height to the
     * tallest one. The width still comes from the parent's spec.
     */
    class WrapContentViewPager(context: Context) : ViewPager(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            var wrapHeightMeasureSpec = heightMeasureSpec
            var wrapWidthMeasureSpec = widthMeasureSpec
            var height = 0
            var width = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val wrapContentMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                // Only pages that are currently attached are measured, so the height can change as
                // pages are created and destroyed while swiping.
                child.measure(widthMeasureSpec, wrapContentMeasureSpec)
                val h = child.measuredHeight
                val w = child.measuredWidth
                if (h > height) height = h
                if (w > width) width = w
            }
            wrapWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            wrapHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            super.onMeasure(widthMeasureSpec, wrapHeightMeasureSpec)
        }
    }
}
