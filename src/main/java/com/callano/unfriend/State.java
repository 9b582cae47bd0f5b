package com.callano.unfriend;

enum State {
    NoConnection,
    NoFacebook,
    NewUser,
    NoChanges,
    NewChanges
}
