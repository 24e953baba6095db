/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

/** One row of a query, its columns in select order. */
public final class Result {
    private final Object[] values;

    Result(Object[] values) {
        this.values = values;
    }

    /** The column's value if it is a string, else null. */
    public String getString(int index) {
        return values[index] instanceof String ? (String) values[index] : null;
    }
}
