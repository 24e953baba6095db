/*
 * One tab: an optional title component, its components and a scrolling flag.
 */
package app.paket.mile.pojo

class PojoTab {
    var title: PojoComponent? = null
    var component: List<PojoComponent>? = null
    var isScrollable : Boolean = false
}
