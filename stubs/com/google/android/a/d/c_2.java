// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a.d;

/** Stand-in for DefaultExtractorsFactory. */
public class c_2 implements i
{
}
