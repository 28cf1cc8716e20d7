/*
 * Stores one coordinate and its server id, mapped from the JSON keys "id", "t" and "n"; geofenceId
 * carries no @Expose annotation.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Point extends Table {
    @Expose
    @SerializedName("id")
    public String pointId;
    @Expose
    @SerializedName("t")
    public Double latitude;
    @Expose
    @SerializedName("n")
    public Double longitude;
    public String geofenceId;
}
