/*
 * Holds the account settings read from JSON. Field initializers set the defaults, which stay in
 * place for keys the response leaves out.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private static final String TAG = "Configuration";

    @Expose
    @SerializedName(value = "sample_rate")
    public Long sampleRateSeconds;
    @Expose
    @SerializedName(value = "reporting_rate")
    public Long reportRateSeconds = sampleRateSeconds = (long) 15 * 60;

    @Expose
    @SerializedName(value = "initial_map_filters")
    public List<String> initialMapFilters = new ArrayList<>();
    @Expose
    @SerializedName(value = "mobile_logo_url")
    public String mobileLogoUrl;
    @Expose
    @SerializedName(value = "hidden_map_filters")
    public List<String> hiddenMapFilters = new ArrayList<>();
    @Expose
    @SerializedName(value = "ghosting_disabled")
    public Boolean ghostingDisabled = false;
    @Expose
    @SerializedName(value = "reporting_required")
    public Boolean reportingRequired = false;
    @Expose
    @SerializedName(value = "panic_immediately")
    public Boolean panicImmediately = false;
    @Expose
    @SerializedName(value = "user_can_select_map_filters")
    public Boolean enableFilters = true;

    /**
     * Unboxes enableFilters, so a null value there throws a NullPointerException.
     */
    public boolean isFilterEnable() {
        return enableFilters;
    }

    /**
     * True only for a non-null list with at least one entry.
     */
    public boolean hasInitialFilters() {
        return initialMapFilters != null && initialMapFilters.size() > 0;
    }

    @Override
    public String toString() {
        // mobileLogoUrl and panicImmediately are not part of this text.
        return "Enable Filters: " + enableFilters +
                ", Initial Filters: " + initialMapFilters +
                ", Hidden Filters: " + hiddenMapFilters +
                ", Ghosting Disabled: " + ghostingDisabled +
                ", Reporting Required: " + reportingRequired +
                ", Sample Rate: " + sampleRateSeconds +
                ", Report Rate: " + reportRateSeconds;
    }
}
