/*
 * Shows a web page in-app. The URL comes from the "page_url" extra and loads in a WebView with
 * JavaScript on and file access off. An indeterminate progress spinner shows until
 * BrowserPageClient reports the page finished. When the "down_intent" extra is present, a download
 * button appears. That button passes the intent to NoticeManager.downloadApk on a lowest-priority
 * thread and closes the screen, while cancel just closes it.
 */
package com.wiyun.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.wiyun.common.i18n.MessageCatalog;
import com.wiyun.common.notice.NoticeManager;
import com.wiyun.common.utils.Utilities;

import java.lang.reflect.Method;

public class SimpleBrowserActivity extends Activity implements View.OnClickListener {
    private String pageUrl;
    private Intent downIntent;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which throws otherwise. The
        // spinner it enables is switched off in onPageFinished.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(Res.l("wy_simple_browser_activity"));
        setProgressBarIndeterminateVisibility(true);

        Intent intent = getIntent();
        pageUrl = intent.getStringExtra("page_url");
        downIntent = intent.getParcelableExtra("down_intent");

        // The layout and views are found by name through Res. Button labels are MessageCatalog
        // entries 1 (download) and 0 (cancel).
        Button b = (Button) findViewById(Res.id("wy_btn_download"));
        b.setText(MessageCatalog.getMessage(1));
        b.setOnClickListener(this);
        // With no download intent the button is hidden, so onClick's download branch is reachable
        // only when downIntent is set.
        b.setVisibility(downIntent == null ? View.GONE : View.VISIBLE);

        b = (Button) findViewById(Res.id("wy_btn_cancel"));
        b.setText(MessageCatalog.getMessage(0));
        b.setOnClickListener(this);

        setTitle("");

        webView = (WebView) findViewById(Res.id("wy_web"));
        webView.setWebViewClient(new BrowserPageClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(false);
        // enable the application cache for standards compliant applications
        settings.setAppCacheEnabled(true);
        // The app cache is capped at 1024 * 1024 * 2 = 2,097,152 bytes and kept in the "ac" folder
        // under Utilities.getCacheRoot().
        settings.setAppCacheMaxSize(1024 * 1024 * 2);
        settings.setAppCachePath(Utilities.getCacheRoot() + "ac");
        // enable web DOM local storage for standards compliant apps
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
            // setDomStorageEnabled is called by reflection, and every Throwable is swallowed. If
            // the method is missing or fails, DOM storage just stays off and onCreate still
            // finishes.
            try {
                Method m = settings.getClass().getMethod("setDomStorageEnabled", boolean.class);
                if (m != null) {
                    m.invoke(settings, Boolean.valueOf(true));
                }
            } catch (Throwable t) {
            }
        }

        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onDestroy() {
        // The load is stopped and the client detached before destroy, so no onPageFinished touches
        // the activity after teardown.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.destroy();
        super.onDestroy();
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == Res.id("wy_btn_cancel")) {
            finish();
        }
        else if (id == Res.id("wy_btn_download")) {
            // The download is handed off on its own lowest-priority thread, and finish() runs
            // right away without waiting for it. The null check repeats the button's visibility
            // rule.
            new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                    if (SimpleBrowserActivity.this.downIntent != null) {
                        NoticeManager.downloadApk(SimpleBrowserActivity.this.downIntent);
                    }
                }
            }.start();
            finish();
        }
    }

    /**
     * Its only job is to hide the title-bar spinner once a page has loaded.
     */
    private final class BrowserPageClient extends WebViewClient{

        public void onPageFinished(WebView view, String url) {
            setProgressBarIndeterminateVisibility(false);
        }
    }
}
