/*
 * Places a Wiyun AdView banner in the mediation container and reports exactly one outcome to the
 * core listener. handle() gets the config interface, activity and config center from weak
 * references and quits silently if any is gone. It then starts the timeout timer and builds the
 * view. The load callbacks and requestTimeOut all go through sendResult. sendResult stops the
 * timer and clears adsMogoCoreListener, so whichever of load, failure or timeout comes first is
 * the only one reported.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.wiyun.ad.AdView;

import java.lang.ref.WeakReference;

public class WiyunAdapter extends AdsMogoAdapter implements AdView.AdListener{

    private AdsMogoConfigInterface adsMogoConfigInterface;

    private AdsMogoConfigCenter configCenter;

    private Activity activity;
    
    private AdView adView;

    public WiyunAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
        super(adsMogoConfigInterface, ration);
    }

    /**
     * A cleared reference returns without reporting anything. The timer is started only after all
     * four checks pass, so an adapter that never began gets no timeout.
     */
    public void handle() {
        this.adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
        if(adsMogoConfigInterface == null)return;
        WeakReference<Activity> activityReference = adsMogoConfigInterface.getActivityReference();
        if(activityReference == null)return;
        this.activity = activityReference.get();
        if(activity == null)return;
        configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
        if(configCenter == null)return;
        startTimer();
        // Only ad type 2 is served; every other type is reported as a failure with a null view.
        if(configCenter.getAdType() == 2) {
        	try {
        		if (adsMogoConfigInterface.getIsOtherSizes() ) {
    			    this.adView = new AdView(activity);
    			    this.adView.setResId(getRation().key);
        		}else{
        			sendResult(false, adView);
        			return;
        		}
			} catch (IllegalArgumentException e) {
				sendResult(false, adView);
				return;
			}
        	this.adView.setListener(this);
        	this.adView.setTestMode(getRation().testmodel);
        	this.adView.setTestAdType(2);
        	// A refresh interval of 0 keeps the view from reloading by itself, so one handle()
        	// call leads to one requestAd.
        	this.adView.setRefreshInterval(0);
			// The config stores colours without a leading '#', so it is prepended.
			// Color.parseColor throws IllegalArgumentException on a malformed value, and this call
			// is outside the try block.
			Extra extra = configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
			int bgColor = Color.parseColor("#" + extra.bgColor);
			int fgColor = Color.parseColor("#" + extra.textColor);
			this.adView.setBackgroundColor(bgColor);
			this.adView.setTextColor(fgColor);
			RelativeLayout.LayoutParams wiyunCustomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			wiyunCustomLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// The view is attached before requestAd, so it is already in the container when a
			// callback arrives.
			adsMogoConfigInterface.addMogoView(adView, wiyunCustomLayoutParams);
			adView.requestAd();
		}else{
        	L.e("AdsMOGO SDK", "nonsupport type");
        	sendResult(false, null);
        	return;
        }
    }

    @Override
    public void onAdClicked() {
	    
    }

    @Override
    public void onAdLoadFailed() {
	    L.d("AdsMOGO SDK", "WiYun failure");
		// Detaching the listener first keeps any further Wiyun callbacks from reaching this
		// adapter. A finishing activity gets no report at all.
		adView.setListener(null);
		if(activity.isFinishing()) {
			return;
		}
		sendResult(false,adView);
    }

    @Override
    public void onAdLoaded() {
	    L.d_developer("AdsMOGO SDK", "Wiyun success");
		adView.setListener(null);
		if(activity.isFinishing()) {
			return;
		}
		sendResult(true, adView);
    }

    @Override
    public void onExitButtonClicked() {
	    L.d("AdsMOGO SDK", "WiYun onExitButtonClicked");
    }

    @Override
    public void onAppDownloaded() {

    }

    @Override
    public void onAppDownloadFailed() {

    }

    @Override
    public void onMiniSiteClosed() {

    }

    @Override
    public void finish() {
        // With the core listener cleared, any later sendResult returns without calling back.
        adsMogoCoreListener = null;
        L.d("AdsMOGO SDK", "Wiyun Finished");
    }

    @Override
    public Ration click() {
	    return getRation();
    }

    @Override
    public void requestTimeOut() {
	    L.e("AdsMOGO SDK", "wiyun time out");
		sendResult(false, adView);
    }
    
    private void sendResult(boolean success,ViewGroup layout) {
    	// The timer is stopped on every call, even when the result is then dropped because the
    	// activity is finishing or the listener is already gone.
    	shoutdownTimer();
    	if(activity == null) return;
    	if(activity.isFinishing() || adsMogoCoreListener == null) return;
    	if(!success) {
    		adsMogoCoreListener.requestAdFail(layout);
    	}else{
    		adsMogoCoreListener.requestAdSuccess(layout, 22);
    	}
    	// Clearing the listener after the first report makes later calls no-ops.
    	adsMogoCoreListener = null;
    }

}
