/*
 * Menu entry whose permissions only this class can set, leaving outside code to read them.
 */
package app.paket.mile.pojo

class PojoMenu {
    val id:String = ""
    val name:String = ""
    var permissions:PojoMenuPermissions?=null
        private set
}
