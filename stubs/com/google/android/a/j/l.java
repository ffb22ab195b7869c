// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.j;

import android.content.Context;

/** Stand-in for DefaultDataSourceFactory. */
public class l implements f.a
{
    public l(Context context, String userAgent)
    {
    }
}
