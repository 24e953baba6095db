/*
 * Wraps a status string with a nullable list of PojoTaskFlow entries, which starts out empty.
 */
package app.paket.mile.pojo

class PojoTaskFlowData {

    var status: String = ""
    var collection: MutableList<PojoTaskFlow>? = mutableListOf()

}
