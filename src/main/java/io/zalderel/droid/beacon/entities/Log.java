/*
 * Records one event: a class name, a type, an optional object id and a timestamp in seconds, with
 * clazz and timestamp sent under the JSON keys "class" and "ts".
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Log {
    @Expose
    @SerializedName("class")
    public String clazz;
    @Expose
    public String type;
    @Expose
    @SerializedName("object_id")
    public String objectId = null;
    @Expose
    @SerializedName("ts")
    public double timestamp;

    public Log() {
    }

    public Log(String clazz, String type) {
        this.clazz = clazz;
        this.type = type;
        // Integer division drops the milliseconds before the result widens to double, so 12345 ms
        // becomes 12.0.
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    public static Log makeLog(String clazz, String type) {
        return new Log(clazz, type);
    }
}
