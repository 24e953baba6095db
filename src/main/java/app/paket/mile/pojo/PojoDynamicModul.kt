/*
 * Plain holder whose fields Gson maps to JSON keys through @SerializedName; each key matches its
 * field name.
 */
package app.paket.mile.pojo

import com.google.gson.annotations.SerializedName

class PojoDynamicModul {
    @SerializedName("messages" )
    var messages : String = ""
    @SerializedName("id" )
    var id : String= ""
    @SerializedName("user_email" )
    var user_email : String= ""
    @SerializedName("value" )
    var value : String= ""

}
