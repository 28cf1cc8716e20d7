/*
 * Wraps one feed item of type "notification" or "report", whose payload is the inner EntryData,
 * and turns it into display values: a map snapshot link, a distance text and a string resource id
 * for the type name. hasDistance, getDistance and the report branch of getMapImageUrl dereference
 * object, so it must be set before they are called.
 */
package io.zalderel.droid.beacon.entities;

import android.content.res.Resources;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;

public class FeedEntry {
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_REPORT = "report";

    @Expose
    public EntryData object;

    @Expose
    public String type;

    /**
     * Returns null unless the entry is a report with a location. Otherwise it passes 700 and 200,
     * the location's latitude and longitude, and the given key to Utils.getMapSnapshotLink.
     */
    public String getMapImageUrl(String apiKey) {
        if (TYPE_REPORT.equals(type) && object.location != null) {
            return Utils.getMapSnapshotLink(700, 200, object.location.getLatitude(), object.location.getLongitude(), apiKey);
        } else {
            return null;
        }
    }

    public boolean hasDistance() {
        return object.distance != null;
    }

    public String getDistance(Resources res) {
        if (hasDistance()) {
            // Values below 1 give the fixed less-than-1 text. From 1 up, intValue truncates the
            // value, so 2.9 shows as 2.
            if (object.distance < 1) {
                return res.getString(R.string.feed_distance_less_1km);
            } else {
                return res.getString(R.string.feed_distence_more_1km, object.distance.intValue());
            }
        } else {
            // An entry without a distance gives an empty string, not null.
            return "";
        }
    }

    /**
     * True for every report whether or not it has a location. getMapImageUrl returns null for a
     * report without one.
     */
    public boolean showMapImage() {
        return TYPE_REPORT.equals(type);
    }

    /**
     * Any type other than "notification", including null or an unknown value, gets the report
     * label.
     */
    public int getTypeName() {
        if (TYPE_NOTIFICATION.equals(type)) {
            return R.string.notification_type_mn;
        } else {
            return R.string.notification_type_report;
        }
    }

    public class EntryData {
        @Expose
        public String id;
        /**
         * Boxed so that a missing distance stays null, which lets hasDistance tell an absent value
         * from zero.
         */
        @Expose
        public Double distance;
        @Expose
        public String title;
        @Expose
        public String description;
        @Expose
        @SerializedName("created_on")
        public double createdOn;
        @Expose
        @SerializedName("created_by_name")
        public String authorName;
        @Expose
        @SerializedName("created_by")
        public String author;
        @Expose
        @SerializedName("request_checkin")
        public int requestCheckIn;
        @Expose
        public Location location;
    }
}
