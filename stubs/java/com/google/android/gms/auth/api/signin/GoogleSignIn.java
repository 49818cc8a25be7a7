// Stand-in for Google Sign-In (see GoogleSignInApi): reads the picker's answer. No answer, or one without
// an account, is the "cancelled" status 12501, as the real service reports it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() { }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) return Tasks.forException(new ApiException(new Status(12501)));
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("idToken")));
    }
}
