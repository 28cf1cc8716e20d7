/*
 * A user profile read from JSON that also serves as a user-type search suggestion, with name as
 * its text, location as its position and userId as its result id.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User extends Table implements Suggestion {

    @Expose
    @SerializedName("content_key")
    public String contentKey;

    @Expose
    @SerializedName("account_name")
    public String accountName;

    @Expose
    @SerializedName("account_id")
    public String accountId;

    @Expose
    @SerializedName("id")
    public String userId;

    /**
     * Stays at -1 when the JSON has no ghosting key, because Gson keeps the value set by the
     * initializer.
     */
    @Expose
    public int ghosting = -1;

    @Expose
    public Location location;

    @Expose
    public String name;


    @Expose
    @SerializedName("created_on")
    public long created;


    public String getResultId() {
        return userId;
    }

    @Override
    public String getSuggestionText() {
        return name;
    }

    /**
     * Returning Location narrows the ILocation return type declared in Suggestion, so Location
     * must implement ILocation.
     */
    @Override
    public Location getSuggestionLocation() {
        return location;
    }

    @Override
    public String getSuggestionType() {
        return SUGGESTION_TYPE_USER;
    }

}
