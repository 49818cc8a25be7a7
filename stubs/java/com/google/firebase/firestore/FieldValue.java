// Stand-in for Cloud Firestore's field sentinels: serverTimestamp() becomes the time of the write.
package com.google.firebase.firestore;

public class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() { }

    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
