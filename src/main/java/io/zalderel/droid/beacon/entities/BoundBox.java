/*
 * Holds two exposed Location corners, ne and sw, that Gson maps to and from JSON.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;

public class BoundBox {
    @Expose
	public Location ne;
	@Expose
	public Location sw;
	}
