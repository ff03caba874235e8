/*
 * Exercises SimpleBrowserActivity on Robolectric through open, which launches it with a page_url
 * extra and, when given, a down_intent extra. The test covers both modes in turn. Without
 * down_intent, the page loads, the download button stays hidden and Cancel finishes the activity.
 * With a DAP intent carrying id and url, a Download button shows; clicking it finishes the
 * activity and the APK later appears under the cache root.
 */
package com.wiyun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.wiyun.common.utils.Utilities;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SimpleBrowserActivityTest extends ServerTestBase {
    static final String PAGE = "http://r.analytics.example/files/page.html";

    /**
     * A null down leaves the down_intent extra out altogether, which is what gives the activity
     * its no-download mode. setup() drives the lifecycle through resume, so the views exist before
     * the caller looks them up.
     */
    SimpleBrowserActivity open(Intent down) {
        Intent intent = new Intent(app, SimpleBrowserActivity.class).putExtra("page_url", PAGE);
        if (down != null) {
            intent.putExtra("down_intent", down);
        }
        return Robolectric.buildActivity(SimpleBrowserActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePageAndItsButtons() throws Exception {
        WiCommon.init(app, SAMPLE_KEY, null);
        SimpleBrowserActivity activity = open(null);
        // The WebView shadow records the last URL given to it, so this proves the activity loaded
        // exactly the page_url extra.
        assertEquals(PAGE, shadowOf((WebView) activity.findViewById(Res.id("wy_web"))).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(Res.id("wy_btn_download")).getVisibility());
        Button cancel = (Button) activity.findViewById(Res.id("wy_btn_cancel"));
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        assertTrue(activity.isFinishing());

        File apk = new File(Utilities.getCacheRoot(), "demo.apk");
        // The old file is removed first, so the later isFile check can only pass from this
        // download and not from an earlier run.
        apk.delete();
        activity = open(new Intent("com.wiyun.common.DAP").putExtra("id", "5")
                .putExtra("url", "http://r.analytics.example/files/demo.apk"));
        Button download = (Button) activity.findViewById(Res.id("wy_btn_download"));
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("Download", download.getText().toString());
        download.performClick();
        assertTrue(activity.isFinishing());
        // The file appears only after the activity has finished, so the test polls for it instead
        // of checking once.
        waitFor(() -> apk.isFile());
    }
}
