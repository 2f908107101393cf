/*
 * Stand-in for the Play Store's side of billing: what the store sells and what the user owns.
 * Both are empty unless a test's own call fills them.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class PlayStore {
    public static final List<SkuDetails> catalogue = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();

    private PlayStore() {
    }
}
