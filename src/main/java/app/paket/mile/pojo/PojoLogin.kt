/*
 * Mutable login result carrying user, organization, group, permission, task and location data.
 */
package app.paket.mile.pojo

class PojoLogin {
    var password_expired: Boolean = false
    var id: String = ""
    var token: String = ""
    var full_name: String = ""
    var user_email: String = ""
    var user_id: String = ""
    var organization_id: String = ""
    var organization_name: String = ""
    var username: String = ""
    /**
     * The three lists default to empty, never null, while task and locations further down default
     * to null and need null checks.
     */
    var groups_name: ArrayList<String> = arrayListOf()
    var groups: ArrayList<PojoGroup> = arrayListOf()
    var organization_data: ArrayList<PojoDataOrganization> = arrayListOf()
    var server_time: String = ""
    var phone: String = ""
    var permissions: PojoPermission? = null
    /**
     * Uses the same type as permissions.
     */
    var roles: PojoPermission? = null
    var task: List<PojoTask>? = null
    var locations: List<PojoLocation>? = null
    var last_login: String = ""
}
