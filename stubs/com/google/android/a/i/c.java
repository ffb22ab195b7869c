// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.i;

/** Stand-in for DefaultTrackSelector. */
public class c extends h
{
    public c(a.a_2 adaptiveTrackSelectionFactory)
    {
    }
}
