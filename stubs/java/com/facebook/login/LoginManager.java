// Stand-in for the Facebook SDK (see FacebookSdk). Facebook's login page is the host's part: the intent
// (action ACTION_LOGIN, request code REQUEST_CODE) is answered by the run or test: RESULT_OK with an
// "access_token" extra ("fb:<user id>") signs in, RESULT_CANCELED cancels, an "error" extra fails.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra("error")) callback.onError(new FacebookException(data.getStringExtra("error")));
            else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) callback.onCancel();
            else callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"))));
            return true;
        });
    }

    public void logOut() { }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }
}
