// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a;

import android.content.Context;

/** Stand-in for DefaultRenderersFactory. */
public class d_2 implements r
{
    private final Context context;

    public d_2(Context context)
    {
        this.context = context;
    }

    @Override
    public Context a()
    {
        return context;
    }
}
