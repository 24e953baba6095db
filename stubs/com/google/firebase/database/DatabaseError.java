// Stand-in for Firebase Realtime Database (see FirebaseDatabase.java): the error a cancelled listener
// gets. The in-process store never cancels one.
package com.google.firebase.database;

public class DatabaseError {
}
