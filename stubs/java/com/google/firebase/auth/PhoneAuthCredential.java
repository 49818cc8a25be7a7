// Stand-in for Firebase Auth: the credential made from a phone verification id and its SMS code.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String code) { super("phone", verificationId, code, null); }
}
