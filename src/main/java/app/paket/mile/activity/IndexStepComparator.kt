/*
 * Sorts map items ascending by indexStep; a missing or non-numeric value counts as 0, and a
 * non-map argument throws.
 */
package app.paket.mile.activity

import java.util.Comparator

class IndexStepComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val indexA = (a as Map<*, *>)["indexStep"].toString().toIntOrNull() ?: 0
        val indexB = (b as Map<*, *>)["indexStep"].toString().toIntOrNull() ?: 0

        return indexA.compareTo(indexB)
    }

}
