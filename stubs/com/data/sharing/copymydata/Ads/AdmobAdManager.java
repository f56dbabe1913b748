package com.data.sharing.copymydata.Ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad manager: ads are not rebuilt, so no ad is loaded or shown and the banner
 * container stays empty.
 */
public class AdmobAdManager {

    private static AdmobAdManager instance;

    public static AdmobAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdmobAdManager();
        }
        return instance;
    }

    public void loadInterstitialAd(Activity activity, String adId, int count, Object listener) {
    }

    public void LoadAdaptiveBanner(Activity activity, RelativeLayout container, String adId, Object listener, boolean isCollapsible) {
    }
}
