/*
 * Loads every recorded friend change on a background thread, turns each into a User row carrying
 * its status and a formatted time, then hands the list to a ListFriendAdapter on the UI thread.
 * The users field is filled only on the UI thread and is the list the adapter shows, so the
 * context menu handler can map a row position back to its uid.
 */
package com.callano.unfriend.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callano.unfriend.ListFriendAdapter;
import com.callano.unfriend.R;
import com.callano.unfriend.User;
import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.db.Change;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The friends that the checks found added or lost, newest first. */
public class History extends AppCompatActivity {
    /**
     * Shared by the adapter and onContextItemSelected; a menu item's group id indexes into it, so
     * it must keep the order given to the adapter.
     */
    private final ArrayList<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        RecyclerView list = findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        // Room refuses queries on the main thread, so the read runs on a plain thread; the rows
        // are built in a local list and published only through runOnUiThread.
        new Thread(() -> {
            ArrayList<User> changes = new ArrayList<>();
            for (Change change : AppDatabase.getInstance(this).friendDAO().getChanges()) {
                // The change time, stored in milliseconds, becomes text in the device's default
                // locale and time zone and fills the last User argument.
                User user = new User(change.uid, change.name, null, null, null,
                        DateFormat.getDateTimeInstance().format(new Date(change.time)));
                user.setStatus(change.status);
                changes.add(user);
            }
            runOnUiThread(() -> {
                users.addAll(changes);
                list.setAdapter(new ListFriendAdapter(users));
            });
        }).start();
    }

    /** The row's menu, whose group id is the row's position: 1 "See Profile", 2 "Send Message". */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String uid = users.get(item.getGroupId()).getUid();
        // Any item id other than 1 takes the message branch.
        String address = item.getItemId() == 1 ? "https://www.facebook.com/" + uid : "https://www.facebook.com/messages/t/" + uid;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        return true;
    }
}
