// Stand-in for Firebase Authentication (not served here): accounts live in memory, per running app.
// Email/password, Google, Facebook and phone credentials each find or create their account; ID tokens are
// issued per sign-in and can be mapped back to their user (the REST stand-in does so).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import standin.PerApp;

/**
 * Every task returned here is already complete on return, unlike Firebase Auth, whose tasks finish
 * later, so a caller may read its result at once.
 */
public class FirebaseAuth {
    static final class Account {
        final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        String email;
        String password;
        String displayName;
        String phoneNumber;
        final Map<String, String> providers = new HashMap<>();
    }

    static final class State {
        final List<Account> accounts = new ArrayList<>();
        final Map<String, String> tokens = new HashMap<>();
        // in the order sent, so that the outbox gives the newest code last
        final Map<String, String[]> verifications = new LinkedHashMap<>();
        Account current;
    }

    static final PerApp<State> STATE = new PerApp<>(State::new);
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() { return INSTANCE; }

    /** The uid that an ID token was issued to, or null for a token this service never issued or whose account is gone. */
    public static String uidOfIdToken(String token) {
        synchronized (STATE) {
            State s = STATE.get();
            String uid = token == null ? null : s.tokens.get(token);
            for (Account a : s.accounts) if (a.uid.equals(uid)) return uid;
            return null;
        }
    }

    public FirebaseUser getCurrentUser() {
        Account a = STATE.get().current;
        return a == null ? null : new FirebaseUser(a);
    }

    public void signOut() { STATE.get().current = null; }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        State s = STATE.get();
        if (find(s, "password", email) != null)
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        if (email == null || !email.contains("@"))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        // A short password fails here with FirebaseAuthInvalidCredentialsException itself, while
        // Firebase Auth throws its subclass FirebaseAuthWeakPasswordException.
        if (password == null || password.length() < 6)
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password must be 6 characters long or more."));
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.providers.put("password", email);
        s.accounts.add(a);
        return signedIn(s, a);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        State s = STATE.get();
        String subject = credential.subject;
        if (credential instanceof PhoneAuthCredential) {
            String[] v = s.verifications.get(credential.subject);
            if (v == null || !v[1].equals(credential.secret))
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
            subject = v[0];
        }
        if (subject == null) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed."));
        Account a = find(s, credential.provider, subject);
        if (credential.provider.equals("password")) {
            if (a == null || !a.password.equals(credential.secret))
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email or password is wrong."));
            return signedIn(s, a);
        }
        if (a == null) {
            if (credential.email != null && find(s, "password", credential.email) != null)
                return Tasks.forException(new FirebaseAuthUserCollisionException("An account already exists with the same email address."));
            a = new Account();
            a.email = credential.email;
            if (credential.provider.equals("phone")) a.phoneNumber = subject;
            a.providers.put(credential.provider, subject);
            s.accounts.add(a);
        }
        return signedIn(s, a);
    }

    /**
     * No email is sent: the task only fails when no password account has this address, whereas
     * Firebase Auth mails a reset link.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (find(STATE.get(), "password", email) == null)
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        return Tasks.forResult(null);
    }

    static Account find(State s, String provider, String subject) {
        for (Account a : s.accounts) if (subject != null && subject.equals(a.providers.get(provider))) return a;
        return null;
    }

    private static Task<AuthResult> signedIn(State s, Account a) {
        s.current = a;
        return Tasks.forResult(new AuthResult(new FirebaseUser(a)));
    }
}
