/*
 * Orders queue entries by their "key" parsed as a Long, so "9" precedes "10".
 */
package app.paket.mile.service

class KeyComparator<T> : Comparator<T> {
    override fun compare(item1: T, item2: T): Int {
        val key1 = (item1 as Map<*, *>)["key"].toString().toLong()
        val key2 = (item2 as Map<*, *>)["key"].toString().toLong()
        return compareValues(key1, key2)
    }
}
