/*
 * Base for the app's Robolectric tests: before each test it writes a friend data file listing Ana,
 * Ben and Chen as account 1000's friends, has Device serve that file over the local Facebook web
 * server, and creates the app's content providers; after each test it drops the singletons so the
 * next test starts afresh. Subclasses rewrite the data with friends() mid-test to change the
 * friend list, and use the helpers to read the Room table off the main thread and to inspect
 * posted notifications through Robolectric shadows.
 */
package com.callano.unfriend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.db.Friend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A new app on a device, with the Facebook web stand-in serving account 1000's friends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The directory comes from the stand.in system property, which the run must set, since Path.of
     * rejects a null first part.
     */
    protected static final Path DATA = Path.of(System.getProperty("stand.in"), "friends-test.txt");
    protected static final String ANA = "1001|Ana Lopez", BEN = "1002|Ben Okafor", CHEN = "1003|Chen Wei", DAN = "1004|Dan Ruiz";

    @Before
    public void startDevice() throws Exception {
        // The file is written before serve, so the server finds it on its first start; serve
        // starts one process per JVM, so later tests only change the file's contents.
        friends(ANA, BEN, CHEN);
        Device.serve(DATA);
        Device.boot();
    }

    @After
    public void stopDevice() {
        Device.reset();
    }

    /** Account 1000's friends on the stand-in from now on, each "uid|name". */
    protected static void friends(String... friends) throws Exception {
        // Each line is account|uid|name|photo, and the first is the account's own entry; for ANA
        // the added line is 1000|1001|Ana Lopez with a photo named 1001.jpg, taken from the part
        // before the bar.
        List<String> lines = new ArrayList<>(List.of("1000|1000|Sam Carter|https://photos.facebook.com/1000.jpg"));
        for (String friend : friends)
            lines.add("1000|" + friend + "|https://photos.facebook.com/" + friend.split("\\|")[0] + ".jpg");
        Device.write(DATA, lines.toArray(new String[0]));
    }

    protected static Context context() {
        return Device.context();
    }

    protected static List<String> storedUids() {
        // Runs on Device's background executor because Room refuses queries on the main thread.
        return Device.background(() -> AppDatabase.getInstance(context()).friendDAO().getUIDs());
    }

    protected static List<Friend> storedFriends() {
        return Device.background(() -> AppDatabase.getInstance(context()).friendDAO().getFriends());
    }

    protected static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected static Notification notification(int id) {
        // Null when no notification with that id is posted, which the tests use to assert that
        // nothing was shown.
        return shadowOf(notifications()).getNotification(id);
    }

    protected static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    /** The activity that a notification's tap or action opens. */
    protected static String opens(android.app.PendingIntent intent) {
        // Reads the component of the intent saved in the pending intent and returns its class
        // name.
        return shadowOf(intent).getSavedIntent().getComponent().getClassName();
    }
}
