// Stand-in for Cloud Firestore (see FirebaseFirestore.java): a document in a query's results.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** A copy of the fields, never null. */
    public Map<String, Object> getData() {
        return new HashMap<>(data);
    }
}
