// Stand-in for Cloud Firestore (see FirebaseFirestore.java): a collection of the shared store.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collection, documentPath);
    }
}
