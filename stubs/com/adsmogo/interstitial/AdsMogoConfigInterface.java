/*
 * Stand-in for the mediation host's view of its ad container: a plain stand-in with only what the
 * adapters here call. The host (or a test) implements it.
 */
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public interface AdsMogoConfigInterface {
    WeakReference<Activity> getActivityReference();

    AdsMogoConfigCenter getAdsMogoConfigCenter();

    boolean getIsOtherSizes();

    void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params);
}
