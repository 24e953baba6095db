// Stand-in for Cloud Firestore (see FirebaseFirestore.java): the error a listener may get. The
// in-process store never raises one.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
