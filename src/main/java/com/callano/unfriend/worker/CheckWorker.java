/*
 * Background job that compares the signed-in Facebook user's current friend list with the one
 * saved in the local database and notifies the user of changes. It reads the user id from the
 * WebView cookie and prompts a reconnect if none is present. It then fetches the mobile home page
 * for a fb_dtsg token and calls a typeahead endpoint for the friend entries, retrying on another
 * host when the reply asks for a redirect. The first run for an account stores the list; later
 * runs compute added and removed ids, pass them to Response and raise a notification according to
 * the user's settings.
 */
package com.callano.unfriend.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callano.unfriend.R;
import com.callano.unfriend.Util;
import com.callano.unfriend.activities.Dashboard;
import com.callano.unfriend.activities.FBConnect;
import com.callano.unfriend.activities.History;
import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.db.Friend;
import com.callano.unfriend.Response;
import com.callano.unfriend.State;
import com.callano.unfriend.User;
import com.callano.unfriend.webview.WebkitCookieManagerProxy;
import com.callano.unfriend.webview.WebviewCookieHandler;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckWorker extends Worker {

    private final Context ctx;
    /**
     * Filled in during doWork with the cookie user id and the page token.
     */
    private final User me = new User("", "");

    /**
     * Name of the private preferences file that holds the id of the account whose list is stored.
     */
    private static final String MyPREFERENCES = "Settings";
    /**
     * Keys in the default preferences for the user's switches for add and removal notifications;
     * both count as on when unset.
     */
    private static final String NewFriend = "friendKey";
    private static final String Unfriend = "unfriendKey";
    private static final String UserID = "userIDKey";
    private final FirebaseAnalytics mFirebaseAnalytics;

    public CheckWorker(Context applicationContext, WorkerParameters workerParams) {
        super(applicationContext, workerParams);
        this.ctx = applicationContext;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }



    /**
     * Returns success when no account is connected or the comparison finishes, and failure when an
     * IOException or JSONException reaches either catch.
     */
    @Override
    public Result doWork() {
        Log.d("WMAN", "WORKMANAGER ---- STARTED");
        final SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // The CookieManager is set to accept cookies before the session is read, and a default
        // java.net CookieHandler is installed for the process; the OkHttp clients below use
        // WebviewCookieHandler instead.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);

        CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));

        final Response response = new Response();
        try {
            String uid = Util.getCookie("https://facebook.com", "c_user");
            me.setUid(uid);
            // No c_user cookie means the user has not signed in through the WebView. The run then
            // only posts the connect notification and still reports success, so WorkManager does
            // not retry it.
            if (uid == null) {
                response.setState(State.NoFacebook);
                showNotificationFB();
                mFirebaseAnalytics.logEvent("send_notif_connect", null );
                return Result.success();
            }

            Request request = new Request.Builder().url("https://touch.facebook.com/").get().build();

            // Each client gets a new WebviewCookieHandler, but all of them share the WebView's
            // cookie store, so the session cookies go out with every request.
            OkHttpClient client = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();

            okhttp3.Response response3 = client.newCall(request).execute();


            // The fb_dtsg token is cut from the page HTML when it holds one. The value starts 22
            // characters after the match, the length of name="fb_dtsg" value=", and ends at the
            // next double quote.
            if (response3.code() == 200) {
                String rs = response3.body().string();
                int ind = rs.indexOf("name=\"fb_dtsg\" value=\"");
                if (ind >= 0) {
                    String rs2 = rs.substring(ind + 22, rs.length());
                    String dsg = rs2.substring(0, rs2.indexOf("\""));
                    Log.d("okhttp resp", "fb_dtsg received");
                    me.setDsg(dsg);
                }
            }

            OkHttpClient client2 = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();

            // Current time in milliseconds, sent as the __rev parameter of both typeahead calls.
            long millis = new Date().getTime();

            // Asks for the viewer's friends only, naming the cookie uid as both viewer and __user
            // and passing the token taken from the page.
            Request request2 = new Request.Builder().url("https://www.facebook.com/ajax/typeahead/first_degree.php?" +
                    "viewer=" + me.getUid() +
                    "&token=v7&filter[0]=user" +
                    "&options[0]=friends_only" +
                    "&options[1]=nm" +
                    "&fb_dtsg=" + me.getDsg() +
                    "&__user=" + me.getUid() +
                    "&__a=1&__req=d" +
                    "&__rev=" + millis).get().build();

            okhttp3.Response response4 = client2.newCall(request2).execute();

            // A non-200 reply leaves the text as the word error, which the JSONObject constructor
            // below rejects, so the run ends in the outer catch as a failure.
            String rs = "error";

            if (response4.code() == 200) {
                rs = response4.body().string();
                Log.d("okhttp resp", rs);
            }

            // Any for (;;); prefix is removed so the rest can be parsed as JSON.
            rs = rs.replace("for (;;);", "");

            JSONObject json = new JSONObject(rs);
            // A reply with a redirect key holds no friend list, so the same query is sent to the
            // web.facebook.com host and that reply replaces rs. A failure there again leaves the
            // word error, and the parse further down fails.
            if (json.has("redirect")) {
                OkHttpClient client3 = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();
                Request request3 = new Request.Builder().url("https://web.facebook.com/ajax/typeahead/first_degree.php?viewer=" + me.getUid() +
                        "&token=v7&filter[0]=user" +
                        "&options[0]=friends_only" +
                        "&options[1]=nm" +
                        "&fb_dtsg=" + me.getDsg() +
                        "&__user=" + me.getUid() +
                        "&__a=1&__req=d" +
                        "&__rev=" + millis).get().build();
                okhttp3.Response response5 = client3.newCall(request3).execute();

                String rss = "error";

                if (response5.code() == 200) {
                    rss = response5.body().string();
                    Log.d("okhttp resp", rss);
                }
                rs = rss.replace("for (;;);", "");
            }


            // This inner catch reports JSON errors from the stored-list comparison the same way as
            // the outer one does.
            try {

                AppDatabase db = AppDatabase.getInstance(ctx);
                List<Friend> list;
                ArrayList<String> fUIDs;

                // Stays empty for a new user, whose list is only stored
                List<String> dbUIDs = new ArrayList<>();

                boolean newUser = false;
                boolean isUpdate = false;


                List<String> storedUIDs = db.friendDAO().getUIDs();
                list = db.friendDAO().getFriends();

                // The account counts as new when nothing is stored yet or the saved account id
                // (default 0) differs from the cookie uid. Its old rows are then deleted so the
                // list is rebuilt for this account and nothing is reported as lost.
                if (storedUIDs.isEmpty() || !sharedpreferences.getString(UserID, "0").equals(me.getUid())){
                    newUser = true;
                    db.friendDAO().deleteAll();
                } else {
                    // Stored rows without a photo are refreshed in place as they are compared.
                    // Only the first row is checked.
                    if (list.get(0).getPhoto() == null)
                        isUpdate = true;
                    // dbUIDs takes the stored id list itself, which is cut down below to the
                    // removed ids.
                    dbUIDs = storedUIDs;
                }


                JSONObject req = new JSONObject(rs);
                // Expects payload.entries to be an array of objects with uid, names and photo; a
                // missing key throws JSONException and the run fails.
                JSONArray entries = req.getJSONObject("payload").getJSONArray("entries");
                fUIDs = new ArrayList<>();

                for (int x = 0; x < entries.length(); x++) {
                    JSONObject entry = (JSONObject) entries.get(x);

                    uid = entry.get("uid").toString();
                    // names is a JSON array; stripping the opening and closing bracket-quote pairs
                    // turns a one-name array such as ["Ann Lee"] into Ann Lee.
                    String name = entry.get("names").toString().replace("[\"", "").replace("\"]", "");
                    String img = entry.get("photo").toString();

                    // The viewer's own entry is skipped so it is never counted as a friend.
                    if (!uid.equals(me.getUid())) {

                        fUIDs.add(uid);
                        // Every friend goes into response.add here; for a returning user the map
                        // is trimmed to the newly added ids after the comparison.
                        response.add.put(uid, new User(uid, name));
                        if (newUser)
                            db.friendDAO().insert(new Friend(uid, name, img));
                        else if (isUpdate)
                            db.friendDAO().update(new Friend(uid, name, img));
                    }
                }


                if (newUser) {

                    response.setState(State.NewUser);
                    // Later runs compare against this account's list.
                    sharedpreferences.edit().putString(UserID, me.getUid()).apply();

                } else {

                    // Set difference in both directions, taken against a copy because fUIDs is
                    // changed first. For example, fetched {a,b,c} and stored {b,c,d} give fUIDs
                    // {a} (added) and dbUIDs {d} (removed), so Nb_a is 1 and Nb_r is 1.
                    ArrayList<String> fUIDsCopy = new ArrayList<>(fUIDs);
                    fUIDs.removeAll(dbUIDs);
                    dbUIDs.removeAll(fUIDsCopy);
                    response.setNb_a(fUIDs.size());
                    response.setNb_r(dbUIDs.size());
                    // Keeping only the added ids in the key set also removes the other entries
                    // from the map, since a Map's keySet is a view of it.
                    response.add.keySet().retainAll(fUIDs);
                    response.record(db, list, dbUIDs);

                    // With nothing added or removed, the state is left as it is and no
                    // notification is sent.
                    if (response.getNb_r() != 0 || response.getNb_a() != 0) {

                        response.setState(State.NewChanges);

                        for (int x = 0; x < fUIDs.size(); x++) {
                            Log.i("new", fUIDs.get(x));
                        }

                        for (int x = 0; x < dbUIDs.size(); x++) {
                            Log.i("lost", dbUIDs.get(x));
                        }

                        // Builds text such as "<you_lost> 1 <friends> - <you_made> 2 <friends>"
                        // from string resources, with the removed count first.
                        String message = ctx.getResources().getString(R.string.you_lost)+" "+response.getNb_r()+" "+ctx.getResources().getString(R.string.friends)+" - "+ctx.getResources().getString(R.string.you_made)+" "+response.getNb_a()+" "+ctx.getResources().getString(R.string.friends);

                        // The green add notice is used only when nothing was removed. Any removal,
                        // even alongside additions, takes the red path and is governed by the
                        // unfriend switch instead.
                        if (response.getNb_r() == 0){
                            if (preferences.getBoolean(NewFriend, true)){
                                showNotification(R.drawable.ic_add_circle_green, message);
                                mFirebaseAnalytics.logEvent("send_notif_add", null );
                            } else {
                                mFirebaseAnalytics.logEvent("NOT_send_notif_add", null );
                                Log.d("WMAN", "AW KEYEN GHIR FOKKKKK 3Lina");
                            }

                        } else {
                            if (preferences.getBoolean(Unfriend, true)) {
                                showNotification(R.drawable.ic_remove_circle_red, message);
                                mFirebaseAnalytics.logEvent("send_notif_del", null );
                            } else {
                                mFirebaseAnalytics.logEvent("NOT_send_notif_del", null );
                                Log.d("WMAN", "AW KEYEN GHIR FOKKKKK 3Lina");
                            }
                        }
                    }

                    Log.d("WMAN", "WORKMANAGER ---- SUCCEEDED");
                }

                // A new user also reaches here after only storing the list, so the first run sends
                // no notification.
                return Result.success();

            } catch (JSONException je) {
                Log.d("WMAN", "WORKMANAGER ---- CRASHED");
                je.printStackTrace();
                Bundle params = new Bundle();
                params.putString("reason", je.getLocalizedMessage());
                mFirebaseAnalytics.logEvent("worker_crash", params);
                return Result.failure();
            }

        } catch (IOException | JSONException e) {
            Log.d("WMAN", "WORKMANAGER ---- CRASHED");
            e.printStackTrace();
            Bundle params = new Bundle();
            params.putString("reason", e.getLocalizedMessage());
            mFirebaseAnalytics.logEvent("worker_crash", params );
            return Result.failure();
        }

    }

    /**
     * Posts the reconnect prompt, which opens FBConnect with the extras Verify no and Facebook
     * yes, on its own channel. On Android 8 and later the channel is created before posting. Id 1
     * keeps this prompt apart from the change notice, which uses id 2, so neither replaces the
     * other.
     */
    private void showNotificationFB() {
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
        Intent i = new Intent(ctx, FBConnect.class);
        i.putExtra("Verify", "no");
        i.putExtra("Facebook", "yes");


        // FLAG_ONE_SHOT lets the intent be used once; FLAG_UPDATE_CURRENT replaces the extras of a
        // matching earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("AAAAAA", "hahahahahaha");

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("unfriend_connect", "Notification to inform Unfriend Finder connection", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "unfriend_connect")
                .setContentTitle("Unfriend Finder")
                .setContentText(ctx.getResources().getString(R.string.connect_notif))
                .setTicker("Connect to Facebook")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setChannelId("unfriend_connect")
                .addAction(R.drawable.ic_menu_send, ctx.getResources().getString(R.string.notif_connect_action), pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND);

        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Posts the change summary with the given icon. Tapping it or its Go to App action opens
     * Dashboard with update_notification set, and the other action opens History.
     */
    private void showNotification(int icon, String message) {

        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        Intent i = new Intent(ctx, Dashboard.class);
        Bundle extras = new Bundle();
        extras.putBoolean("update_notification", true);
        i.putExtras(extras);

        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("AAAAAA", "hahahahahaha");

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("unfriend_changes", "Notifications when changes in the friendlist", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Intent i2 = new Intent(ctx, History.class);

        // This uses the same request code 0 as the Dashboard intent, but the two intents name
        // different activities, so the system keeps them as separate pending intents.
        PendingIntent pendingIntent2 = PendingIntent.getActivity(ctx, 0, i2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "unfriend_changes")
                .setContentTitle("Unfriend Finder")
                .setContentText(message)
                .setTicker(ctx.getResources().getString(R.string.changes_notif))
                .setSmallIcon(icon)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setChannelId("unfriend_changes")
                .addAction(R.drawable.icon_hist, ctx.getResources().getString(R.string.history), pendingIntent2)
                .addAction(R.drawable.ic_menu_send, "Go to App", pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND);

        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        notificationManager.notify(2, builder.build());

    }

}
