// Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth.Account account) { this.account = account; }

    public String getUid() { return account.uid; }
    public String getEmail() { return account.email; }
    public String getDisplayName() { return account.displayName; }
    public String getPhoneNumber() { return account.phoneNumber; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        FirebaseAuth.State s = FirebaseAuth.STATE.get();
        if (!s.accounts.contains(account)) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The user account has been deleted."));
        String token = "idt." + account.uid + "." + UUID.randomUUID();
        synchronized (FirebaseAuth.STATE) { s.tokens.put(token, account.uid); }
        return Tasks.forResult(new GetTokenResult(token));
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        boolean ok = "password".equals(credential.provider) && credential.subject != null
                && credential.subject.equals(account.email) && credential.secret != null && credential.secret.equals(account.password);
        return ok ? Tasks.forResult(null) : Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
    }

    public Task<Void> updatePassword(String password) {
        if (password == null || password.length() < 6)
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password must be 6 characters long or more."));
        account.password = password;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuth.State s = FirebaseAuth.STATE.get();
        s.accounts.remove(account);
        if (s.current == account) s.current = null;
        return Tasks.forResult(null);
    }
}
