// Stand-in for Cloud Firestore (see FirebaseFirestore): one document path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) { this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String name) { return new CollectionReference(path + "/" + name); }

    public Task<DocumentSnapshot> get() {
        Map<String, Map<String, Object>> docs = FirebaseFirestore.DOCUMENTS.get();
        synchronized (docs) {
            Map<String, Object> data = docs.get(path);
            return Tasks.forResult(new DocumentSnapshot(getId(), data == null ? null : new LinkedHashMap<>(data)));
        }
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Map<String, Map<String, Object>> docs = FirebaseFirestore.DOCUMENTS.get();
        synchronized (docs) { docs.put(path, (Map<String, Object>) FirebaseFirestore.resolve(data)); }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Map<String, Object>> docs = FirebaseFirestore.DOCUMENTS.get();
        synchronized (docs) {
            Map<String, Object> current = docs.get(path);
            if (current == null) return Tasks.forException(new FirebaseException("NOT_FOUND: No document to update: " + path));
            current.putAll((Map<String, Object>) FirebaseFirestore.resolve(data));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        Map<String, Map<String, Object>> docs = FirebaseFirestore.DOCUMENTS.get();
        synchronized (docs) { docs.remove(path); }
        return Tasks.forResult(null);
    }
}
