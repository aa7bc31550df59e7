package com.obdevio.callwo.EventBusModel;

import com.obdevio.callwo.model.User;

import java.util.ArrayList;

/**
 * Reply to search_list (users under "users"; VolleyHelper adds the query text and page), also
 * used for the local contact filter.
 */
public class SearchResults extends BaseObj {
    String text;
    int page;
    ArrayList<User> users;

    public SearchResults() {
    }

    public SearchResults(String text, ArrayList<User> users) {
        this.text = text;
        this.users = users;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public ArrayList<User> getUsers() {
        return users;
    }
}
