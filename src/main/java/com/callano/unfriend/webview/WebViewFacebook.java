/*
 * Shows the Facebook mobile site in a WebView so the user can sign in, and watches each finished
 * page load for the session cookie named c_user. Once that cookie appears, it logs an analytics
 * event, shows a toast and opens Dashboard with an update flag in a fresh task, closing this
 * screen.
 */
package com.callano.unfriend.webview;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callano.unfriend.R;
import com.callano.unfriend.Util;
import com.callano.unfriend.activities.Dashboard;

public class WebViewFacebook extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view_facebook);

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        WebView myWebView = findViewById(R.id.webview);

        myWebView.loadUrl("https://touch.facebook.com");
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                Log.d("WEBVIEW", "finished");

                // The check runs after every page load, including the login form itself. It fires
                // on the first load that finishes with c_user set, which can be the very first
                // load if the user is already signed in.
                if (Util.getCookie("https://facebook.com", "c_user") != null){
                    Log.d("WEBVIEW", "CONNECTED HERE*****");
                    firebaseAnalytics.logEvent("connected_webview", null);
                    Toast.makeText(WebViewFacebook.this, "Connected to Facebook!!", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(WebViewFacebook.this, Dashboard.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("update", true);
                    i.putExtras(extras);
                    // NEW_TASK with CLEAR_TASK drops this activity and any others in the task, so
                    // Back from Dashboard does not return to the login page.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();

                }
            }

        });

    }
}
