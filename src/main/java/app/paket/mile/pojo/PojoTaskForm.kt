/*
 * Task-form record with _id, flow and an optional list of PojoFormData.
 */
package app.paket.mile.pojo

class PojoTaskForm {

    var _id: String = ""
    var flow: String = ""
    var form_data: MutableList<PojoFormData>? = null

}
