/*
 * start reads the notice URL from the "wic_s" store. On a background thread at the lowest priority
 * it posts the common parameters to that URL and turns each item of the reply into a broadcast
 * Intent, which is shown as a notification. Tapping a notification fires its broadcast, and
 * handleClick acts on it by action: it opens a page, downloads an APK (posting a FIT
 * notification), or launches the installer. Notification ids come from each item's "id" text.
 */
package com.wiyun.common.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import com.wiyun.common.SimpleBrowserActivity;
import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.LocalStore;
import com.wiyun.common.utils.Utilities;

import java.io.File;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the notices of the server and posts them as notifications; handles their taps.
 */
public class NoticeManager {

    /**
     * Returns quietly when there is no context, the store is absent or not JSON, or notice_url is
     * empty; failures inside the thread are swallowed as well.
     */
    public static void start() {
        final Context context = WiCommon.getContext();
        if (context == null) {
            return;
        }
        final String noticeUrl;
        try {
            noticeUrl = new JSONObject(new LocalStore("wic_s").read()).optString("notice_url");
        }
        catch (Exception e) {
            return;
        }
        if (TextUtils.isEmpty(noticeUrl)) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                DefaultHttpClient client = null;
                try {
                    client = Utilities.createHttpClient();

                    StringBuilder sb = new StringBuilder();
                    WiCommon.appendCommonParams(sb);
                    // "?" is always added before pkg, so noticeUrl must carry no query of its own.
                    HttpPost post = new HttpPost(String.format("%s?pkg=%s", noticeUrl, context.getPackageName()));
                    post.setEntity(new StringEntity(WiCommon.encodeParams(sb.toString())));

                    HttpResponse response = client.execute(post);
                    // Statuses below 300 are accepted; any other reply posts nothing.
                    if (response.getStatusLine().getStatusCode() < 300) {
                        String result = Utilities.getBodyAsString(response.getEntity());
                        // As RulesTest shows, a bare JSON array in the reply is also found under
                        // "items".
                        JSONArray notices = Utilities.safeParseJson(result).optJSONArray("items");
                        for (int i = 0; notices != null && i < notices.length(); i++) {
                            // A non-object item throws here, which ends the loop and drops the
                            // notices after it.
                            JSONObject notice = notices.getJSONObject(i);
                            // Example: action "DAP" becomes com.wiyun.common.DAP, which
                            // handleClick matches. optString copies every field as text, so a
                            // numeric id arrives as a string.
                            Intent intent = new Intent("com.wiyun.common." + notice.optString("action"));
                            Iterator<String> keys = notice.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                intent.putExtra(key, notice.optString(key));
                            }
                            // NoticeTest shows that a tap carrying another package's name starts
                            // nothing.
                            intent.putExtra("wce_pkg", context.getPackageName());
                            postNotice(intent);
                        }
                    }
                }
                catch (Exception e) {
                }
                finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();
    }

    public static void handleClick(Intent intent) {
        Context context = WiCommon.getContext();
        // Cancelling comes first, so the notification goes away even when the action matches no
        // branch.
        getNotificationManager().cancel(Utilities.getInt(intent.getStringExtra("id")));

        String action = intent.getAction();
        if ("com.wiyun.common.DAP".equals(action)) {
            Intent i = new Intent(context, SimpleBrowserActivity.class);
            i.putExtra("page_url", intent.getStringExtra("page_url"));
            if (!TextUtils.isEmpty(intent.getStringExtra("url"))) {
                i.putExtra("down_intent", intent);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        else if ("com.wiyun.common.DOF".equals(action)) {
            // Blocks the calling thread until the file is saved or the download fails.
            downloadApk(intent);
        }
        else if ("com.wiyun.common.FIT".equals(action)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(new File(intent.getStringExtra("path"))),
                    "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Downloads the APK that the intent's url names into the cache root and posts a notification
     * whose tap installs it.
     */
    public static void downloadApk(Intent intent) {
        // Two URLs ending in the same file name write to the same file in the cache root.
        String url = intent.getStringExtra("url");
        DefaultHttpClient client = null;
        try {
            client = Utilities.createHttpClient();
            HttpResponse response = client.execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() < 300) {
                File file = new File(Utilities.getCacheRoot(), Utilities.lastPathComponent(url));
                if (Utilities.saveToFile(file, Utilities.getBodyAsBytes(response.getEntity()))) {
                    // The copy keeps id, title and text, so the FIT notification replaces the
                    // download notification under the same id.
                    Intent fit = new Intent(intent);
                    fit.setAction("com.wiyun.common.FIT");
                    fit.putExtra("path", file.getAbsolutePath());
                    postNotice(fit);
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private static void postNotice(Intent tap) {
        Context context = WiCommon.getContext();
        // The id serves as both the request code and the notification id. FLAG_UPDATE_CURRENT lets
        // a repeated id overwrite the earlier intent's extras.
        int id = Utilities.getInt(tap.getStringExtra("id"));
        PendingIntent pi = PendingIntent.getBroadcast(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(tap.getStringExtra("title"))
                .setContentText(tap.getStringExtra("text"))
                .setContentIntent(pi)
                .build();
        getNotificationManager().notify(id, n);
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) WiCommon.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
