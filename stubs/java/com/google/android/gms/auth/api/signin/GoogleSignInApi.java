// Stand-in for Google Sign-In: the account picker is the host's part. Its intent (action ACTION_SIGN_IN)
// is answered by the run or test with an account in the extras "id", "email" and "idToken".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }
}
