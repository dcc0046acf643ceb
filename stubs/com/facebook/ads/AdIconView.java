/*
 * Stand-in for the ad service's SDK, written for this project: no ad service is reachable here.
 * It holds only the members that the flash test calls.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The slot for the advertiser's icon; it stays empty. */
public class AdIconView extends FrameLayout {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
