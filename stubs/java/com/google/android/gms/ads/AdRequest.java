/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service; see MobileAds. */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
