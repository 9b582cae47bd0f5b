package com.callano.unfriend.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/** A friend of the checked account, as the last first-run or refresh stored it. */
@Entity
public class Friend {
    @PrimaryKey
    @NonNull
    public String uid;
    public String name;
    public String photo;

    public Friend(@NonNull String uid, String name, String photo) {
        this.uid = uid;
        this.name = name;
        this.photo = photo;
    }

    @Ignore
    public Friend(@NonNull String uid, String name) {
        this(uid, name, null);
    }

    public String getPhoto() {
        return photo;
    }
}
