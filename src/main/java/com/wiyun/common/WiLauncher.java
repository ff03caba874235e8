/*
 * Initialises WiCommon without keys, both on boot and on network state changes; the network
 * broadcast also updates the wifi flag. The three notice actions are handled only when "wce_pkg"
 * names this app, so other apps' notices are ignored. A matching notice is passed to
 * NoticeManager.handleClick on a daemon thread, and any exception there is swallowed.
 */
package com.wiyun.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.wiyun.common.notice.NoticeManager;

public class WiLauncher extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            WiCommon.init(context, null, null);
        }
        else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // init runs first so WiCommon has its context before the wifi state is stored.
            WiCommon.init(context, null, null);
            WiCommon.updateWifiState(intent);
        }
        else if ("com.wiyun.common.DAP".equals(action) || "com.wiyun.common.DOF".equals(action)
                || "com.wiyun.common.FIT".equals(action)) {
            String pkg = context.getPackageName();
            String targetPkg = intent.getStringExtra("wce_pkg");
            // A missing or empty "wce_pkg" means no app is targeted, so the broadcast is ignored.
            if (TextUtils.isEmpty(targetPkg)) {
                return;
            }
            if (targetPkg.equals(pkg)) {
                WiCommon.init(context, null, null);
                Thread t = new Thread() {
                    public void run() {
                        try {
                            NoticeManager.handleClick(intent);
                        }
                        catch (Exception e) {
                        }
                    }
                };
                // The daemon flag keeps this thread from holding the process open. onReceive
                // returns before handleClick finishes.
                t.setDaemon(true);
                t.start();
            }
        }
    }
}
