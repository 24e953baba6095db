/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import java.util.Map;

/** A value worked out for each document of a query. */
public abstract class Expression {
    abstract Object evaluate(String id, Map<String, Object> props);

    public static Expression number(Number value) {
        return new Expression() {
            @Override
            Object evaluate(String id, Map<String, Object> props) {
                return value;
            }
        };
    }

    /** As a condition: false, null and zero fail, any other value passes. */
    boolean isTrue(String id, Map<String, Object> props) {
        Object value = evaluate(id, props);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return value != null;
    }
}
