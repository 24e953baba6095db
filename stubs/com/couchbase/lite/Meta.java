/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import java.util.Map;

/** A document's metadata in a query. */
public final class Meta {
    private Meta() {
    }

    /** The document's id. */
    public static final Expression id = new Expression() {
        @Override
        Object evaluate(String id, Map<String, Object> props) {
            return id;
        }
    };
}
