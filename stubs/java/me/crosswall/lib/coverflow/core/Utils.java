// Stand-in for the coverflow library's helper (not served).
package me.crosswall.lib.coverflow.core;

import android.content.Context;

public final class Utils {
    private Utils() { }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
