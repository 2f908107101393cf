/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service; see MobileAds. */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final long VIDEO_LENGTH_MS = 1000;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        Log.i("Ads", "loadAd(" + adUnitId + ")");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (adUnitId.isEmpty()) {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    mLoaded = true;
                    mListener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * The video plays for one second and closes; a shown video is used up.
     */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoAdClosed();
                }
            }
        }, VIDEO_LENGTH_MS);
    }

    /**
     * pause and resume only log here, while the SDK pauses and resumes the ad.
     */
    public void pause(Context context) {
        Log.i("Ads", "pause");
    }

    public void resume(Context context) {
        Log.i("Ads", "resume");
    }

    public void destroy(Context context) {
        Log.i("Ads", "destroy");
        mListener = null;
        mLoaded = false;
    }
}
