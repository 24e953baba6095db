/*
 * Mutable page description with components, actions, print layouts and start conditions.
 */
package app.paket.mile.pojo

class PojoPage {
    var pageId: String = ""
    var component: List<PojoComponent>? = null
    var onUpdateData: List<PojoAction>? = null
    var isDetail: Boolean = false
    var printLayouts: List<PojoPrintLayout>? = null
    var isDefault: Boolean = false
    var startConditions: List<PojoCondition>? = null
    /**
     * Unlike the false defaults above, cancelling and scrolling default to true, and broadcast
     * defaults to 1.
     */
    var isCancelAble: Boolean = true
    var broadcast: Int = 1
    var isScrollable:Boolean = true
}
