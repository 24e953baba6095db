/*
 * Mutable label holder whose id, colour and active flag have defaults until assigned.
 */
package app.paket.mile.pojo

class PojoLabelOnView {
    var labelName:String? = null
    var id:String = "organizationLabel"
    var labelColour:String = "#02a8f3"
    var isActive:Boolean = false
}
