// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a;

/** Stand-in for the ExoPlayer interface; only its EventListener is used. */
public interface f_2
{
    /** EventListener. */
    interface a
    {
        void a(t timeline, Object manifest);

        void a(com.google.android.a.g.i trackGroups, com.google.android.a.i.g trackSelections);

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        void a(e_2 error);

        void h_();

        void a(n parameters);
    }
}
