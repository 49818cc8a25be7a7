// Stand-in for Firebase phone authentication. The SMS itself is the host's part: the code sent to a number
// is kept in the stand-in's outbox, where the run or test that plays the phone reads it (sentCode).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** What the phone that owns this number received last: the 6-digit code, or null. */
    public static String sentCode(String phoneNumber) {
        String code = null;
        for (String[] v : FirebaseAuth.STATE.get().verifications.values()) if (v[0].equals(phoneNumber)) code = v[1];
        return code;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        FirebaseAuth.STATE.get().verifications.put(verificationId, new String[]{phoneNumber, code});
        ForceResendingToken next = new ForceResendingToken();
        main.post(() -> callbacks.onCodeSent(verificationId, next));
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);
        public abstract void onVerificationFailed(FirebaseException e);
        public void onCodeSent(String verificationId, ForceResendingToken token) { }
    }

    public static class ForceResendingToken implements Parcelable {
        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override public ForceResendingToken createFromParcel(Parcel in) { return new ForceResendingToken(); }
            @Override public ForceResendingToken[] newArray(int size) { return new ForceResendingToken[size]; }
        };

        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
    }
}
