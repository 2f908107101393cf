/*
 * Connects the Google Mobile Ads rewarded-video API to native code through NativeManager. The
 * constructor only hooks into the activity's lifecycle. onCreate initializes the SDK, gets the ad
 * instance, sets this class as its listener and starts the first load, while pause, resume and
 * destroy are forwarded to the ad. Load results are posted to native code, and onRewarded records
 * the grant. Closing the video reports a reward or a cancel before loading the next ad. The public
 * methods post their ad work to the main looper and share mVideoAvailable and the reward fields
 * with these callbacks.
 */
package com.solvalin.riskywars;

import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdsManager implements RewardedVideoAdListener, CallbackPauseResume, CallbackCreateDestroy {
    private String mRewardTypeReceived;
    private int mRewardAmountReceived;

    private boolean mVideoAvailable;
    private VAActivity mActivity;

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * The ad field stays null until onCreate runs, so the public methods and the pause, resume and
     * destroy callbacks need onCreate to have happened first.
     */
    public AdsManager(VAActivity activity) {
        FirebaseCrashlyticsManager.logInfo("AdsManager.AdsManager: Creating Ads client.");
        mActivity = activity;

        mActivity.registerPauseResumeCallback(this);
        mActivity.registerCreateDestroyCallback(this);
    }

    @Override
    public void onCreate() {
        MobileAds.initialize(mActivity, mActivity.getString(R.string.admob_app_id));

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mActivity);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();
    }

    @Override
    public void onDestroy() {
        mRewardedVideoAd.destroy(mActivity);
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(mActivity);
    }

    @Override
    public void onResume() {
        mRewardedVideoAd.resume(mActivity);
    }

    /**
     * Asynchronous load method
     */
    private void loadRewardedVideoAd() {
        // Cleared at the start of every load and set again only by onRewardedVideoAdLoaded, so it
        // stays false while a request is pending or after one failed.
        mVideoAvailable = false;

        FirebaseCrashlyticsManager.logInfo("VAActivity.loadRewardedVideoAd() skipped - no play services available");
        FirebaseCrashlyticsManager.logInfo("VAActivity.loadRewardedVideoAd()");

        if (mRewardedVideoAd == null) {
            FirebaseCrashlyticsManager.logException(new Exception("loadRewardedVideoAd::mRewardedVideoAd is null"), true);
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        if (adRequest == null) {
            FirebaseCrashlyticsManager.logException(new Exception("loadRewardedVideoAd::AdRequest is null"), true);
            return;
        }
        String id = mActivity.getString(R.string.admob_adunit_id);
        if (id == null) {
            FirebaseCrashlyticsManager.logException(new Exception("loadRewardedVideoAd::id is null"), true);
            return;
        }
        mRewardedVideoAd.loadAd(id, adRequest);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        FirebaseCrashlyticsManager.logInfo("VAActivity.onRewardedVideoAdLoaded()");

        mVideoAvailable = true;
        NativeManager.postNativeOnAdmobVideoLoaded(true);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        FirebaseCrashlyticsManager.logInfo("VAActivity.onRewardedVideoAdOpened()");
    }

    @Override
    public void onRewardedVideoStarted() {
        FirebaseCrashlyticsManager.logInfo("VAActivity.onRewardedVideoStarted()");
    }

    @Override
    public void onRewardedVideoAdClosed() {

        // A close counts as rewarded when onRewarded set a nonzero amount or a non-empty type;
        // otherwise it is a cancel. For example, type "coins" with amount 0 still reports a
        // reward. With no onRewarded call the fields keep the "" and 0 set by
        // showAdmobVideoInUIThread, so a cancel is reported.
        if (mRewardAmountReceived == 0) {
            if (mRewardTypeReceived == null || mRewardTypeReceived.isEmpty()) {
                NativeManager.postNativeOnAdmobVideoCancelled();
            } else {
                NativeManager.postNativeOnAdmobVideoRewarded(mRewardTypeReceived, mRewardAmountReceived);
            }
        } else {
            NativeManager.postNativeOnAdmobVideoRewarded(mRewardTypeReceived, mRewardAmountReceived);
        }
        // Clears the grant so the next showing starts from nothing, then requests a new ad right
        // away so one may be ready for the next show.
        mRewardTypeReceived = "";
        mRewardAmountReceived = 0;
        mVideoAvailable = false;
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        FirebaseCrashlyticsManager.logInfo("VAActivity.onRewardedVideoStarted()");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        FirebaseCrashlyticsManager.logInfo("VAActivity.onRewardedVideoAdFailedToLoad(" + errorCode + ")");

        mVideoAvailable = false;
        NativeManager.postNativeOnAdmobVideoLoaded(false);
    }

    @Override
    public void onRewardedVideoCompleted() {
        FirebaseCrashlyticsManager.logInfo("VAActivity.onRewardedVideoCompleted()");
    }

    @Override
    public void onRewarded(RewardItem reward) {
        mRewardTypeReceived = reward.getType();
        mRewardAmountReceived = reward.getAmount();
    }

    private boolean showAdmobVideoInUIThread() {
        boolean bIsShown = mRewardedVideoAd.isLoaded();
        if (bIsShown) {
            // Resets any earlier grant so onRewardedVideoAdClosed sees only what this showing
            // awards.
            mRewardTypeReceived = "";
            mRewardAmountReceived = 0;
            mRewardedVideoAd.show();
        }
        return bIsShown;
    }

    public boolean isAdVideoLoaded() {
        // The isLoaded check runs later on the main thread, so this call returns the flag stored
        // before it, and the next call sees the fresh value. A not-loaded result also starts a new
        // load.
        Handler handler = new Handler(VAActivity.mSingleton.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mVideoAvailable = mRewardedVideoAd.isLoaded();
                if (false == mVideoAvailable) {
                    loadRewardedVideoAd();
                }
            }
        });
        return mVideoAvailable;
    }

    public boolean showAdVideo() {
        // Marks the video as used at once, so isAdVideoLoaded reports false until its next check.
        // True is returned before the posted show runs, whether or not an ad was loaded.
        mVideoAvailable = false;

        Handler handler = new Handler(VAActivity.mSingleton.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean bIsShown = showAdmobVideoInUIThread();
                FirebaseCrashlyticsManager.logInfo("VAActivity.showAdmobVideo() : bIsShown = " + bIsShown);
            }
        });
        return true;
    }
}
