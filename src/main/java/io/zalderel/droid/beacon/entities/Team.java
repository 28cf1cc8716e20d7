/*
 * A named group of users that extends Table, with its server id read from the JSON key "id" into
 * teamId.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Team extends Table{
    @Expose
    public String name;
    @Expose
    public List<User> users;
    @SerializedName("id")
    @Expose
    public String teamId;

}
