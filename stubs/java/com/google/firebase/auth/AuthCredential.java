// Stand-in for Firebase Auth: a credential of one sign-in provider; `subject` names the account at that
// provider (an email for "password", the user id for Google and Facebook, the number for "phone").
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String subject;
    final String secret;
    final String email;

    AuthCredential(String provider, String subject, String secret, String email) {
        this.provider = provider;
        this.subject = subject;
        this.secret = secret;
        this.email = email;
    }

    public String getProvider() { return provider; }
}
