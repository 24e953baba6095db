/*
 * Mutable holder that pairs an _id string with a flow string.
 */
package app.paket.mile.pojo

class PojoTaskFlow {

    var _id: String = ""
    var flow: String = ""

}
