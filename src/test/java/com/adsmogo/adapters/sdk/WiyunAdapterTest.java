/*
 * Tests the Wiyun adapter by playing the mediation host. The class supplies the activity, the
 * config center and a RelativeLayout container, and it counts the adapter's success and failure
 * callbacks. handle sets the ad type, the colours and the ration, and can attach the container. It
 * then runs the adapter and drains the main looper before the assertions. Each test checks that a
 * load, a failure, a timeout or an unsupported type or size reports exactly one outcome.
 */
package com.adsmogo.adapters.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.wiyun.ad.AdView;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mediation host's part: a container in an activity that hands its config to the adapter. */
@RunWith(RobolectricTestRunner.class)
public class WiyunAdapterTest implements AdsMogoConfigInterface, AdsMogoAdapter.AdsMogoCoreListener {
    /**
     * setup() has already resumed the activity when the adapter asks for it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final RelativeLayout container = new RelativeLayout(activity);
    final AdsMogoConfigCenter config = new AdsMogoConfigCenter();
    final Ration ration = new Ration();
    /**
     * otherTypesAndSizesFailAtOnce sets this to false to force an immediate failure.
     */
    boolean otherSizes = true;
    ViewGroup loaded;
    int successes;
    int failures;

    public WeakReference<Activity> getActivityReference() {
        return new WeakReference<Activity>(activity);
    }

    public AdsMogoConfigCenter getAdsMogoConfigCenter() {
        return config;
    }

    public boolean getIsOtherSizes() {
        return otherSizes;
    }

    public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) {
        container.addView(view, params);
    }

    public void requestAdSuccess(ViewGroup view, int adType) {
        loaded = view;
        // Checked inside the callback, so a success of any other type fails the test at once.
        assertEquals(22, adType);
        successes++;
    }

    public void requestAdFail(ViewGroup view) {
        failures++;
    }

    WiyunAdapter handle(int adType, boolean testMode, boolean shown) {
        config.adType = adType;
        // Colours are six hex digits without "#"; the assertions add "#" and compare through
        // Color.parseColor.
        config.adsMogoConfigDataList.getCurConfigData().getExtra().bgColor = "102030";
        config.adsMogoConfigDataList.getCurConfigData().getExtra().textColor = "f0e0d0";
        ration.key = "ration-key";
        ration.testmodel = testMode;
        // With shown false the container stays outside the activity's views until a test attaches
        // it.
        if (shown) {
            activity.setContentView(container);
        }
        WiyunAdapter adapter = new WiyunAdapter(this, ration);
        // The listener must be set before handle so that the callbacks reach this test.
        adapter.adsMogoCoreListener = this;
        adapter.handle();
        // Runs only the main-looper tasks due now; delayed work such as a timeout stays pending.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    @Test
    public void showsTheAdViewCentredAndReportsItsLoad() {
        WiyunAdapter adapter = handle(2, true, true);
        AdView view = (AdView) container.getChildAt(0);
        assertSame(view, loaded);
        // One callback in total, so a load must not also report a failure.
        assertEquals(1, successes + failures);
        assertEquals("ration-key", view.getResId());
        assertTrue(view.isTestMode());
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(Color.parseColor("#f0e0d0"), view.getTextColor());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
        // click must hand back the ration given to the constructor.
        assertSame(ration, adapter.click());
    }

    @Test
    public void aFailedLoadReportsOneFailure() {
        // With test mode off the load fails here and is reported once.
        handle(2, false, true);
        assertEquals(1, failures);
        assertEquals(0, successes);
    }

    @Test
    public void aTimeoutReportsOneFailure() {
        handle(2, true, false);
        assertEquals(0, failures);
        // The timeout fires while the view is still detached; attaching it afterwards must add
        // neither a success nor a second failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMEOUT_MILLIS));
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures);
        assertEquals(0, successes);
    }

    @Test
    public void otherTypesAndSizesFailAtOnce() {
        // Type 1 fails at once; then type 2 with otherSizes false fails too, and no view is ever
        // added or reported.
        handle(1, true, true);
        assertEquals(1, failures);
        otherSizes = false;
        handle(2, true, true);
        assertEquals(2, failures);
        assertEquals(0, container.getChildCount());
        assertNull(loaded);
    }
}
