/*
 * Stand-in for the ad service's SDK, written for this project: no ad service is reachable here.
 * It holds only the members that the flash test calls.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The AdChoices mark beside an ad; it stays empty. */
public class AdChoicesView extends FrameLayout {
    /**
     * The native ad and expandable flag are ignored.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
