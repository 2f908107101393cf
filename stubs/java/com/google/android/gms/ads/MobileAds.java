/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that can't be
 * had here. A rewarded video loads at once (it fails to load for an empty ad unit id) and a shown
 * video opens and starts, and closes one second later with no reward of its own. Callbacks arrive on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /**
     * Only logs the call here, while the SDK's initialize sets up the ads service.
     */
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialize(" + applicationCode + ")");
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
