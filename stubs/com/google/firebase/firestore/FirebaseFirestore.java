// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no served registry
// has: collections of documents in one in-process store shared by every client in the process, so a
// write through any DocumentReference reaches the snapshot listeners of every query on that
// collection as an ADDED, MODIFIED or REMOVED change. Listeners are called at once on the writing
// thread; a new listener first gets every matching document as ADDED.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new CopyOnWriteArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, name -> new LinkedHashMap<>());
    }

    /** Stores data (null deletes) and hands each listener of the collection its change. */
    synchronized void write(String collection, String id, Map<String, Object> data) {
        Map<String, Object> before = documents(collection).get(id);
        if (data == null) documents(collection).remove(id);
        else documents(collection).put(id, new LinkedHashMap<>(data));
        for (Query.Registration registration : registrations) {
            if (registration.collection().equals(collection)) registration.changed(id, before, data);
        }
    }
}
