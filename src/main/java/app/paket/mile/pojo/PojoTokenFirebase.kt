/*
 * Holds one mutable token string that starts out empty.
 */
package app.paket.mile.pojo

class PojoTokenFirebase {

    var token: String = ""

}
