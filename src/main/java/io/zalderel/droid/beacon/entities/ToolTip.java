/*
 * Holds a single tooltip stage name, read from JSON by Gson.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;

public class ToolTip {

    @Expose
    public String stage;
}
