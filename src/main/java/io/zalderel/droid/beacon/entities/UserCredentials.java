/*
 * Holds a user's name, id, content key and signing key as read by Gson; the signing key is stored
 * in secretKey.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserCredentials {

    @Expose
    public String name;

    @Expose
    @SerializedName("user_id")
    public String ID;

    @Expose
    @SerializedName("content_key")
    public String contentKey;

    @Expose
    @SerializedName("signing_key")
    public String secretKey;
}
