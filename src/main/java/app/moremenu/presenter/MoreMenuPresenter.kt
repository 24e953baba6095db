/*
 * Links MoreMenuView to the model and forwards requests in one direction and results in the other.
 * It registers itself with the model on construction, so the model's callbacks can reach it
 * straight away. Loading hides the list, and module results, logout and errors are handed to view
 * methods. It also shows a confirm dialog that opens the support page.
 */
package app.moremenu.presenter

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.moremenu.model.MoreMenuModelContract
import app.paket.mile.R
import app.paket.mile.activity.more.view.MoreMenuView
import app.paket.mile.pojo.PojoDynamicModul
import app.sync.DebugLog
import app.sync.DialogHelper
import java.util.Locale

class MoreMenuPresenter(private val view: MoreMenuView, private val model: MoreMenuModelContract): MoreMenuPresenterContract {

    init {
        // Done in init so no request can finish before the model has a presenter to call.
        model.attachPresenter(this)
    }

    override fun requestLocation() {
        model.requestLocation(view.getContext())
    }

    /**
     * Loading is shown by hiding the RecyclerView, and hideLoading shows it again.
     */
    override fun showLoading() {
        view.hideRecyclerView()
    }

    override fun hideLoading() {
        view.showRecyclerView()
    }

    override fun onLogoutSuccess() {
        DebugLog.logDebug(MoreMenuPresenter::class.java.simpleName,"successApiLogout","called")
        view.onLogout()
    }

    override fun callApi(mutableMapItemValue: MutableMap<*, *>, id: String, method: String) {
        model.callApi(mutableMapItemValue, id, method)
    }

    override fun onModuleSuccess(pojoDynamicModul: PojoDynamicModul) {
        DebugLog.logDebug(MoreMenuPresenter::class.java.simpleName,"successApiLogout","called")
        view.onDynamicModuleValueReceived(pojoDynamicModul)
    }

    /**
     * Errors are sent to the row with the failed id rather than shown as a general message; a
     * parse failure arrives here with an empty message.
     */
    override fun showError(message: String?, id: String) {
        view.updateListItemValue(message, id)
    }

    override fun showSupportDialog() {
        val context = view.getContext()
        // With no context no dialog is shown.
        if (context != null){
            val message = context.getString(R.string.info_redirect_contact_support)
            val actionOK = context.getString(R.string.btn_ok).uppercase(Locale.getDefault())
            val actionCancel = context.getString(R.string.cancel).uppercase(Locale.getDefault())
            DialogHelper.createYesNoDialog(message,context,actionOK,actionCancel,
                { dialog, which ->

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/support/tickets/new"))
                        dialog.cancel()
                        context.startActivity(intent)
                    }else{
                        dialog.cancel()
                    }

                })
        }
    }

}
