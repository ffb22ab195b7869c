// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.j;

/** Stand-in for DataSource; only its Factory is used. */
public interface f
{
    /** Factory. */
    interface a
    {
    }
}
