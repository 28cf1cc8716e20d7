/*
 * Groups search hits by kind into four lists read by Gson, with places taken from the JSON key
 * google_places; a key missing from the JSON leaves its list null.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResult {

    @Expose
    public List<Facility> facilities;

    @Expose
    public List<Report> reports;

    @Expose
    public List<User> users;

    @Expose
    @SerializedName("google_places")
    public List<GooglePlace> places;

}
