/*
 * Carries a layer's id, name and type as read from JSON. The layer use cases compare layerId
 * against their hidden sets.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Layer extends Table {
	@Expose
	@SerializedName(value = "id")
	public String layerId;
	@Expose
	@SerializedName(value = "name")
	public String name;

	@Expose
	@SerializedName(value = "type")
	public String type;
}
