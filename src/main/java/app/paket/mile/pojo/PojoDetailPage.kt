/*
 * Pairs an optional root component with an optional list of data sources.
 */
package app.paket.mile.pojo

class PojoDetailPage {
    var content: PojoComponent? = null
    var dataSources: List<PojoDataSource>? = null
}
