/*
 * Describes the device, model, OS, push token and app version for Gson; only token and version are
 * renamed, to push_token and mobile_app_version.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushToken {

    @Expose
    public String device;

    @Expose
    public String model;

    @Expose
    public String os;

    @Expose
    @SerializedName("push_token")
    public String token;

    @Expose
    @SerializedName("mobile_app_version")
    public String version;

}
