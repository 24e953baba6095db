/*
 * Holds a read-only id and name, both empty strings by default.
 */
package app.paket.mile.pojo

class PojoAvailableMenu {
    val id = ""
    val name = ""
}
