/*
 * Declares eight read-only string properties in pairs, each initialised to an empty string.
 */
package app.paket.mile.pojo

public class PojoKeys {
    val swpca = ""
    val swpcs = ""
    val swpea = ""
    val swpes = ""

    val hmsak = ""
    val hmssk = ""

    val mlstoa = ""
    val mlstos = ""
}
