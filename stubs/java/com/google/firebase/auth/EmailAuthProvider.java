// Stand-in for Firebase Auth's email/password provider.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password, email);
    }
}
