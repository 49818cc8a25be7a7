// Stand-in for Cloud Firestore (see FirebaseFirestore): a read document, mapped onto model classes.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }
    public boolean exists() { return data != null; }
    public Map<String, Object> getData() { return data; }

    public <T> T toObject(Class<T> type) {
        return data == null ? null : FirebaseFirestore.MAPPER.convertValue(data, type);
    }
}
