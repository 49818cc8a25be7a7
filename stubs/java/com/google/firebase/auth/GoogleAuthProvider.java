// Stand-in for Firebase Auth's Google provider. The ID token is the one that the Google sign-in stand-in
// (com.google.android.gms.auth.api.signin) hands out: "gid:<account id>:<email>".
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split(":", 3);
        if (parts.length != 3 || !parts[0].equals("gid")) return new AuthCredential("google.com", null, null, null);
        return new AuthCredential("google.com", parts[1], idToken, parts[2]);
    }
}
