/*
 * Wraps a status string with one nullable PojoTaskForm, which defaults to null.
 */
package app.paket.mile.pojo

class PojoTaskFormData {

    var status: String = ""
    var collection: PojoTaskForm? = null

}
