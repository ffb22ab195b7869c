// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a;

/** Stand-in for RenderersFactory: the source of the context that plays the media. */
public interface r
{
    android.content.Context a();
}
