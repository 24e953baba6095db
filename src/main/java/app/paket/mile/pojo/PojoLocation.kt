/*
 * Mutable location record whose fields mostly default to empty strings or zero, with an optional
 * nested organization.
 */
package app.paket.mile.pojo

class PojoLocation {
    var id: String = ""
    var _id: String = ""
    var name: String = ""
    var display_name: String = ""
    var description: String = ""
    var status: Int = 0
    /**
     * Typed Any, so any value fits; the default is the Double 0.0, and callers must cast before
     * doing arithmetic.
     */
    var lat: Any = 0.0
    var lng: Any = 0.0
    var organization_id: String = ""
    var created_by: String = ""
    var creator_ip: String = ""
    var updated_at: String = ""
    var created_at: String = ""
    var updated_by: String = ""
    var updated_ip: String = ""
    var is_default: Int = 0
    var total_user: Int = 0
    var is_enable_wallet: Int = 0
    var organization: PojoOrganization? = null
}
