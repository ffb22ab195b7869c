// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.j;

/** Stand-in for DefaultBandwidthMeter. */
public class j
{
}
