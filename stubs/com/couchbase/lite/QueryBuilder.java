/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static Query select(SelectResult... results) {
        return new Query(results);
    }
}
