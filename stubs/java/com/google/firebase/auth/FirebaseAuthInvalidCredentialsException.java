// Stand-in for Firebase Auth: a wrong password, code or malformed credential.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
