/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service; see MobileAds. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
