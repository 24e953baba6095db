/*
 * Holds five permission flags that default to false and have private setters, so outside code can
 * only read them.
 */
package app.paket.mile.pojo

class PojoMenuPermissions {
    val id:String = ""
    var view:Boolean = false
        private set
    var add:Boolean = false
        private set
    var edit:Boolean = false
        private set
    var all:Boolean = false
        private set
    var delete:Boolean = false
        private set
}
