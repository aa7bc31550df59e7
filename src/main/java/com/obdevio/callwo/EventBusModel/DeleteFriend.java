package com.obdevio.callwo.EventBusModel;

/**
 * Posted when a friend is deleted, with that friend's user id.
 */
public class DeleteFriend {
    private int id;

    public DeleteFriend(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
