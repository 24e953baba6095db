/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import android.content.Context;
import java.io.File;

/** A database's files lie in the app's files dir. */
public final class DatabaseConfiguration {
    final File directory;

    public DatabaseConfiguration(Context context) {
        directory = context.getFilesDir();
    }
}
