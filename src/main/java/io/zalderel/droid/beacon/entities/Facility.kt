/*
 * Models a facility that arrives as JSON and is passed between Android components as a Parcelable.
 * Gson fills the fields from the annotated keys, createdOn turns the seconds timestamp into a
 * Date, and the suggestion methods expose id, title and location to search suggestion code.
 * Parceling writes the fields in a fixed order, with a 1/0 flag before the optional timestamp and
 * the nested Location written inline. CREATOR reads them back in that same order, so writeToParcel
 * and createFromParcel must change together.
 */
package io.zalderel.droid.beacon.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.zalderel.droid.beacon.R
import java.util.Date

data class Facility(
     @Expose
     @SerializedName("id")
     override var id: String,
     @Expose
     @SerializedName("created_on")
     var timestamp: Double?,
     @Expose
     @SerializedName("title")
     override var title: String,
     @Expose
     @SerializedName("notes")
     override var description: String,
     @Expose
     @SerializedName("location")
     override var location: Location,
     @Expose
     @SerializedName("labels")
     override var labels: List<String>? = null
): Reportable<Facility.Location> {
    // Timestamp is in seconds; fractional seconds are dropped before converting to millis.
    override val createdOn: Date?
        get() {
            return if (timestamp != null) {
                // For example, 1500000000.7 becomes 1500000000 and then 1500000000000 ms.
                Date(timestamp!!.toLong() * 1000)
            } else null
        }
    /**
     * These four methods let a facility act as a search suggestion, using its id, title and
     * location.
     */
    override fun getResultId(): String = id
    override fun getSuggestionText(): String = title
    override fun getSuggestionLocation(): ILocation = location
    override fun getSuggestionType(): String = Suggestion.SUGGESTION_TYPE_FACILITY
    override val icon: Int
        get() = R.drawable.ic_infrastructure

    /**
     * Unlike the top-level Location, this nested type reads the JSON keys "lat" and "lon".
     */
    data class Location(
            @Expose
            @SerializedName("lat")
            override var latitude: Double,
            @Expose
            @SerializedName("lon")
            override var longitude: Double
    ): ILocation {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Latitude goes first; createFromParcel reads the first double as latitude.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(latitude)
            dest.writeDouble(longitude)
        }

        companion object CREATOR : Parcelable.Creator<Location> {
            override fun createFromParcel(parcel: Parcel): Location {
                return Location(parcel.readDouble(), parcel.readDouble())
            }

            override fun newArray(size: Int): Array<Location?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // The 1 or 0 flag tells createFromParcel whether a double follows, so a null timestamp
        // survives the round trip.
        if (timestamp != null) {
            dest.writeInt(1)
            dest.writeDouble(timestamp!!)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(title)
        dest.writeString(description)
        // Location writes no header of its own, so the reader calls Location.CREATOR directly at
        // this position.
        location.writeToParcel(dest, 0)
        dest.writeStringList(labels)
    }

    companion object CREATOR : Parcelable.Creator<Facility> {
        override fun createFromParcel(parcel: Parcel): Facility {
            // The arguments are read in exactly the order writeToParcel wrote them.
            return Facility(
                    parcel.readString(),
                    if (parcel.readInt() != 0)
                        parcel.readDouble()
                    else
                        null,
                    parcel.readString(),
                    parcel.readString(),
                    Location.CREATOR.createFromParcel(parcel),
                    parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<Facility?> {
            return arrayOfNulls(size)
        }
    }
}
