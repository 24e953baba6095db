/*
 * Shows progress dialogs for an action, then runs the action's callback actions and closes the
 * dialog. Each show first closes any dialog still open; showLoading follows up at once on a new
 * thread, showTimedLoading after the action's delay.
 */
package app.action

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import app.paket.mile.handler.ActionHandler
import app.paket.mile.pojo.PojoAction
import app.sync.DialogHelper

class LoadingDialogHelper (val actionHandler: ActionHandler, val context: Context) {
    var dialog: ProgressDialog? = null

    fun dismissDialog(){
        if(dialog != null){
            if(dialog!!.isShowing){
                dialog?.dismiss()
            }
        }
    }

    /**
     * Closes the instance passed in, not the field, so a later call's dialog stays open; dismiss
     * errors are ignored.
     */
    private fun dismissAsync(pojoAction: PojoAction, shown: ProgressDialog?) {
        actionHandler.evaluateActions(pojoAction.callBack, null, "showloading handler")
        try {
            shown?.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Closes whatever the field holds when the delay ends, possibly a later call's dialog.
     */
    private fun dismissDelayed(pojoAction: PojoAction){
        actionHandler.evaluateActions(pojoAction.callBack, null, "showloading handler")
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
        }
    }

    fun showLoading(pojoAction: PojoAction){
        dismissDialog()
        val shown = DialogHelper.showLoadingDialog(context)
        dialog = shown
        val t: Thread? = object : Thread() {
            override fun run() {
                dismissAsync(pojoAction, shown)
            }
        }
        t?.start()
    }

    fun showTimedLoading(pojoAction: PojoAction) {
        dismissDialog()

        val title = if (pojoAction.title.isNotBlank()) pojoAction.title else "Loading..."
        val message = if (pojoAction.message.isNotBlank()) pojoAction.message else "Loading Data."

        dialog = if (pojoAction.isSkip) DialogHelper.showProgressDialog(context, title, message)
        else DialogHelper.showNonCancelableProgressDialog(context, title, message)

        // The no-argument Handler uses the calling thread's Looper, so this call needs such a
        // thread.
        val handler = Handler()
        handler.postDelayed({
            dismissDelayed(pojoAction)
        }, pojoAction.delay)
    }

}
