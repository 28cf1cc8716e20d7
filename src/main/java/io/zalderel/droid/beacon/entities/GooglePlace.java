/*
 * Adapts a place result from JSON to the Suggestion interface. The id and the name come straight
 * from fields, and the location is read from geometry's nested "location" map.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class GooglePlace implements Suggestion {
    @Expose
    @SerializedName("place_id")
    public String placeId;
    @Expose
    public Map<String, Map> geometry;
    @Expose
    public String name;

    @Override
    public String getResultId() {
        return placeId;
    }

    @Override
    public String getSuggestionText() {
        return name;
    }

    @Override
    public Location getSuggestionLocation() {
        // Raw map access, so a null geometry or a missing "location" entry throws a
        // NullPointerException before the type checks below.
        Map locationData = geometry.get("location");
        Object latObj = locationData.get("lat");
        Object lngObj = locationData.get("lng");
        // Gson reads JSON numbers in an untyped map as Double, which is what this check expects.
        // Any other type, or a missing lat or lng, gives null instead of a Location.
        if (latObj != null && latObj instanceof Double && lngObj != null && lngObj instanceof Double) {
            double lat = (double) latObj;
            double lng = (double) lngObj;

            return new Location(lat, lng);
        } else {
            return null;
        }
    }

    @Override
    public String getSuggestionType() {
        return SUGGESTION_TYPE_PLACE;
    }

}
