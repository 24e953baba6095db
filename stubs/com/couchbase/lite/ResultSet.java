/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import java.util.List;

/** The rows a query gave. */
public final class ResultSet {
    private final List<Result> rows;

    ResultSet(List<Result> rows) {
        this.rows = rows;
    }

    public List<Result> allResults() {
        return rows;
    }
}
