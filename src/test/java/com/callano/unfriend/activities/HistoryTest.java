/*
 * Opens History, waits for the adapter that the background load sets, and gives the list a fixed
 * 480 by 800 layout so its rows exist as child views. With no checks there are no rows; after a
 * first check stores Ana, Ben and Chen and the data swaps Chen for Dan, two further checks still
 * yield exactly two rows, because the repeat finds the same changes and the uid and status key
 * keeps one of each.
 */
package com.callano.unfriend.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callano.unfriend.AppTest;
import com.callano.unfriend.Device;
import com.callano.unfriend.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class HistoryTest extends AppTest {

    private static RecyclerView open() throws Exception {
        History history = Robolectric.buildActivity(History.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_list);
        // The adapter is set only after the background query, so its presence shows the rows are
        // loaded.
        Device.idleUntil(() -> list.getAdapter() != null);
        // Without measure and layout the RecyclerView creates no child views, and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void showsNothingBeforeAnyChange() throws Exception {
        assertEquals(0, open().getAdapter().getItemCount());
    }

    @Test
    public void showsEachChangeOnceWithItsMenu() throws Exception {
        Device.login("1000");
        Device.check();
        friends(ANA, BEN, DAN);
        Device.check();
        Device.check();

        RecyclerView list = open();
        assertEquals(2, list.getAdapter().getItemCount());
        for (int row = 0; row < 2; row++) {
            View cell = list.getChildAt(row);
            String name = ((TextView) cell.findViewById(R.id.item_title)).getText().toString();
            TextView status = cell.findViewById(R.id.reason);
            // Both changes may share a time, so rows are told apart by name and not by position.
            boolean lost = name.equals("Chen Wei");
            assertEquals(lost ? "Unfriended" : "New Friend", status.getText().toString());
            assertEquals(lost ? Color.RED : Color.GREEN, status.getCurrentTextColor());
            assertFalse(((TextView) cell.findViewById(R.id.time)).getText().toString().isEmpty());

            History history = (History) list.getContext();
            RoboMenuItem seeProfile = new RoboMenuItem(1);
            // The group id carries the row position, as History's menu handler reads it.
            seeProfile.setGroupId(row);
            history.onContextItemSelected(seeProfile);
            Intent profile = shadowOf(history).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, profile.getAction());
            assertEquals("https://www.facebook.com/" + (lost ? "1003" : "1004"), profile.getDataString());

            RoboMenuItem sendMessage = new RoboMenuItem(2);
            sendMessage.setGroupId(row);
            history.onContextItemSelected(sendMessage);
            assertEquals("https://www.facebook.com/messages/t/" + (lost ? "1003" : "1004"),
                    shadowOf(history).getNextStartedActivity().getDataString());
        }
    }
}
