/*
 * Lists what the view and model call on the presenter: loading toggles, logout and module results,
 * per-row errors, API requests, location and the support dialog.
 */
package app.moremenu.presenter

import app.paket.mile.pojo.PojoDynamicModul

interface MoreMenuPresenterContract {

    fun requestLocation()
    fun showLoading()
    fun hideLoading()
    fun onLogoutSuccess()
    fun callApi(mutableMapItemValue: MutableMap<*, *>, id: String, method: String)
    fun onModuleSuccess(pojoDynamicModul: PojoDynamicModul)
    fun showError(message: String?, id: String)
    fun showSupportDialog()

}
