// Stand-in for Cloud Firestore (not served here): documents live in memory, per running app, keyed by their
// path ("user/<uid>", "user_log/<uid>/user_change_log/<id>"). A run can load initial documents from a JSON
// file named by the system property ask.firestore.seed: {"<collection>/<document>": {fields}, ...}.
// Values are normalised through Jackson, as Firestore maps objects to fields; dates are kept as epoch ms.
package com.google.firebase.firestore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import standin.PerApp;

public class FirebaseFirestore {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    static final PerApp<Map<String, Map<String, Object>>> DOCUMENTS = new PerApp<>(FirebaseFirestore::seed);
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String path) { return new CollectionReference(path); }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> seed() {
        Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
        String file = System.getProperty("ask.firestore.seed");
        if (file != null && !file.isEmpty()) {
            try {
                docs.putAll(MAPPER.readValue(new File(file), Map.class));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read Firestore seed " + file, e);
            }
        }
        return docs;
    }

    /** Replaces FieldValue.serverTimestamp() with the time of the write and turns objects into plain maps. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object value) {
        if (value instanceof FieldValue) return new Date().getTime();
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), resolve(e.getValue()));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) out.add(resolve(o));
            return out;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        return resolve(MAPPER.convertValue(value, Map.class));
    }
}
