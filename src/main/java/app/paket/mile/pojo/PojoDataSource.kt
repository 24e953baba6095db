/*
 * Holds a numeric source id, -1 by default, and optional rows of key-value maps.
 */
package app.paket.mile.pojo

class PojoDataSource {
    var dataSourceId: Int = -1

    var datas: List<Map<String, Any>>? = null
}
