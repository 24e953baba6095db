// Stand-in for Firebase Realtime Database (see FirebaseDatabase.java): listener of a path's whole value.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
