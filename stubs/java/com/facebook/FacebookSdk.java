// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): initialisation has nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() { }

    public static void sdkInitialize(Context context) { initialized = true; }

    public static boolean isInitialized() { return initialized; }
}
