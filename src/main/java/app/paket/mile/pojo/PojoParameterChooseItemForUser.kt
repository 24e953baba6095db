/*
 * Mutable parameter holding an id, a map of values and local timing strings.
 */
package app.paket.mile.pojo

public class PojoParameterChooseItemForUser{
    var id:String=""
    var data:MutableMap<String,Any?> = mutableMapOf()
    var IdLocal:Any?=null
    var localItemStartTime:String=""
    var localItemEndTime:String=""
    /**
     * The only nullable time field, null by default, while the other times default to empty
     * strings.
     */
    var globalItemEndTime:String? =null
    var localCreatedAt:String=""
}
