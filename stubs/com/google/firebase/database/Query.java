// Stand-in for Firebase Realtime Database (see FirebaseDatabase.java): the children of a path,
// optionally only those whose child orderByChild equals a number, with child listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Double equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, Double equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, equalTo);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderBy, value);
    }

    /** Hands the children that match to onChildAdded now, then reports later changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Registration registration = new Registration(listener);
        List<DataSnapshot> existing = new ArrayList<>();
        Object value = database.read(path);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (matches(entry.getValue())) existing.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        // Without orderByChild, children keep insertion order, unlike Firebase, which orders them
        // by key.
        if (orderBy != null) existing.sort((a, b) -> Double.compare(number(a.getValue()), number(b.getValue())));
        database.registrations.add(registration);
        // previousChildName is always null here, where Firebase passes the key of the child
        // before.
        for (DataSnapshot snapshot : existing) listener.onChildAdded(snapshot, null);
        return listener;
    }

    /** Hands the path's value once, after the child listeners added before it have had theirs. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), database.read(path)));
    }

    public void removeEventListener(ChildEventListener listener) {
        // Drops the listener from every query it was added to, not only from this one as Firebase
        // does.
        database.registrations.removeIf(registration -> registration.listener == listener);
    }

    private boolean matches(Object child) {
        if (child == null) return false;
        if (orderBy == null || equalTo == null) return true;
        Object value = child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
        return value instanceof Number && ((Number) value).doubleValue() == equalTo;
    }

    private double number(Object child) {
        Object value = child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NEGATIVE_INFINITY;
    }

    final class Registration {
        final ChildEventListener listener;

        Registration(ChildEventListener listener) {
            this.listener = listener;
        }

        String path() {
            return path;
        }

        /**
         * A write at this path or above it fires nothing here, unlike Firebase, and onChildMoved
         * never fires.
         */
        void changed(String key, Object before, Object after) {
            boolean was = matches(before), is = matches(after);
            if (!was && is) listener.onChildAdded(new DataSnapshot(key, after), null);
            else if (was && is && !Objects.equals(before, after)) listener.onChildChanged(new DataSnapshot(key, after), null);
            else if (was && !is) listener.onChildRemoved(new DataSnapshot(key, before));
        }
    }
}
