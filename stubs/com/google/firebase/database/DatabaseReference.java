// Stand-in for Firebase Realtime Database (see FirebaseDatabase.java): a path in the shared tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString.replaceAll("^/+|/+$", "")));
    }

    /** A child with a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    /** Stores maps, lists, strings, numbers and booleans; null removes the value. */
    public void setValue(Object value) {
        database.write(path, value);
    }
}
