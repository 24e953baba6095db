/*
 * Builds a plain, read-only text list once, on create, from the shared dataset. It does not update
 * while the screen is open.
 */
package app.paket.mile.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.sync.AppGlobals

/**
 * Lists the opened items: the items of AppGlobals.mDataset that the item limit locked.
 */
class OpenedItemsActivityV3 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        // Only entries whose lockItem is Boolean true pass. A missing refId or end time shows as
        // empty text.
        val items = AppGlobals.mDataset.filter { it["lockItem"] == true }
            .map { "${it["itemRefId"] ?: ""}  ${it["itemEndTime"] ?: ""}" }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        setContentView(list)
    }
}
