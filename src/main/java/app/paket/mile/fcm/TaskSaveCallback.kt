package app.paket.mile.fcm

import app.paket.mile.tools.ControllerDb

import shared.app.base.callback.SaveCallback

/**
 * Called after AppTools.saveTask. It stores the task locally whether or not that save
 * succeeded.
 */
class TaskSaveCallback(private val data: MutableMap<String, Any?>, private val taskId: String): SaveCallback {

    override fun onSaved(isSaved: Boolean, exception: Exception?) {
        // When the save failed, "comingSoon" is set to true before the task is stored.
        if(!isSaved){
            data?.put("comingSoon", true)
        }
        ControllerDb.writeTaskToPapers(data, taskId, false)
    }

}
