/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), a Google service that
 * can't be had here. getDynamicLink reads the link that launched an intent: its data URI's "link"
 * query parameter, else the data URI itself, null without data. Long links are built locally;
 * shortening needs the service, so it always fails.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        final String link = data.getQueryParameter("link");
        // Short links are not resolved through the service here, so a short URI comes back
        // unchanged.
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
