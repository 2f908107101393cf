/*
 * Replaces Activity.showDialog(int, Bundle) in tests that use this shadow.
 */
package com.solvalin.riskywars;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog(int, Bundle) calls onCreateDialog(int) without the arguments; Android
 * calls onCreateDialog(int, Bundle), which VAActivity overrides. This runs Android's own code.
 */
@Implements(Activity.class)
public class ShowDialogShadow extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct calls the real Activity method instead of the shadowed one.
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
