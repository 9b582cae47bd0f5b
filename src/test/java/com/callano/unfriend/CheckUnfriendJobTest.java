/*
 * Drives CheckUnfriendJob through three cases: no access token, a cookie and token for account
 * 9999, which the data file does not list, and a cookie and token for account 1000. The last case
 * runs the job three times over shared state: the first run only stores the list, the second sees
 * Chen lost and Dan added and notifies as the Settings flags allow, and the third, with both flags
 * off, posts nothing.
 */
package com.callano.unfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import com.callano.unfriend.activities.FBConnect;
import com.callano.unfriend.db.AppDatabase;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class CheckUnfriendJobTest extends AppTest {

    @After
    public void logOut() {
        // The current access token is process-wide static state, and Device.reset does not clear
        // it.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Starts the job as the JobScheduler does and waits until it reports itself finished. */
    private static CheckUnfriendJob runJob() throws Exception {
        CheckUnfriendJob job = Robolectric.setupService(CheckUnfriendJob.class);
        // JobParameters has no public constructor; the job only hands them back to jobFinished.
        job.onStartJob(null);
        // The job may finish after onStartJob returns, so the main looper keeps turning until the
        // shadow records jobFinished.
        Device.idleUntil(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    @Test
    public void withoutTokenPromptsToConnect() throws Exception {
        runJob();
        // Id 1 carries both the connect prompt and the change summary.
        Notification prompt = notification(1);
        assertEquals("Connect me", actions(prompt).get(0));
        assertEquals(FBConnect.class.getName(), opens(prompt.contentIntent));
    }

    @Test
    public void sessionThatFacebookRefusesAsksForAReschedule() throws Exception {
        Device.login("9999");
        AccessToken.setCurrentAccessToken(new AccessToken("token", "0", "9999", null, null, null, null, null, null, null));
        // With no lines for account 9999, the job asks for a reschedule instead of finishing as a
        // success.
        assertTrue(shadowOf(runJob()).getIsRescheduleNeeded());
    }

    @Test
    public void withTokenStoresTheListThenNotifiesAsTheSettingsSay() throws Exception {
        // The account id as CheckWorker stores it, and a Facebook login's cookie and token.
        context().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("userIDKey", "1000").commit();
        Device.login("1000");
        AccessToken.setCurrentAccessToken(new AccessToken("token", "0", "1000", null, null, null, null, null, null, null));

        runJob();
        // The first run only stores the list; with nothing stored before, there is no change to
        // report.
        assertEquals(List.of("1001", "1002", "1003"), storedUids());
        assertNull(notification(1));

        friends(ANA, BEN, DAN);
        context().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("friendKey", true).putBoolean("unfriendKey", true).commit();
        // A run that succeeds asks for no reschedule.
        assertFalse(shadowOf(runJob()).getIsRescheduleNeeded());
        // One friend lost (Chen) and one made (Dan) give the counts 1 and 1.
        assertEquals("You lost 1 friends - You made 1 friends", text(notification(1)));
        assertEquals(List.of("History", "Go to App"), actions(notification(1)));
        // The two changes are also kept as Change rows, read back off the main thread.
        assertEquals(2, (int) Device.background(() -> AppDatabase.getInstance(context()).friendDAO().getChanges().size()));

        // Cleared first, so a null after the third run shows that run posted nothing.
        notifications().cancelAll();
        context().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("friendKey", false).putBoolean("unfriendKey", false).commit();
        runJob();
        assertNull(notification(1));
    }
}
