// Stand-in for Cloud Firestore (see FirebaseFirestore): a collection path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) { this.path = path; }

    /** The documents directly in this collection, in the order they were first written. */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> out = new ArrayList<>();
        Map<String, Map<String, Object>> docs = FirebaseFirestore.DOCUMENTS.get();
        synchronized (docs) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                String p = e.getKey();
                if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0)
                    out.add(new DocumentSnapshot(p.substring(path.length() + 1), new LinkedHashMap<>(e.getValue())));
            }
        }
        return Tasks.forResult(new QuerySnapshot(out));
    }

    public DocumentReference document(String id) { return new DocumentReference(path + "/" + id); }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        return ref.set(data).continueWith(t -> ref);
    }
}
