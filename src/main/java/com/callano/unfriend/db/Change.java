package com.callano.unfriend.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/** A friend that a check found added ("New Friend") or lost ("Unfriended"), kept for History. */
@Entity(primaryKeys = {"uid", "status"})
public class Change {
    @NonNull
    public String uid;
    public String name;
    @NonNull
    public String status;
    /** When a check first found it, in milliseconds. */
    public long time;

    public Change(@NonNull String uid, String name, @NonNull String status, long time) {
        this.uid = uid;
        this.name = name;
        this.status = status;
        this.time = time;
    }
}
