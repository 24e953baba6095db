/*
 * Holds one task id, an empty string until it is set.
 */
package app.paket.mile.pojo

class PojoCreateTask {

    var taskId : String  = ""
}
