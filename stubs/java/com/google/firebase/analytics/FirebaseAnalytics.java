// Stand-in for Firebase Analytics (not served here): logged events are kept in memory and written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import standin.PerApp;

public class FirebaseAnalytics {
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    static final PerApp<List<String>> EVENTS = new PerApp<>(ArrayList::new);
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /** The names of the events logged so far, for the host that inspects them. */
    public static List<String> loggedEvents() { return EVENTS.get(); }

    public void logEvent(String name, Bundle params) {
        EVENTS.get().add(name);
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
