// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.g;

import android.net.Uri;
import android.os.Handler;

import com.google.android.a.j.f;

/** Stand-in for ExtractorMediaSource: the media that the player prepares. */
public class b
{
    public final Uri uri;

    public b(Uri uri, f.a dataSourceFactory, com.google.android.a.d.i extractorsFactory, Handler handler, Object listener)
    {
        this.uri = uri;
    }
}
