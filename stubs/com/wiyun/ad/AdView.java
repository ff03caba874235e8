/*
 * Stand-in for the ad view of the ad service: a plain stand-in, not an ad client. It shows no ad;
 * once attached to a window it tells its listener that an ad loaded in test mode, and that the
 * load failed otherwise, as no ad service is reached here.
 */
package com.wiyun.ad;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    public interface AdListener {
        void onAdClicked();

        void onAdLoadFailed();

        void onAdLoaded();

        void onExitButtonClicked();

        void onAppDownloaded();

        void onAppDownloadFailed();

        void onMiniSiteClosed();
    }

    private AdListener listener;
    private String resId;
    private boolean testMode;
    private int textColor;

    public AdView(Context context) {
        super(context);
    }

    public void setResId(String resId) {
        if (TextUtils.isEmpty(resId)) {
            throw new IllegalArgumentException("no resource id");
        }
        this.resId = resId;
    }

    public String getResId() {
        return resId;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setTestAdType(int type) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void requestAd() {
        post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (testMode) {
                    listener.onAdLoaded();
                }
                else {
                    listener.onAdLoadFailed();
                }
            }
        });
    }
}
