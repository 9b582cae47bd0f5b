/*
 * Runs a background check that compares the signed-in user's current Facebook friend list with a
 * copy stored in the local database, and posts a notification about who was added or removed.
 * onStartJob hands off to startCheck. On a worker thread, startCheck loads the mobile site with
 * the WebView cookie session and pulls the fb_dtsg form token out of the HTML. It then requests
 * the friend typeahead list, retrying on a second host when the reply contains a redirect. The
 * parsed IDs are either saved as the first snapshot or compared with the stored ones, and a
 * Response object collects the outcome; its state decides which notification is shown and whether
 * the job is rescheduled.
 */
package com.callano.unfriend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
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

import com.callano.unfriend.activities.Dashboard;
import com.callano.unfriend.activities.FBConnect;
import com.callano.unfriend.activities.History;
import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.db.Friend;
import com.callano.unfriend.webview.WebkitCookieManagerProxy;
import com.facebook.AccessToken;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

/**
 * The result of each run is reported through jobFinished from the worker thread, never from
 * onStartJob itself.
 */
public class CheckUnfriendJob extends JobService {
    private static final String TAG = "SyncService";

    //CURRENT USER: ID AND FB_DTSG TOKEN
    private User me = new User("","");

    //USED TO RETRIEVE USER PREFERENCE AS WELL AS USERID
    private static final String UserID = "userIDKey";
    private static final String UserFriends = "userFriendsKey";
    private static final String NewFriend = "friendKey";
    private static final String Unfriend = "unfriendKey";
    /**
     * Name of the SharedPreferences file these keys index; the NewFriend and Unfriend notification
     * switches read as false when never set.
     */
    private static final String MyPREFERENCES = "Settings";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "job started");
        startCheck(params);
        // Returning true tells the scheduler the work goes on in the thread started by startCheck,
        // so the job stays alive until that thread calls jobFinished.
        return true;
    }

    //Retrieve AccessToken <> Check User Have A Facebook Account, perform request to load all person friends
    // and check for difference between stored friendlist and current online friendlist
    private void startCheck(final JobParameters params) {
        // The OkHttp execute() calls block, and onStartJob runs on the main thread, so all the
        // network work and the final jobFinished call happen on this thread.
        new Thread(() -> {
            SharedPreferences settings = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

            CookieSyncManager.createInstance(this.getApplicationContext());
            CookieManager.getInstance().setAcceptCookie(true);
            // The WebView cookie store is enabled and installed as the default java.net cookie
            // handler before any request, so each client's WebviewCookieHandler jar has it in
            // place.
            CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A missing token and an expired token both count as logged out, which ends in the
            // NoFacebook branch.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            // The finally block reads r.state whichever branch ran, so every path must leave a
            // state in it.
            Response r = new Response();

            try {
                if(isLoggedIn) {
                    //FIRST REQUEST TO FACEBOOK.COM TO GET SOME BASIC INFORMATIONS
                    Request request = new Request.Builder().url("https://"+"touch"+".facebook.com/").get().build();

                    OkHttpClient client = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();
                    Call call = client.newCall(request);
                    okhttp3.Response response = call.execute();
                    // With a non-200 status the token in me is left unchanged, and the URLs below
                    // are built with whatever token me already holds.
                    if (response.code() == 200) {
                        String responseStr = response.body().string();
                        // The marker `name="fb_dtsg" value="` is 22 characters long, so adding 22
                        // to its index starts the substring just after the opening quote. The next
                        // quote then ends the token. A page without the marker leaves the token as is.
                        if (responseStr.contains("name=\"fb_dtsg\" value=\"")) {
                            responseStr = responseStr.substring(responseStr.indexOf("name=\"fb_dtsg\" value=\"") + 22, responseStr.length());
                            responseStr = responseStr.substring(0, responseStr.indexOf("\""));
                            me.setDsg(responseStr);
                        }
                    }

                    // This timestamp is sent as __rev, so the first request and the fallback
                    // request carry the same value.
                    long millis = new Date().getTime();
                    // Reads "0" when no ID was ever stored; the same ID is later used to drop the
                    // user's own entry from the list.
                    me.setUid(settings.getString(UserID, "0"));

                    //USE FIRST DEGREE API TO GET LIST OF ALL CURRENT FRIENDS ID
                    request = new Request.Builder().url("https://"+"www"+".facebook.com/ajax/typeahead/first_degree.php?viewer="+ me.getUid() +"&token=v7&filter[0]=user&options[0]=friends_only&options[1]=nm&fb_dtsg="+ me.getDsg() +"&__user="+ me.getUid() +"&__a=1&__req=d&__rev=" + millis).get().build();

                    client = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();
                    call = client.newCall(request);
                    response = call.execute();
                    // If the status isn't 200, the placeholder "error" is not JSON, so the parse
                    // below throws JSONException and the run ends as NoConnection.
                    String responseString = "error";
                    if (response.code() == 200) {
                        responseString = response.body().string();
                        Log.d("okhttp resp", responseString);
                    }
                    // Removes the "for (;;);" prefix so the rest of the body parses as a JSON
                    // object.
                    responseString = responseString.replace("for (;;);", "");

                    //CHECK WETHER THE COOKIE AND DSG ARE STILL GOOD
                    if(new JSONObject(responseString).has("redirect")){
                        //REQUEST FAILED, USE WEB INSTEAD
                        request = new Request.Builder().url("https://"+"web"+".facebook.com/ajax/typeahead/first_degree.php?viewer="+ me.getUid() +"&token=v7&filter[0]=user&options[0]=friends_only&options[1]=nm&fb_dtsg="+ me.getDsg() +"&__user="+ me.getUid() +"&__a=1&__req=d&__rev=" + millis).get().build();

                        client = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();
                        call = client.newCall(request);
                        response = call.execute();
                        responseString = "error";
                        if (response.code() == 200) {
                            responseString = response.body().string();
                            Log.d("okhttp resp", responseString);
                        }
                        responseString = responseString.replace("for (;;);", "");
                    }

                    //PARSE THE LIST TO EXTRACT USERNAME AND ID
                    AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                    List<String> oldUids = new ArrayList<>();
                    // An empty list of stored IDs marks the first run, when there is nothing to
                    // compare against yet.
                    List<String> storedUids = db.friendDAO().getUIDs();
                    boolean newdb = false;
                    if(storedUids.isEmpty()){
                        //SEE IF ANY USER IN THE DATABASE, OTHERWISE WE NEED TO STORE USERNAME INTO IT
                        newdb = true;
                    }else{
                        // oldUids refers to the list returned by the DAO, and removeAll below
                        // trims that list in place.
                        oldUids = storedUids;
                    }
                    // A reply without payload.entries throws JSONException here and is reported as
                    // NoConnection.
                    JSONObject jObject = new JSONObject(responseString);
                    JSONObject jObj_payload = jObject.getJSONObject("payload");
                    JSONArray entries = jObj_payload.getJSONArray("entries");
                    ArrayList<String> newUids = new ArrayList<>();
                    HashMap<String, String> uidToUser = new HashMap<>();
                    for(int x = 0; x < entries.length(); x++) {
                        JSONObject jObjectResponse = (JSONObject) entries.get(x);
                        String uid = jObjectResponse.get("uid").toString();
                        String names = jObjectResponse.get("names").toString();
                        // Strips the array brackets and quotes from a single name, so ["Ann Lee"]
                        // becomes Ann Lee.
                        names = names.replace("[\"", "");
                        names = names.replace("\"]", "");
                        // Skips the user's own ID so the user is never counted as their own
                        // friend.
                        if(!uid.equals(me.getUid())) {
                            newUids.add(uid);
                            uidToUser.put(uid, names);
                            // On the first run each friend is saved as it is parsed, and no
                            // comparison is made.
                            if (newdb)
                                db.friendDAO().insert(new Friend(uid, names));
                        }
                    }
                    if (newdb){
                        // The first run posts no notification; the default case finishes the job
                        // without rescheduling.
                        r.state = State.NewUser;
                    }else {
                        // Example: stored [a,b,c] and fetched [b,c,d]. newUids minus stored gives
                        // [d], so nb_a is 1; stored minus the saved copy gives [a], so nb_r is 1.
                        // The copy is needed because newUids is already trimmed when the second
                        // removal runs.
                        ArrayList<String> newUidsCopy = new ArrayList<>(newUids);
                        newUids.removeAll(oldUids);
                        oldUids.removeAll(newUidsCopy);
                        r.nb_a = newUids.size();
                        r.nb_r = oldUids.size();
                        // When both counts are zero, the state stays whatever Response started
                        // with, and the run falls to the default case.
                        if (r.nb_r != 0 || r.nb_a != 0) {
                            r.state = State.NewChanges;
                            for (int i = 0; i < newUids.size(); i++) {
                                Log.i("new", newUids.get(i));
                            }
                            for (int i = 0; i < oldUids.size(); i++) {
                                Log.i("lost", oldUids.get(i));
                            }
                            for (String uid : newUids)
                                r.add.put(uid, new User(uid, uidToUser.get(uid)));
                            // r.add has just been filled with the added friends; record also
                            // receives the database, the stored friends and the IDs that
                            // disappeared.
                            r.record(db, db.friendDAO().getFriends(), oldUids);
                        }
                    }
                }else{
                    // No request is made without a valid token.
                    r.state = State.NoFacebook;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Network failures and malformed replies both land here and lead to a rescheduled
                // job.
                r.state = State.NoConnection;
            } finally {
                // finally runs after success, a caught exception or an uncaught one, so
                // jobFinished is reached once per run.
                switch (r.state){
                    case NewChanges:
                        // Built from resource strings around the counts. With 1 lost and 2 made,
                        // it reads the lost text, 1, the friends text, a dash, then the made text,
                        // 2 and the friends text.
                        String notifText = getResources().getString(R.string.you_lost) + " " + r.nb_r + " " + getResources().getString(R.string.friends) + " - " + getResources().getString(R.string.you_made) + " " + r.nb_a + " " + getResources().getString(R.string.friends);
                        // Additions alone get the add icon and follow the NewFriend switch; any
                        // loss gets the delete icon and follows the Unfriend switch, even if
                        // friends were also added.
                        if(r.nb_r==0){
                            if(settings.getBoolean(NewFriend, false))
                                showNotification(android.R.drawable.ic_input_add, notifText);
                        }else if(settings.getBoolean(Unfriend, false)){
                                showNotification(android.R.drawable.ic_delete, notifText);
                        }
                        // Changes never ask for a reschedule, even when the preferences suppress
                        // the notification.
                        jobFinished(params, false);
                        break;
                    case NoFacebook:
                        showNotificationFB();
                        jobFinished(params, false);
                        break;
                    // The job is finished once; only a failed run asks to be rescheduled.
                    default:
                        jobFinished(params, r.state == State.NoConnection);
                        break;
                }
            }
            Log.d(TAG, "Job Finished !");
        }).start(); //End Thread
    }

    private void showNotificationFB(){
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Intent intent2Facebook = new Intent(this,FBConnect.class);
        intent2Facebook.putExtra("Verify","no");
        intent2Facebook.putExtra("Facebook","yes");
        // FLAG_UPDATE_CURRENT swaps the Verify and Facebook extras into any existing matching
        // pending intent.
        PendingIntent pendingIntent2 = PendingIntent.getActivity(this,0,intent2Facebook,FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager)this.getSystemService( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only from API 26. Creating the same ID again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "Channel human readable title";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The "default" channel passed here is replaced by setChannelId, so the notification goes
        // to the channel created above.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "default")
                        .setContentTitle("Unfriend Finder")
                        .setContentText("Please connect you Facebook account to receive notifications when someone deletes you from Facebook")
                        .setTicker("Connect to Facebook")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setLargeIcon(bm)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setChannelId("my_channel_01")
                        .addAction(R.drawable.ic_menu_send,"Connect me",pendingIntent2)
                        .setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(pendingIntent2);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        // ID 1 is shared with showNotification, so either notification replaces the other.
        mNotificationManager.notify(1, builder.build());
    }
    private void showNotification(int icon, String text) {
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Intent intentOpenApp = new Intent(this, Dashboard.class);
        Bundle detailBundle = new Bundle();
        // Dashboard receives update=true when it is opened from this notification.
        detailBundle.putBoolean("update", true);
        intentOpenApp.putExtras(detailBundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intentOpenApp,FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager)this.getSystemService( Context.NOTIFICATION_SERVICE );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "Channel human readable title";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Intent intent2History = new Intent(this,History.class);
        // Uses the same request code 0 as pendingIntent, but the target activity differs, so the
        // system keeps them as separate pending intents.
        PendingIntent pendingIntent2 = PendingIntent.getActivity(this,0,intent2History,FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "default")
                        .setContentTitle("Unfriend Finder")
                        .setContentText(text)
                        .setTicker("Changes in your friendlist")
                        .setSmallIcon(icon)
                        .setLargeIcon(bm)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setChannelId("my_channel_01")
                        .addAction(R.drawable.icon_hist,"History",pendingIntent2)
                        .addAction(R.drawable.ic_menu_send,"Go to App",pendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        // ID 1 is shared with showNotificationFB, so a change report replaces a pending connect
        // prompt.
        mNotificationManager.notify(1, builder.build());
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again when the system stops it before
        // jobFinished.
        return true;
    }
}
