/*
 * Carries the body of a new report for Gson to serialize; the description goes out under the JSON
 * key "notes" and the type under "report_type".
 */
package io.zalderel.droid.beacon.entities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CreateReportModel(
        @Expose
        @SerializedName("report_type")
        val type: String,
        @Expose
        @SerializedName("title")
        val title: String,
        @Expose
        @SerializedName("notes")
        val description: String,
        @Expose
        @SerializedName("location")
        val location: Location
)
