/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

/** The database a query reads. */
public final class DataSource {
    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}
