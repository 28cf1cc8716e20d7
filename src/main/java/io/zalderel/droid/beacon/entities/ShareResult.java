/*
 * Holds the link read from the JSON key share_link.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShareResult {

    @Expose
    @SerializedName("share_link")
    public String link;
}
