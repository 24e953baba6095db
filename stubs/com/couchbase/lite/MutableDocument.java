/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/** A document being written; Database.save stores it under its id. */
public final class MutableDocument extends Document {
    public MutableDocument(String id) {
        this(id, new LinkedHashMap<>());
    }

    MutableDocument(String id, Map<String, Object> props) {
        super(id, props);
    }

    public MutableDocument setString(String key, String value) {
        props.put(key, value);
        return this;
    }

    public MutableDocument setValue(String key, Object value) {
        props.put(key, value);
        return this;
    }
}
