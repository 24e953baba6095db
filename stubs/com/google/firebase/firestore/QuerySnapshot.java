// Stand-in for Cloud Firestore (see FirebaseFirestore.java): what one listener call carries.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentChange> changes) {
        this.changes = changes;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }
}
