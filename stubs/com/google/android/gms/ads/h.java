// Stand-in for the Google Mobile Ads SDK (an ad service), named as the app calls it.
package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for InterstitialAd. */
public class h
{
    private String adUnitId;
    private AdListener adListener;

    public h(Context context)
    {
    }

    public String a()
    {
        return adUnitId;
    }

    public void a(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void a(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void a(AdRequest request)
    {
        request.answer(adListener);
    }
}
