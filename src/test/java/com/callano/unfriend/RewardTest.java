/*
 * Checks that the Reward screen starts from the credits saved under Rewards, and that each click
 * of the watch button adds 10 both to the shown count and to the saved value: 5 becomes 15, then
 * 25.
 */
package com.callano.unfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RewardTest extends AppTest {

    @Test
    public void eachWatchedVideoAddsItsRewardToTheSavedCredits() {
        context().getSharedPreferences("Rewards", Context.MODE_PRIVATE).edit().putInt("Credits", 5).commit();
        Reward reward = Robolectric.buildActivity(Reward.class).setup().get();
        TextView credits = reward.findViewById(R.id.credits);
        Button watch = reward.findViewById(R.id.load_rew);
        assertEquals("5", credits.getText().toString());

        // Idling runs the main-thread work posted during setup, after which the button must be
        // enabled; it is idled again before the second click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(watch.isEnabled());
        watch.performClick();
        assertEquals("15", credits.getText().toString());

        shadowOf(Looper.getMainLooper()).idle();
        watch.performClick();
        assertEquals("25", credits.getText().toString());
        assertEquals(25, context().getSharedPreferences("Rewards", Context.MODE_PRIVATE).getInt("Credits", 0));
    }
}
