/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** select(...).from(source).where(condition): one row for each document that meets the condition. */
public final class Query {
    private final SelectResult[] select;
    private DataSource from;
    private Expression where;

    Query(SelectResult[] select) {
        this.select = select;
    }

    public Query from(DataSource source) {
        from = source;
        return this;
    }

    public Query where(Expression condition) {
        where = condition;
        return this;
    }

    public ResultSet execute() {
        List<Result> rows = new ArrayList<>();
        for (Document doc : from.database.documents()) {
            if (where != null && !where.isTrue(doc.id, doc.props))
                continue;
            Object[] values = new Object[select.length];
            for (int i = 0; i < select.length; i++)
                values[i] = select[i].expression.evaluate(doc.id, doc.props);
            rows.add(new Result(values));
        }
        return new ResultSet(rows);
    }
}
