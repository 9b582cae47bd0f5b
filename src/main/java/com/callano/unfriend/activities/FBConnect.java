package com.callano.unfriend.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.callano.unfriend.R;
import com.callano.unfriend.webview.WebViewFacebook;

/** Asks the user to connect a Facebook account; the button opens the login page. */
public class FBConnect extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbconnect);
        findViewById(R.id.connect).setOnClickListener(v -> startActivity(new Intent(this, WebViewFacebook.class)));
    }
}
