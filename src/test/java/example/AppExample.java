/*
 * Runs the library the way an app and an ad-mediation host would, step by step on Robolectric, and
 * prints what each step yields. Each step waits on the one before it. The update alarm is awaited
 * before the event is sent. Firing that alarm brings the notices. Tapping the first notice records
 * an activity start, which is then built by hand. Finally WiyunAdapter is driven through hand-made
 * host objects. Only waitFor can fail the run, by throwing when a step never happens.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.sdk.WiyunAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.wiyun.common.Res;
import com.wiyun.common.SimpleBrowserActivity;
import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.LocalStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * What an app and a mediation host do with the library, on Robolectric as the Android host, against
 * the analytics server replacement that -Dhttp.proxyHost and -Dhttp.proxyPort point at.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        // The application under test, built from this build's manifest.
        final Application app = RuntimeEnvironment.getApplication();
        // Android grants an app that targets an SDK before 23 the permissions of its manifest
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // the app starts the library and sends an event
        WiCommon.init(app, "5a3cb9175a3c9e71", null);
        // The alarm shadow lets the example see and fire alarms set through AlarmManager. An alarm
        // showing up is how it knows that init has finished its round trip to the server.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        System.out.println("app id: " + WiCommon.getAppId());
        System.out.println("stored config: " + new LocalStore("wic_s").read());
        // Nothing waits for this event's POST; its body shows up in the server's received folder.
        WiCommon.sendEvent("level_done", new byte[] {1, 2, 3}, "level", "3");

        // Android sends the update alarm: stats committed, notices posted
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two notices are expected. Their number comes from what the server's /notice answers, so
        // a notices.json with fewer entries makes waitFor throw.
        waitFor(() -> notices.size() == 2);
        for (Notification n : notices.getAllNotifications()) {
            System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }

        // the user taps the first notice; Android opens the activity that the library starts
        notices.getAllNotifications().get(0).contentIntent.send();
        // On Robolectric, sending the notice's PendingIntent only records the activity start on
        // the application shadow; the activity itself is not created.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("activity started: " + started.getComponent().getClassName());
        // Building the activity from the recorded intent hands it the extras the library put into
        // the notice.
        SimpleBrowserActivity browser = Robolectric.buildActivity(SimpleBrowserActivity.class, started).setup().get();
        System.out.println("page shown: " + shadowOf((WebView) browser.findViewById(Res.id("wy_web"))).getLastLoadedUrl());

        // the mediation host asks the adapter for an ad
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The container is the activity's content view. addMogoView puts the adapter's view into
        // it in place of the host's own layout.
        final RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        final AdsMogoConfigCenter config = new AdsMogoConfigCenter();
        config.adType = 2;
        // Colours are six hex digits without '#', as Extra's fields are read.
        config.adsMogoConfigDataList.getCurConfigData().getExtra().bgColor = "000000";
        config.adsMogoConfigDataList.getCurConfigData().getExtra().textColor = "ffffff";
        Ration ration = new Ration();
        ration.key = "example-ad-key";
        // The stub AdView answers onAdLoaded only when its test mode is set, and onAdLoadFailed
        // otherwise.
        ration.testmodel = true;
        WiyunAdapter adapter = new WiyunAdapter(new AdsMogoConfigInterface() {
            public WeakReference<Activity> getActivityReference() {
                // A new WeakReference is made on each call, while the final local keeps the
                // activity strongly reachable for the whole test.
                return new WeakReference<Activity>(activity);
            }

            public AdsMogoConfigCenter getAdsMogoConfigCenter() {
                return config;
            }

            public boolean getIsOtherSizes() {
                return true;
            }

            public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) {
                container.addView(view, params);
            }
        }, ration);
        // Set before handle(), so that whichever outcome the adapter reports reaches this
        // listener.
        adapter.adsMogoCoreListener = new AdsMogoAdapter.AdsMogoCoreListener() {
            public void requestAdSuccess(ViewGroup view, int adType) {
                System.out.println("adapter: requestAdSuccess(" + view.getClass().getName() + ", " + adType + ")");
            }

            public void requestAdFail(ViewGroup view) {
                System.out.println("adapter: requestAdFail");
            }
        };
        adapter.handle();
        // Idling runs the main-looper work that handle() posted, such as the AdView stub's
        // callback. The sleep leaves background threads time to print before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
    }

    /**
     * Tries up to 200 times, 25 ms apart (about 5 s), idling the main looper each time so posted
     * callbacks and receivers run. The check after the loop lets a condition that only turned true
     * on the last idle still pass. Otherwise it throws an AssertionError that points at the proxy
     * settings.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.call()) {
            throw new AssertionError("no answer: is the analytics server running behind -Dhttp.proxyHost/-Dhttp.proxyPort?");
        }
    }
}
