/*
 * Describes one permission role. Kotlin code cannot change the val fields after construction. The
 * private setters keep the other fields read-only outside this class, and both menu lists start as
 * null.
 */
package app.paket.mile.pojo

class PojoPermission {
   val updated_at : String = ""
   val description: String = ""
   val display_name: String = ""
   val _id: String = ""
   val id: String = ""
   val name: String = ""
   val created_at: String = ""
   var available_menu: List<PojoAvailableMenu>? = null
      private set
   var menu: List<PojoMenu>? = null
      private set
   var status: Int = 0
      private set
   var enable_mfa: Boolean = false // Userpermission : Jika true, maka fitur MFA aktif
      private set
   var total_user: Int = 0
      private set
}
