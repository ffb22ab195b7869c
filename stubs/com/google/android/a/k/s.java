// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.k;

import android.content.Context;
import android.os.Build;

/** Stand-in for Util. */
public final class s
{
    public static String a(Context context, String applicationName)
    {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
