/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls, over plain files (see Database).
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/** A document as read from its database: its id and its properties. */
public class Document {
    final String id;
    final Map<String, Object> props;

    Document(String id, Map<String, Object> props) {
        this.id = id;
        this.props = props;
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, new LinkedHashMap<>(props));
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(props);
    }
}
