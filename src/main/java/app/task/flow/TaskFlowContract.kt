/*
 * Declares how flows load and whether a flow can be created offline.
 */
package app.task.flow

import app.createtask.presenter.CreateTaskPresenterContract
import app.paket.mile.pojo.PojoTaskFlow

interface TaskFlowContract {
    fun hasOfflineFlow(taskFlow: PojoTaskFlow): Boolean

    fun attachView(presenter: CreateTaskPresenterContract)

    fun loadFlows(allowToCreate: Boolean)
}
