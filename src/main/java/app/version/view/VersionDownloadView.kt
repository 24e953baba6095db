/*
 * Callbacks that a version download screen implements to show and hide progress.
 */
package app.version.view

interface VersionDownloadView {
    fun showProgress()
    fun hideProgress()
}
