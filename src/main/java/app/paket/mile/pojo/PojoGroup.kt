/*
 * Plain holder for a group's ids, name, color and icon type.
 */
package app.paket.mile.pojo

class PojoGroup {
    val id : String = ""
    var _id : String = ""

    var name:String = ""
    var color:String = ""
    var iconType:String = ""

}
