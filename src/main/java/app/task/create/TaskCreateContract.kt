/*
 * Declares a model that takes a presenter and sends a JSON request.
 */
package app.task.create

import app.password.change.ChangePasswordContract
import org.json.JSONObject

interface TaskCreateContract {
    fun attachView(presenter: ChangePasswordContract)

    fun createTask(parameter: JSONObject)
}
