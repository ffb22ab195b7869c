package nextcode.iplayer2.util;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.h;

import nextcode.iplayer2.R;

/**
 * Helper class that loads ads
 */
public class AdLoader {

    /**
     * Load a banner layout for this activity
     *
     * @param context Activity context
     */
    public static void loadBanner(Activity context, AdSizeListener listener) {
        attachBannerListener(context, listener);
    }

    /**
     * Load an interstitial ad. This ad needs to have an instance of this class to
     * continuously request for more ads.
     *
     * @param ad An instance of interstitial ad to request ads continuously
     */
    public static void loadInterstitial(h ad) {
        requestInterstitial(ad);
    }

    /**
     * Attach a listener to the banner view to do something when the ad has
     * finished loading.
     *
     * @param context Activity context
     */
    private static void attachBannerListener(Activity context, final AdSizeListener listener) {
        // The activity layout must contain R.id.adView as a NativeExpressAdView.
        final NativeExpressAdView adView = (NativeExpressAdView) context.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
                super.a();

                adView.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onSizeMeasured(adView.getMeasuredWidth(), adView.getMeasuredHeight());
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // Hidden on failure so no empty ad space remains.
                adView.setVisibility(View.GONE);
            }
        });

        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The outcome arrives through the listener set above.
        adView.loadAd(adRequest);
    }

    /**
     * Handles the method of requesting for interstitial ads.
     *
     * @param ad The ad instance to request ads continuously
     */
    private static void requestInterstitial(final h ad) {
        AdRequest adRequest = new AdRequest.Builder().build();

        if (ad.a() != null) {
            ad.a(new AdListener() {
                @Override
                public void c() {
                    requestInterstitial(ad);
                    super.c();
                }
            });
        }
        ad.a(adRequest);
    }

    /**
     * Listener for when the AdView has successfully measured it's size.
     */
    public interface AdSizeListener {
        void onSizeMeasured(int width, int height);
    }

}
