// Stand-in for Firebase Auth's Facebook provider. The access token is the one that the Facebook login
// stand-in (com.facebook) hands out: "fb:<user id>".
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        String subject = accessToken != null && accessToken.startsWith("fb:") ? accessToken.substring(3) : null;
        return new AuthCredential("facebook.com", subject, accessToken, null);
    }
}
