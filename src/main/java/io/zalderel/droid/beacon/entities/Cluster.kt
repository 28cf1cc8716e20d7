/*
 * Holds one map cluster that Gson reads from JSON: a point count, a centre position and a bounding
 * box, each nullable.
 */
package io.zalderel.droid.beacon.entities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.zalderel.droid.beacon.R

data class Cluster (
        @Expose
        @SerializedName("count")
        var count: Int?,
        @Expose
        @SerializedName("latitude")
        var latitude: Double?,
        @Expose
        @SerializedName("longitude")
        var longitude: Double?,
        @Expose
        @SerializedName("bounding_box")
        var boundBox: BoundBox?) : MapObject {
    /**
     * Every cluster shows the same drawable, whatever its count.
     */
    override val icon: Int
        get() = R.drawable.ic_cluster

}
