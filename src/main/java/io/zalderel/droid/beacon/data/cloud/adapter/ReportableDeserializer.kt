/*
 * Gson deserializer for Reportable that decides on the presence of report_type alone, whatever its
 * value. With no report_type the object becomes a Facility, and with one it becomes a Report.
 * Unlike MapObjectDeserializer, there is no Cluster branch, so an object with report_type
 * "cluster" parses as Report here.
 */
package io.zalderel.droid.beacon.data.cloud.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.zalderel.droid.beacon.entities.Facility
import io.zalderel.droid.beacon.entities.ILocation
import io.zalderel.droid.beacon.entities.Report
import io.zalderel.droid.beacon.entities.Reportable

import java.lang.reflect.Type

class ReportableDeserializer : JsonDeserializer<Reportable<out ILocation>> {

    override fun deserialize(jsonElement: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): Reportable<out ILocation> {
        // asJsonObject throws if the element is not a JSON object.
        val jsonObject = jsonElement.asJsonObject
        return if (!jsonObject.has("report_type")) {
            parseAsFacility(jsonObject, context)
        } else {
            parseAsReport(jsonObject, context)
        }
    }

    private fun parseAsFacility(jsonObject: JsonObject, context: JsonDeserializationContext): Facility {
        return context.deserialize(jsonObject, Facility::class.java)
    }

    private fun parseAsReport(jsonObject: JsonObject, context: JsonDeserializationContext): Report {
        return context.deserialize(jsonObject, Report::class.java)
    }
}
