/*
 * Holds a single nullable list of strings, which starts out null.
 */
package app.paket.mile.pojo

class PojoTest {
    var test: MutableList<String>? = null
}
