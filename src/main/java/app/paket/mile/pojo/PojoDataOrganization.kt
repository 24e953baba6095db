/*
 * Holds one named datum; toString renders it as name : value.
 */
package app.paket.mile.pojo

class PojoDataOrganization {
    override fun toString(): String {
        return """
            $data_name : $data
        """.trimIndent()
    }

    var data_name:String = ""
    var data:Any = ""

}
