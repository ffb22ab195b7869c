// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a;

/** Stand-in for ExoPlaybackException: what type and extra MediaPlayer reported. */
public class e_2 extends Exception
{
    public e_2(int what, int extra)
    {
        super("MediaPlayer error " + what + ", " + extra);
    }
}
