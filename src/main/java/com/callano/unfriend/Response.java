/*
 * Holds the result of one friend-list check: two counters, a State that starts as NoChanges, and
 * maps of added and removed users keyed by uid. record builds the removed map from the stored
 * friends whose uid is in lost, then writes one Change per user in add and unf through the DAO.
 */
package com.callano.unfriend;

import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.db.Change;
import com.callano.unfriend.db.Friend;

import java.util.HashMap;
import java.util.List;

public class Response {
    int  nb_r=0;
    int nb_a=0;
    State state = State.NoChanges;
    /**
     * Keying by uid keeps at most one entry per user in each map.
     */
    public HashMap<String, User> add = new HashMap<>();
    public HashMap<String, User> unf = new HashMap<>();

    public int getNb_r() {
        return nb_r;
    }

    public void setNb_r(int nb_r) {
        this.nb_r = nb_r;
    }

    public int getNb_a() {
        return nb_a;
    }

    public void setNb_a(int nb_a) {
        this.nb_a = nb_a;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Puts the stored friends whose uid is in lost into unf, then records add and unf for History,
     * each change once, at the time first found.
     */
    public void record(AppDatabase db, List<Friend> stored, List<String> lost) {
        for (Friend friend : stored) {
            // Each contains call scans lost, so the loop costs stored × lost; a uid in lost that
            // has no stored friend gets no entry.
            if (lost.contains(friend.uid))
                unf.put(friend.uid, new User(friend.uid, friend.name));
        }
        // Taken once, so every Change written in one call carries the same timestamp.
        long now = System.currentTimeMillis();
        for (User user : add.values())
            db.friendDAO().record(new Change(user.getUid(), user.getName(), "New Friend", now));
        for (User user : unf.values())
            db.friendDAO().record(new Change(user.getUid(), user.getName(), "Unfriended", now));
    }
}
