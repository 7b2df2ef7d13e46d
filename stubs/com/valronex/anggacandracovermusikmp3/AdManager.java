/*
 * STAND-IN: the app's glue to an ad network that is absent from this build. This plain class
 * takes its place so the screens compile and run: it shows no ad, and the content-ad layout
 * stays empty and hidden.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into layout. With no ad network the layout is emptied and hidden.
     * A null layout (no R.id.contentAdLayout in the screen) is ignored.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Would reset the ad state when a screen restarts. There is no ad state here.
     */
    public static void resetAdState() {
    }
}
