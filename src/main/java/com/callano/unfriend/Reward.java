/*
 * Shows a credit count kept in the private "Rewards" preferences under "Credits" and lets the user
 * earn more by watching a rewarded video ad. onCreate creates the ad instance, registers this
 * activity as its listener and starts the first load. A successful load enables the button, and
 * pressing it shows the ad only if one is loaded. onRewarded adds the reward amount to the stored
 * credits and updates the display, and closing the ad starts the next load. resume, pause and
 * destroy are forwarded to the ad instance, which onCreate must assign before they run.
 */
package com.callano.unfriend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class Reward extends AppCompatActivity implements RewardedVideoAdListener {

    private static final String CREDITS_KEY = "Credits";
    private static final String MyREWARDS = "Rewards";
    private SharedPreferences sharedpreferences;
    RewardedVideoAd mRewardedVideoAd;
    private Button reward_button;
    private TextView credits;

    /**
     * Forwards the activity lifecycle so the ad pauses, resumes and is released along with the
     * activity.
     */
    public void onResume() {
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    public void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    public void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }



    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        // Credits persist across launches in this private preferences file.
        sharedpreferences = getSharedPreferences(MyREWARDS, Context.MODE_PRIVATE);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
        reward_button = findViewById(R.id.load_rew);
        credits = findViewById(R.id.credits);
        // Shows 0 when no credits have been stored yet.
        credits.setText(String.valueOf(sharedpreferences.getInt(CREDITS_KEY, 0)));


        // The click handler reads mRewardedVideoAd at click time, after onCreate has assigned it
        // below; a press while no ad is loaded does nothing.
        reward_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
            }
        });

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Starts loading as soon as the activity is created; onRewardedVideoAdLoaded enables the
        // button when the ad arrives.
        loadRewardedVideoAd();
    }

    private void loadRewardedVideoAd() {

        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Toast.makeText(this, "onRewardedVideoAdLoaded", Toast.LENGTH_SHORT).show();
        reward_button.setEnabled(true);

    }

    @Override
    public void onRewardedVideoAdOpened() {
        Toast.makeText(this, "onRewardedVideoAdOpened", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoStarted() {
        Toast.makeText(this, "onRewardedVideoStarted", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Toast.makeText(this, "onRewardedVideoAdClosed", Toast.LENGTH_SHORT).show();
        // Starts the next load after each close, so a later press has an ad ready.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Toast.makeText(this, "onRewarded! currency: " + reward.getType() + "  amount: " +
                reward.getAmount(), Toast.LENGTH_SHORT).show();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Read-modify-write: if 10 credits are stored and the reward amount is 5, 15 is written.
        // apply updates the in-memory preferences at once, so the read below already returns 15.
        editor.putInt(CREDITS_KEY,sharedpreferences.getInt(CREDITS_KEY, 0)+reward.getAmount() );
        editor.apply();

        credits.setText( String.valueOf(sharedpreferences.getInt(CREDITS_KEY, 0)));
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Toast.makeText(this, "onRewardedVideoAdLeftApplication",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only shows a message; the next load starts when an ad is closed or the activity is
        // created again.
        Toast.makeText(this, "onRewardedVideoAdFailedToLoad: There is no video to watch for you right now. Come back later.", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onRewardedVideoCompleted() {
        Toast.makeText(this, "onRewardedVideoCompleted", Toast.LENGTH_SHORT).show();
    }
}
