/*
 * Fragment base that stores its host as an AppCompatActivity on attach and uses that activity's
 * application context for toasts.
 */
package app.paket.mile.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.sync.AppTools

open class BaseFragment : Fragment() {
    lateinit var parentActivity: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host is not an AppCompatActivity.
        parentActivity = context as AppCompatActivity
    }

    /**
     * Display the [text] in a toast
     */
    fun showToast(text: String?) {
        text?.let { AppTools.showToast(parentActivity.applicationContext, it) }
    }
}
