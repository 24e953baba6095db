/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

/** One column of a query's results. */
public final class SelectResult {
    final Expression expression;

    private SelectResult(Expression expression) {
        this.expression = expression;
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression);
    }
}
