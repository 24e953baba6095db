// Stand-in for Cloud Firestore (see FirebaseFirestore.java): one document; writing it tells the
// listeners of its collection.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces the document's fields. */
    public void set(Map<String, Object> data) {
        firestore.write(collection, id, data);
    }

    public void delete() {
        firestore.write(collection, id, null);
    }
}
