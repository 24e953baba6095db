/*
 * Mutable holder for an app view record: an optional task template list, a status code, and
 * identifier, organization and audit strings.
 */
package app.paket.mile.pojo

class PojoAppView {
    var template: List<PojoTask>? = null
    var status = 0
    var id = ""
    var _id = ""
    var org_name = ""
    var organization_id = ""
    var created_at = ""
    var updated_at = ""
    var updated_by = ""
    var updater_ip = ""

}
