// Stand-in for the Google Mobile Ads SDK (an ad service), named as the app calls it.
package com.google.android.gms.ads;

/** Receives the outcome of an ad request; every callback does nothing unless overridden. */
public abstract class AdListener
{
    /** The ad loaded. */
    public void a()
    {
    }

    /** The ad was closed. */
    public void c()
    {
    }

    public void onAdFailedToLoad(int errorCode)
    {
    }
}
