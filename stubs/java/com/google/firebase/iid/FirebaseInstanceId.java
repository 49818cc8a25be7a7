// Stand-in for Firebase Instance ID (not served here): one push token per running app.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;
import standin.PerApp;

public class FirebaseInstanceId {
    private static final PerApp<InstanceIdResult> RESULT = new PerApp<>(() -> new InstanceIdResult(UUID.randomUUID().toString()));
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public Task<InstanceIdResult> getInstanceId() { return Tasks.forResult(RESULT.get()); }
}
