/*
 * Follows the connect flow screen by screen: Dashboard without a c_user cookie starts FBConnect,
 * whose button starts WebViewFacebook on the touch site, and that page returns to Dashboard only
 * once a page finishes with the cookie set. The last test opens Dashboard as the login does, with
 * the update extra, and expects the unique periodic check and a one-time check, both tagged with
 * CheckWorker's class name, to run, then the count of three watched friends on screen.
 */
package com.callano.unfriend.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.callano.unfriend.AppTest;
import com.callano.unfriend.Device;
import com.callano.unfriend.R;
import com.callano.unfriend.webview.WebViewFacebook;
import com.callano.unfriend.worker.CheckWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ScreensTest extends AppTest {

    @Test
    public void dashboardWithoutSessionOpensConnect() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Nothing is logged in, so the cookie lookup gives null and the first started activity is
        // FBConnect.
        assertEquals(FBConnect.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectOpensTheLoginPageWhichReturnsToDashboardOnceLoggedIn() {
        FBConnect connect = Robolectric.buildActivity(FBConnect.class).setup().get();
        connect.findViewById(R.id.connect).performClick();
        Intent login = shadowOf(connect).getNextStartedActivity();
        assertEquals(WebViewFacebook.class.getName(), login.getComponent().getClassName());

        WebViewFacebook page = Robolectric.buildActivity(WebViewFacebook.class, login).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("https://touch.facebook.com", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A finished page without the cookie leaves the login screen open and starts nothing.
        client.onPageFinished(webView, "https://touch.facebook.com/login.php");
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        Device.login("1000");
        client.onPageFinished(webView, "https://touch.facebook.com/home.php");
        assertEquals("Connected to Facebook!!", ShadowToast.getTextOfLatestToast());
        Intent dashboard = shadowOf(page).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("update", false));
        // These flags clear the task, so going back does not return to the login page.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());
        assertTrue(page.isFinishing());
    }

    @Test
    public void dashboardKeepsCheckingAndChecksAtOnceAfterLogin() throws Exception {
        Device.login("1000");
        Intent afterLogin = new Intent(context(), Dashboard.class).putExtra("update", true);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, afterLogin).setup().get();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Only one periodic work sits under the unique name, since KEEP stops a later enqueue from
        // adding another.
        assertEquals(1, WorkManager.getInstance(context()).getWorkInfosForUniqueWork("check").get().size());

        Device.idleUntil(Device::checksRan);
        List<WorkInfo> checks = WorkManager.getInstance(context()).getWorkInfosByTag(CheckWorker.class.getName()).get();
        // The periodic check and the immediate check both carry the worker's class name as a tag.
        assertEquals(2, checks.size());
        assertTrue(checks.stream().anyMatch(check -> check.getState() == WorkInfo.State.SUCCEEDED));
        TextView count = dashboard.findViewById(R.id.friend_count);
        // Three is Ana, Ben and Chen from the default data; the count arrives through LiveData, so
        // the looper turns until it shows.
        Device.idleUntil(() -> count.getText().toString().equals("Friends watched: 3"));
    }
}
