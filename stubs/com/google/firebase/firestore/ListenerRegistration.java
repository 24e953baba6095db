// Stand-in for Cloud Firestore (see FirebaseFirestore.java): removes a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
