// Stand-in for the Google Mobile Ads SDK (an ad service), named as the app calls it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner view: an empty frame that reports each load to its listener. */
public class NativeExpressAdView extends FrameLayout
{
    private AdListener adListener;

    public NativeExpressAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
        request.answer(adListener);
    }
}
