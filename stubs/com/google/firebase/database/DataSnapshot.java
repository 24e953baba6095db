// Stand-in for Firebase Realtime Database (see FirebaseDatabase.java): one child's key and value.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A Map, List, String, Long, Double or Boolean, or null. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
