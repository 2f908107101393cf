/*
 * Drives the ad manager through the Game harness, reading ad SDK calls from the Ads log and native
 * calls by name, to check loading at start, rewarded and cancelled closes, reloads after each
 * close, and lifecycle order.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.reward.RewardItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @After
    public void tearDown() {
        Game.stop();
    }

    /**
     * A reward with a fixed type and amount, as the ad network would hand it over.
     */
    private static RewardItem reward(final String type, final int amount) {
        return new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    /** Shows the loaded video; the ad network's reward, if any, comes while it plays. */
    private static void watch(AdsManager ads, RewardItem reward) {
        // Counts loaded(true) reports before showing and waits for one more, the reload after the
        // close; the first watch waits for the count to go from 1 to 2.
        final int loaded = Game.count("nativeOnAdmobVideoLoaded(true)");
        assertTrue(ads.showAdVideo());
        Game.idle();
        if (reward != null) {
            ads.onRewarded(reward);
        }
        Game.await(() -> Game.count("nativeOnAdmobVideoLoaded(true)") > loaded);
    }

    /**
     * Counts only the loadAd lines in the ad log.
     */
    private static long adLoads() {
        return Game.logs("Ads").stream().filter(line -> line.startsWith("loadAd(")).count();
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsAndReloads() {
        final AdsManager ads = Game.start().mAdsManager;
        assertTrue(Game.logs("Ads").contains("initialize(ca-app-pub-3940256099942544~3347511713)"));
        assertTrue(Game.logs("Ads").contains("loadAd(ca-app-pub-3940256099942544/5224354917)"));
        assertTrue(Game.nativeCalls().contains("nativeOnAdmobVideoLoaded(true)"));
        assertTrue(ads.isAdVideoLoaded());

        watch(ads, reward("coins", 50));

        assertTrue(Game.nativeCalls().contains("nativeOnAdmobVideoRewarded(coins, 50)"));
        // One load at start and one after the close.
        assertEquals(2, adLoads());
        assertTrue(ads.isAdVideoLoaded());

        Game.controller.pause().resume();
        Game.controller.pause().stop().destroy();
        // The resume after the first load comes from the activity starting; later pauses, resumes
        // and the destroy follow in order.
        assertEquals("[initialize(ca-app-pub-3940256099942544~3347511713), loadAd(ca-app-pub-3940256099942544/5224354917), "
                + "resume, loadAd(ca-app-pub-3940256099942544/5224354917), pause, resume, pause, destroy]",
                Game.logs("Ads").toString());
    }

    @Test
    public void closeReportsRewardOrCancelAndResetsTheReward() {
        final AdsManager ads = Game.start().mAdsManager;

        // A close with no reward is a cancel; a zero amount or empty type still counts as a
        // reward, and the second cancel shows the reward is cleared after each close.
        watch(ads, null);
        assertEquals(1, Game.count("nativeOnAdmobVideoCancelled()"));
        watch(ads, reward("coins", 0));
        assertTrue(Game.nativeCalls().contains("nativeOnAdmobVideoRewarded(coins, 0)"));
        watch(ads, reward("", 3));
        assertTrue(Game.nativeCalls().contains("nativeOnAdmobVideoRewarded(, 3)"));
        watch(ads, null);
        assertEquals(2, Game.count("nativeOnAdmobVideoCancelled()"));
    }

    @Test
    public void noLoadedVideoStartsANewLoad() {
        final AdsManager ads = Game.start().mAdsManager;

        // Showing uses up the loaded video, and a new load starts.
        ads.showAdVideo();
        assertFalse(ads.isAdVideoLoaded());
        Game.idle();
        assertEquals(2, adLoads());

        // A load failure, here with code 3, reaches native as loaded(false).
        ads.onRewardedVideoAdFailedToLoad(3);
        Game.awaitNative("nativeOnAdmobVideoLoaded(false)");
    }
}
