/*
 * Holds the id of a created task, empty by default.
 */
package app.paket.mile.pojo

class PojoSuccessCreateTask {
    var taskId = ""
}
