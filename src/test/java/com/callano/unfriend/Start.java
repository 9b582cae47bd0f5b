/*
 * Runs the app as a device would: serves the sample friends file over the local Facebook web
 * server, creates the providers, optionally sets the login cookie, then opens Dashboard through a
 * launcher intent. Once every queued check has run and the stored count has reached the screen, it
 * follows each activity the current one started, and prints the last screen reached with its
 * visible texts, then every posted notification with its actions.
 */
package com.callano.unfriend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callano.unfriend.activities.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

/**
 * The start command (see README): runs the app in Robolectric as a device would. Not part of the
 * test suite. -Daccount=UID logs that account of stubs/facebook-web/friends.txt in first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.serve(Path.of("stubs/facebook-web/friends.txt"));
        Device.boot();
        // An empty account, the default, skips login, so Dashboard finds no c_user cookie and
        // starts FBConnect.
        String account = System.getProperty("account", "");
        if (!account.isEmpty())
            Device.login(account);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Device.context(), Dashboard.class);
        Activity top = Robolectric.buildActivity(Dashboard.class, launcher).setup().get();
        // Waits for the periodic check's first run and for any one-time check.
        Device.idleUntil(Device::checksRan);
        // Room's observers deliver the stored count off the main thread.
        Thread.sleep(500);
        // A condition that is already true turns the looper once more, delivering the count posted
        // during the sleep.
        Device.idleUntil(() -> true);
        // Each started activity is built and becomes top in turn, so a chain from Dashboard to
        // FBConnect ends on FBConnect.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; )
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        System.out.println("== Screen: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
        NotificationManager notifications = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("== Notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions)
                System.out.println("   [" + action.title + "]");
        }
    }

    private static void print(View view) {
        // Only shown, non-empty text views print; groups are walked depth first, so the output
        // follows the view tree's order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++)
                print(((ViewGroup) view).getChildAt(child));
        }
    }
}
