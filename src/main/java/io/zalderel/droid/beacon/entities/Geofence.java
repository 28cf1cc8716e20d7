/*
 * Describes a geofence read from JSON: id, title, type, notes, a report and a list of points, plus
 * a tripped flag with no @Expose annotation. getCenter averages the points, and getRadius takes
 * the largest distance from that center to any point, giving a circle around them.
 * getResourceFromType maps a type name to a string resource through a fixed lower-case table.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Geofence extends Table {
    public static final int GEOFENCE_NOT_TRIPPED = 0;
    public static final int GEOFENCE_TRIPPED = 1;

    public static final int ENTER = 1;
    public static final int EXIT = 2;

    /**
     * Built once in the static block and wrapped unmodifiable, so no code can change it at run
     * time.
     */
    private static final Map<String, Integer> namesByType;

    static {
        final Map<String, Integer> tmpMap = new HashMap<String, Integer>();
        tmpMap.put("danger", R.string.geofence_type_danger);
        tmpMap.put("caution", R.string.geofence_type_caution);
        // Keys are lower case and may contain spaces, as "safe zone" does. getResourceFromType
        // lowercases its argument to match them.
        tmpMap.put("safe zone", R.string.geofence_type_safe_zone);
        tmpMap.put("airport", R.string.geofence_type_airport);
        tmpMap.put("hotel", R.string.geofence_type_hotel);
        tmpMap.put("other", R.string.geofence_type_other);
        namesByType = Collections.unmodifiableMap(tmpMap);
    }

    @Expose
    @SerializedName(value = "id")
    public String geofenceId;
    @Expose
    public String title;
    @Expose
    @SerializedName(value = "geofence_type")
    public String type;
    @Expose
    public String notes;
    @Expose
    public Reportable report;
    @Expose
    public List<Point> points = new ArrayList<Point>();

    public int tripped = GEOFENCE_NOT_TRIPPED;

    /**
     * Case-insensitive lookup, so "Hotel" and "HOTEL" both give the hotel string. A null or
     * unknown type gives the "other" string.
     */
    public static int getResourceFromType(String type) {
        if (type != null && namesByType.containsKey(type.toLowerCase())) {
            return namesByType.get(type.toLowerCase());
        } else {
            return R.string.geofence_type_other;
        }
    }

    /**
     * Plain mean of the latitudes and of the longitudes: points (0,0) and (2,4) give (1,2).
     */
    public Point getCenter() {
        double latSum = 0, lonSum = 0;
        for (Point point : points) {
            latSum += point.latitude;
            lonSum += point.longitude;
        }
        // With no points the division is skipped, so the center is (0,0) instead of the NaN that
        // 0/0 would give.
        if (points.size() > 0) {
            latSum /= points.size();
            lonSum /= points.size();
        }
        Point center = new Point();
        center.latitude = latSum;
        center.longitude = lonSum;
        // The center carries the geofence id, so code holding only the point can tell which
        // geofence it came from.
        center.geofenceId = geofenceId;
        return center;
    }

    /**
     * Returns the distance from getCenter to the farthest point, in the unit Utils.distance
     * returns. It is zero when there are no points.
     */
    public float getRadius() {
        double radius = 0;

        Point center = getCenter();
        for (Point point : points) {
            // Arguments are passed as latitude, latitude, longitude, longitude, not as coordinate
            // pairs.
            double distance = Utils.distance(center.latitude, point.latitude, center.longitude, point.longitude);
            // A NaN distance is skipped
            if (distance > radius) {
                radius = distance;
            }
        }

        return (float) radius;
    }

    @Override
    public String toString() {
        // Returns only the id, which may be null.
        return geofenceId;
    }
}
