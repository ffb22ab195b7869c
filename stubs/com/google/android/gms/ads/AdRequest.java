// Stand-in for the Google Mobile Ads SDK (an ad service), named as the app calls it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** A request for an ad. No ad network is reached: a request is filled unless a test says none. */
public class AdRequest
{
    public static final int ERROR_CODE_NO_FILL = 3;
    private static boolean fill = true;

    private AdRequest()
    {
    }

    /** Tests only: whether later requests get an ad. */
    public static void setFill(boolean fill)
    {
        AdRequest.fill = fill;
    }

    /** Answers the listener on the main thread, as the SDK does. */
    void answer(final AdListener listener)
    {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null)
                    return;
                if (filled)
                    listener.a();
                else
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
