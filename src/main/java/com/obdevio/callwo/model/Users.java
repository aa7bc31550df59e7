package com.obdevio.callwo.model;

/**
 * One row of the discover list. type 0: one full-width user, 1: two users side by side,
 * 2: the loading row.
 */
public class Users {

    private int type;
    private User user1;
    private User user2;

    public Users() {
    }

    public Users(User user1) {
        this.user1 = user1;
    }

    public Users(User user1, User user2) {
        this.user1 = user1;
        this.user2 = user2;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public User getUser1() {
        return user1;
    }

    public void setUser1(User user1) {
        this.user1 = user1;
    }

    public User getUser2() {
        return user2;
    }

    public void setUser2(User user2) {
        this.user2 = user2;
    }
}
