package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;

/**
 * The user's account, kept in the preferences through Utils.gson().
 */
public class Account {
    @Expose
    public String id;
    @Expose
    public String name;

    public Account(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
