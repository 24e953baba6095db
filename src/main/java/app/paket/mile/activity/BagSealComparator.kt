/*
 * Sorts maps by their bagSeal entry as text; absent entries compare as "null".
 */
package app.paket.mile.activity

class BagSealComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        a as Map<*, *>
        b as Map<*, *>
        return compareValues(a["bagSeal"].toString(), b["bagSeal"].toString())
    }
}
