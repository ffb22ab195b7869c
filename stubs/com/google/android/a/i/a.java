// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.i;

/** Stand-in for AdaptiveTrackSelection. */
public class a
{
    /** Factory. */
    public static class a_2
    {
        public a_2(com.google.android.a.j.j bandwidthMeter)
        {
        }
    }
}
