package com.callano.unfriend.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.callano.unfriend.R;
import com.callano.unfriend.Util;
import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.worker.CheckWorker;

import java.util.concurrent.TimeUnit;

/**
 * Launcher. Keeps the background check going, runs one at once when opened after a login or from
 * a change notification, sends a user with no Facebook session to FBConnect, and shows how many
 * friends are watched.
 */
public class Dashboard extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniquePeriodicWork("check", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(CheckWorker.class, 1, TimeUnit.HOURS).build());

        if (getIntent().getBooleanExtra("update", false) || getIntent().getBooleanExtra("update_notification", false))
            workManager.enqueue(OneTimeWorkRequest.from(CheckWorker.class));

        if (Util.getCookie("https://facebook.com", "c_user") == null)
            startActivity(new Intent(this, FBConnect.class));

        TextView friendCount = findViewById(R.id.friend_count);
        AppDatabase.getInstance(this).friendDAO().count().observe(this,
                count -> friendCount.setText(getString(R.string.friends_stored, count)));
    }
}
