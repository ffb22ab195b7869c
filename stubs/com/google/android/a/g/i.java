// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.g;

/** Stand-in for TrackGroupArray. */
public class i
{
}
