/*
 * Activity base that inflates the subclass layout, installs its toolbar as the action bar with an
 * up button, and maps the up button to back navigation.
 */
package app.paket.mile.base

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

abstract class BaseToolbarActivity : BaseProgressActivity() {

    abstract fun getLayoutId(): Int

    abstract fun getToolbar(): Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(getLayoutId())

        setSupportActionBar(getToolbar())

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
}
