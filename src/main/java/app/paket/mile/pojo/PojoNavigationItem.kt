/*
 * Navigation entry pairing a title with an optional list of actions.
 */
package app.paket.mile.pojo

class PojoNavigationItem {
    var itemTitle: String = ""
    var action: List<PojoAction>? = null
}
