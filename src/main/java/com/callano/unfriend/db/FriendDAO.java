package com.callano.unfriend.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface FriendDAO {
    @Query("SELECT uid FROM Friend")
    List<String> getUIDs();

    @Query("SELECT * FROM Friend")
    List<Friend> getFriends();

    @Query("SELECT COUNT(*) FROM Friend")
    LiveData<Integer> count();

    /** Replaces: the periodic check and one started at once may store the same list together. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Friend friend);

    @Update
    void update(Friend friend);

    @Query("DELETE FROM Friend")
    void deleteAll();

    /** Keeps the first record of a change: the same friend found again with the same status is ignored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void record(Change change);

    @Query("SELECT * FROM Change ORDER BY time DESC")
    List<Change> getChanges();
}
