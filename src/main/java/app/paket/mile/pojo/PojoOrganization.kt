/*
 * Organization record where every property is either a val or has a private setter, so outside
 * code can only read it. It nests an optional user and holds display colours and feature flags.
 */
package app.paket.mile.pojo

class PojoOrganization {
    val id: String = ""
    val _id: String = ""
    val name: String = ""
    val created_by: String = ""
    val creator_ip: String = ""
    val updated_at: String = ""
    val created_at: String = ""
    val updated_by: String = ""
    val updater_ip: String = ""
    val api_token: String = ""
    var status: Int = 0
        private set
    val logo: String = ""
    var app_version: Int = 0
        private set
    var user: PojoUser? = null
        private set
    val theme_colour: String = ""
    val status_bar_colour: String = ""
    /**
     * Like the flags below it, this defaults to false until set inside this class.
     */
    var canSeeDetail: Boolean = false
        private set
    var taskOnDate: Boolean = false
        private set
    var beta_register: Int = 0
        private set
    var enableChangePassword: Boolean = false
        private set

}
