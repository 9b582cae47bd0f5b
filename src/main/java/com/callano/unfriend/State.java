/*
 * Outcome of a friend-list check; Response starts with NoChanges.
 */
package com.callano.unfriend;

public enum State {
    NoConnection,
    NoFacebook,
    NewUser,
    NoChanges,
    NewChanges
}
