/*
 * Describes one task flow with its pages, view label, print layouts and a nearDistanceUpdate
 * value.
 */
package app.paket.mile.pojo

class PojoTask {
    var flow: String = ""
    var isMultipleEnabled : Boolean = false
    var pages: List<PojoPage>? = null
    var labelOnView : PojoLabelOnView? = null
    var printLayouts : List<PojoPrintLayout>? = null
    var nearDistanceUpdate: Long = 0
}
