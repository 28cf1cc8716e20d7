/*
 * Gson deserializer for the MapObject interface that picks the concrete class from the report_type
 * field. The chosen subtype is deserialized with the context's own rules. For example,
 * {"report_type":"cluster"} gives a Cluster, {} gives a Facility, and {"report_type":"x"} gives a
 * Report.
 */
package io.zalderel.droid.beacon.data.cloud.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.zalderel.droid.beacon.entities.Cluster
import io.zalderel.droid.beacon.entities.Facility
import io.zalderel.droid.beacon.entities.MapObject
import io.zalderel.droid.beacon.entities.Report

import java.lang.reflect.Type

class MapObjectDeserializer : JsonDeserializer<MapObject> {

    override fun deserialize(jsonElement: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): MapObject {
        // asJsonObject throws if the element is not a JSON object, such as an array or a
        // primitive.
        val jsonObject = jsonElement.asJsonObject
        // Order matters here: the "cluster" check must come before the generic has-report_type
        // fallback, or clusters would parse as Report.
        return when {
            jsonObject?.get("report_type")?.asString == "cluster" -> parseAsCluster(jsonObject, context)
            !jsonObject.has("report_type") -> parseAsFacility(jsonObject, context)
            else -> parseAsReport(jsonObject, context)
        }
    }

    private fun parseAsCluster(jsonObject: JsonObject, context: JsonDeserializationContext): Cluster {
        return context.deserialize(jsonObject, Cluster::class.java)
    }

    private fun parseAsFacility(jsonObject: JsonObject, context: JsonDeserializationContext): Facility {
        return context.deserialize(jsonObject, Facility::class.java)
    }

    private fun parseAsReport(jsonObject: JsonObject, context: JsonDeserializationContext): Report {
        return context.deserialize(jsonObject, Report::class.java)
    }
}
