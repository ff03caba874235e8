/*
 * Stand-in for the mediation host's adapter base class: a plain stand-in with only what the
 * adapters here call, not the host itself.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {
    /** How long the host waits for an ad before requestTimeOut(). */
    public static final long TIMEOUT_MILLIS = 30 * 1000L;

    /** The host's side of a request: told once whether an ad came. */
    public interface AdsMogoCoreListener {
        void requestAdSuccess(ViewGroup view, int adType);

        void requestAdFail(ViewGroup view);
    }

    protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
    public AdsMogoCoreListener adsMogoCoreListener;
    private final Ration ration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        public void run() {
            requestTimeOut();
        }
    };

    public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
        this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
        this.ration = ration;
    }

    public Ration getRation() {
        return ration;
    }

    protected void startTimer() {
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    protected void shoutdownTimer() {
        handler.removeCallbacks(timeout);
    }

    public abstract void handle();

    public abstract void finish();

    public abstract Ration click();

    public abstract void requestTimeOut();
}
