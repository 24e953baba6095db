/*
 * Sends a newly built item JSON and a version string through ItemRepository, and links the
 * request's start and finish callbacks to the view's progress display.
 */
package app.version.presenter

import android.content.Context
import app.callback.LifecycleCallback
import app.sync.ItemRepository
import app.version.json.TaskJsonFactory
import app.version.view.VersionDownloadView

class VersionDownloadPresenter(
    val view: VersionDownloadView
) {
    /**
     * One factory is reused, but each download builds a new JSON object.
     */
    private val builder = TaskJsonFactory()

    /** Sends the item JSON for [version], showing progress while the request runs. */
    fun downloadVersion(version:String,context: Context) {
        ItemRepository.createItem(context, builder.buildItemJson(), version, object :
            LifecycleCallback {
            override fun onStart() = view.showProgress()
            override fun onFinish() = view.hideProgress()
        })
    }
}
