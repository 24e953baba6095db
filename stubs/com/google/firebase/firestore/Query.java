// Stand-in for Cloud Firestore (see FirebaseFirestore.java): a collection's documents filtered by
// equality and lower bounds, ordered by fields and then by id, with snapshot listeners.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final List<Object[]> filters;
    private final List<String> orders;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, Collections.emptyList(), Collections.emptyList());
    }

    private Query(FirebaseFirestore firestore, String collection, List<Object[]> filters, List<String> orders) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return filter(field, "==", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return filter(field, ">=", value);
    }

    public Query orderBy(String field) {
        List<String> more = new ArrayList<>(orders);
        more.add(field);
        return new Query(firestore, collection, filters, more);
    }

    private Query filter(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, op, value});
        return new Query(firestore, collection, more, orders);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(listener);
        List<DocumentChange> changes = new ArrayList<>();
        synchronized (firestore) {
            List<Map.Entry<String, Map<String, Object>>> documents = new ArrayList<>(firestore.documents(collection).entrySet());
            documents.removeIf(entry -> !matches(entry.getValue()));
            documents.sort(order());
            for (Map.Entry<String, Map<String, Object>> entry : documents) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(entry.getKey(), entry.getValue())));
            }
            firestore.registrations.add(registration);
        }
        listener.onEvent(new QuerySnapshot(changes), null);
        return () -> firestore.registrations.remove(registration);
    }

    private boolean matches(Map<String, Object> document) {
        if (document == null) return false;
        for (Object[] filter : filters) {
            // A field the document lacks reads as null, so whereEqualTo(field, null) also matches
            // documents without that field, which Cloud Firestore does not.
            Object value = document.get((String) filter[0]);
            if (filter[1].equals("==") ? !same(value, filter[2]) : compare(value, filter[2]) == null || compare(value, filter[2]) < 0) return false;
        }
        for (String field : orders) if (!document.containsKey(field)) return false;
        return true;
    }

    private Comparator<Map.Entry<String, Map<String, Object>>> order() {
        return (a, b) -> {
            for (String field : orders) {
                Integer result = compare(a.getValue().get(field), b.getValue().get(field));
                if (result != null && result != 0) return result;
            }
            return a.getKey().compareTo(b.getKey());
        };
    }

    private static boolean same(Object a, Object b) {
        Integer result = compare(a, b);
        return result != null ? result == 0 : Objects.equals(a, b);
    }

    /** Numbers compare by value and strings by text; other pairs are not ordered (null). */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Strings order here by UTF-16 code units, while Cloud Firestore orders them by UTF-8
        // bytes, so characters beyond the Basic Multilingual Plane can sort differently.
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return null;
    }

    final class Registration {
        private final EventListener<QuerySnapshot> listener;

        Registration(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        String collection() {
            return collection;
        }

        void changed(String id, Map<String, Object> before, Map<String, Object> after) {
            boolean was = matches(before), is = matches(after);
            DocumentChange.Type type = !was && is ? DocumentChange.Type.ADDED
                    : was && is ? DocumentChange.Type.MODIFIED : was ? DocumentChange.Type.REMOVED : null;
            if (type == null) return;
            QueryDocumentSnapshot document = new QueryDocumentSnapshot(id, type == DocumentChange.Type.REMOVED ? before : after);
            // Each write reaches the listener as a snapshot of only that one change, while a Cloud
            // Firestore snapshot also holds the query's full results.
            listener.onEvent(new QuerySnapshot(Collections.singletonList(new DocumentChange(type, document))), null);
        }
    }
}
