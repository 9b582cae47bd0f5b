package com.callano.unfriend.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The stored friend list and the changes found, in the "database-name" file that both checks open. */
@Database(entities = {Friend.class, Change.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract FriendDAO friendDAO();

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null)
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "database-name").build();
        return instance;
    }
}
