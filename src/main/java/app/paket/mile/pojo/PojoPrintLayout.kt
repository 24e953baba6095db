/*
 * Holds one print layout: title, logo, footer, body rows and copy count, plus separate preview
 * fields. titlePreviewSize and both title positions start at -1, while zoomPreview and copies
 * start at 1.
 */
package app.paket.mile.pojo

class PojoPrintLayout {
    var title : String = ""
    var titlePreviewSize : Float = -1.0f
    var logo : String = ""
    var titleFooter : String = "Disclaimer"
    var footer : String = ""
    var body : List<PojoBodyPrint>? = null
    var copies : Int = 1

    // preview
    var zoomPreview : Float = 1f
    var titleXPosition : Int = -1
    var titleYPosition : Int = -1
    var titlePreview : String = ""
    var footerPreview : String = ""
}
