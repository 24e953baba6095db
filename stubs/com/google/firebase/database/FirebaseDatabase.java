// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no served
// registry has: one in-process JSON tree shared by every client in the process, so a write through
// any reference reaches the child listeners of every query on its parent path. Listeners are called
// at once on the writing thread. Numbers are kept as Firebase returns them (Long or Double).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new CopyOnWriteArrayList<>();
    private long pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized String nextPushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), pushCount++);
    }

    /** The value at path (a copy), or null. */
    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Writes value (null removes) at path and tells the listeners of each parent path. */
    synchronized void write(String path, Object value) {
        List<Object[]> events = new ArrayList<>();
        for (Query.Registration registration : registrations) {
            String child = childOf(registration.path(), path);
            if (child != null) events.add(new Object[] {registration, child, read(join(registration.path(), child))});
        }
        List<String> keys = segments(path);
        if (keys.isEmpty()) throw new IllegalArgumentException("the root cannot be written");
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(key, next);
            }
            node = cast(next);
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, copy(value));
        for (Object[] event : events) {
            Query.Registration registration = (Query.Registration) event[0];
            String child = (String) event[1];
            registration.changed(child, event[2], read(join(registration.path(), child)));
        }
    }

    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    static String join(String path, String child) {
        return path.isEmpty() ? child : path + "/" + child;
    }

    /** The key right below parent on the way to path, or null when path is not below parent. */
    private static String childOf(String parent, String path) {
        List<String> up = segments(parent), down = segments(path);
        if (down.size() <= up.size() || !down.subList(0, up.size()).equals(up)) return null;
        return down.get(up.size());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    /** A deep copy with numbers as Firebase hands them back: whole numbers Long, others Double. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Number) value).doubleValue();
        return value;
    }
}
