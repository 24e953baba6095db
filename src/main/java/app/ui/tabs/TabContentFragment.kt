/*
 * Holds one component for a pager page and, when its view is created, moves the component's view
 * into the tabContainer layout. The component must be set before onViewCreated runs, or the page
 * stays empty.
 */
package app.ui.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.paket.mile.ViewIds
import app.paket.mile.R
import app.ui.component.BaseComponent

class TabContentFragment : Fragment() {
    /**
     * Not kept in the arguments, so a fragment recreated by the system has none until the adapter
     * sets it again.
     */
    private var component: BaseComponent? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_component_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.component?.let {
            var componentView: View? = it.createView()
            componentView?.let {
                val tabContainer = requireView().findViewById<LinearLayout>(ViewIds.tabContainer)
                tabContainer.removeAllViews()
                (it.parent as? ViewGroup)?.removeView(it)
                tabContainer.addView(componentView)
            }
        }
    }

    fun setComponent(component: BaseComponent) {
        this.component = component
    }

    fun setComponentInternal(component: BaseComponent) {
        this.component = component
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
