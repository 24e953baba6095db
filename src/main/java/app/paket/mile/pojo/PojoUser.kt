/*
 * Read-only user string fields, each of which starts as an empty string.
 */
package app.paket.mile.pojo

class PojoUser {

    val id: String = ""
    val full_name: String = ""
    val email: String = ""
    val username: String = ""
    val password: String = ""
    val activation_code: String = ""

}
