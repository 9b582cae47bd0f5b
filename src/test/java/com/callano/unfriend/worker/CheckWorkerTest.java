/*
 * Runs the worker's friend check end to end through Device.check() and asserts on its outcome: the
 * WorkInfo state, the notifications it posts, the friends stored in the app database and the user
 * id saved in the "Settings" preferences. Each test first sets up a session or stored data, then
 * calls the check one or more times. Order matters within a test, because each check compares the
 * list it fetches with the one that the previous check stored.
 */
package com.callano.unfriend.worker;

import static androidx.work.WorkInfo.State.FAILED;
import static androidx.work.WorkInfo.State.SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.webkit.CookieManager;

import com.callano.unfriend.AppTest;
import com.callano.unfriend.Device;
import com.callano.unfriend.R;
import com.callano.unfriend.activities.FBConnect;
import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.db.Friend;
import com.callano.unfriend.webview.WebkitCookieManagerProxy;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

public class CheckWorkerTest extends AppTest {

    @Test
    public void withoutSessionPromptsToConnect() throws Exception {
        // With no login the check still ends SUCCEEDED; the missing session is reported through
        // notification 1 and its single action, not by failing the work.
        assertEquals(SUCCEEDED, Device.check());

        Notification prompt = notification(1);
        assertEquals(List.of("Connect me"), actions(prompt));
        assertEquals(FBConnect.class.getName(), opens(prompt.actions[0].actionIntent));
    }

    @Test
    public void firstRunStoresTheListThenChangesAreNotified() throws Exception {
        Device.login("1000");
        assertEquals(SUCCEEDED, Device.check());
        // The first run has nothing to compare against, so it posts no notification and only
        // stores the list and the user id.
        assertTrue(notifications().getActiveNotifications().length == 0);
        assertEquals(List.of("1001", "1002", "1003"), storedUids());
        assertEquals("1000", context().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("userIDKey", null));

        friends(ANA, BEN, DAN);
        assertEquals(SUCCEEDED, Device.check());
        // Against the three friends just stored, the list ANA, BEN, DAN counts one lost and one
        // made; with a loss, the notification uses the red remove icon.
        Notification changes = notification(2);
        assertEquals("You lost 1 friends - You made 1 friends", text(changes));
        assertEquals(R.drawable.ic_remove_circle_red, changes.icon);
        assertEquals(List.of("History", "Go to App"), actions(changes));

        // Clearing here makes sure that notification(2) below can only come from the third check.
        notifications().cancelAll();
        // Compared with the list that the previous check stored, adding CHEN gives 0 lost and 1
        // made, and with no loss the icon is the green add one.
        friends(ANA, BEN, CHEN, DAN);
        assertEquals(SUCCEEDED, Device.check());
        assertEquals("You lost 0 friends - You made 1 friends", text(notification(2)));
        assertEquals(R.drawable.ic_add_circle_green, notification(2).icon);
    }

    @Test
    public void storedFriendsWithoutPhotosGetThemWithNoFalseChange() throws Exception {
        // The user id and friends that have only a uid and name are stored before login, so the
        // check has a stored list to compare with.
        context().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("userIDKey", "1000").commit();
        Device.background(() -> {
            AppDatabase.getInstance(context()).friendDAO().insert(new Friend("1001", "Ana Lopez"));
            AppDatabase.getInstance(context()).friendDAO().insert(new Friend("1002", "Ben Okafor"));
            AppDatabase.getInstance(context()).friendDAO().insert(new Friend("1003", "Chen Wei"));
            return null;
        });
        Device.login("1000");

        assertEquals(SUCCEEDED, Device.check());
        // Filling in photos must not be reported as a friend change, so no notification 2 is
        // posted.
        assertNull(notification(2));
        // Each stored friend now holds the photo URL fetched for its uid.
        for (Friend friend : storedFriends())
            assertEquals("https://photos.facebook.com/" + friend.uid + ".jpg", friend.getPhoto());
    }

    @Test
    public void sessionThatFacebookRefusesFails() throws Exception {
        Device.login("9999");
        // A session that the site refuses fails the work, unlike having no session at all, which
        // succeeds with a prompt.
        assertEquals(FAILED, Device.check());
    }

    /** The java.net handler that the check installs reads and writes the WebView's cookies. */
    @Test
    public void defaultCookieHandlerSharesTheWebViewSession() throws Exception {
        Device.login("1000");
        Device.check();
        assertTrue(CookieHandler.getDefault() instanceof WebkitCookieManagerProxy);

        // The connection sets no cookie itself; the page only holds the fb_dtsg input when the
        // request carried the WebView's session cookie through the default handler.
        HttpURLConnection page = (HttpURLConnection) new URL("https://touch.facebook.com/").openConnection();
        // \A matches only at the start of input, so next() returns the whole body as one token.
        String html = new Scanner(page.getInputStream()).useDelimiter("\\A").next();
        assertTrue(html.contains("name=\"fb_dtsg\""));

        // A write through the handler must reach the WebView's CookieManager, the reverse of the
        // read above.
        CookieHandler.getDefault().put(new java.net.URI("https://www.facebook.com/"),
                java.util.Map.of("Set-Cookie", List.of("locale=en_GB")));
        // Checking for null first makes a missing cookie fail here, not with a
        // NullPointerException on the next line.
        assertNotNull(CookieManager.getInstance().getCookie("https://www.facebook.com/"));
        assertTrue(CookieManager.getInstance().getCookie("https://www.facebook.com/").contains("locale=en_GB"));
    }
}
