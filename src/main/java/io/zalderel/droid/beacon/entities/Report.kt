/*
 * Holds one report as a Gson-mapped data class that also meets the Reportable, suggestion and
 * Parcelable contracts. Gson fills the fields from the JSON keys given in @SerializedName.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order, and
 * each nullable field is preceded by an int presence flag. The icon comes from the shared
 * iconsByType table, and createdOn turns the seconds timestamp into a Date.
 */
package io.zalderel.droid.beacon.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.zalderel.droid.beacon.R
import java.util.Date

data class Report(
    @Expose
    @SerializedName("id")
    override var id: String,

    @Expose
    @SerializedName("report_type")
    var type: String?,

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
    @SerializedName("labels_obj")
    var labelObjects: List<Label>? = null,
    @Expose
    @SerializedName("severity")
    var severity: Severity? = null,
    @Expose
    @SerializedName("links")
    var links: List<Link>? = null
) : Reportable<Location> {
    /**
     * The timestamp here is 0.0 rather than null, so createdOn returns a Date at the epoch instead
     * of null.
     */
    constructor(id: String) : this(id = id, type = null, timestamp = 0.0, title = "", description = "", location = Location())

    enum class Severity(val bgColor: Int, val textColor: Int, val label: Int) {
        @SerializedName("low")
        Low(R.color.orange_light, android.R.color.white, R.string.report_severity_low),

        @SerializedName("moderate")
        Moderate(R.color.orange, android.R.color.white, R.string.report_severity_moderate),

        @SerializedName("medium")
        Medium(R.color.orange_dark, android.R.color.white, R.string.report_severity_medium),

        @SerializedName("high")
        High(R.color.red, android.R.color.white, R.string.report_severity_high),

        @SerializedName("extreme")
        Extreme(R.color.red_dark, android.R.color.white, R.string.report_severity_extreme),

        @SerializedName("unrated")
        Unrated(R.color.light_gray, android.R.color.black, R.string.report_severity_unrated)
    }

    /**
     * Only url is parcelled, and a null url round-trips because writeString and readString both
     * allow null.
     */
    data class Link(
        @Expose
        @SerializedName("url")
        var url: String?
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
        }

        companion object CREATOR : Parcelable.Creator<Link> {
            override fun createFromParcel(parcel: Parcel): Link {
                return Link(parcel.readString())
            }

            override fun newArray(size: Int): Array<Link?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun getResultId(): String = id

    override fun getSuggestionText(): String = title

    override fun getSuggestionLocation(): ILocation = location

    /**
     * The type is lowercased before the lookup, so "Crime" becomes "crime" and maps to ic_crime. A
     * null type or an unknown type falls back to ic_notes.
     */
    override val icon: Int get() {
        return type?.let {
            iconsByType[it.toLowerCase()] ?: R.drawable.ic_notes
        } ?: R.drawable.ic_notes
    }

    override fun describeContents(): Int = 0

    /**
     * The write order here must stay in step with createFromParcel. Adding, removing or reordering
     * a field on one side only shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        // A flag of 1 is followed by the value, and 0 stands for null with nothing after it.
        timestamp?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)

        parcel.writeString(title)
        parcel.writeString(description)
        // The location is written inline so that Location.CREATOR can read it back at this same
        // position.
        location.writeToParcel(parcel, 0)

        // A list is written as a presence flag, then its size, then each label. An empty list
        // writes flag 1 and size 0, which is kept distinct from null.
        labelObjects?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (i in it) {
                i.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)

        severity?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: parcel.writeInt(0)

        links?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (i in it) {
                i.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)

    }

    companion object CREATOR : Parcelable.Creator<Report> {
        override fun createFromParcel(parcel: Parcel): Report {
            // id, title and description are non-null constructor parameters, so they were written
            // as non-null. The !! only throws if the parcel is out of step.
            val id = parcel.readString()!!
            val type = parcel.readString()
            val timestamp = if (parcel.readInt() != 0) parcel.readDouble() else null
            val title = parcel.readString()!!
            val desc = parcel.readString()!!
            val loc = Location.CREATOR.createFromParcel(parcel)

            val labels: ArrayList<Label>? = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val arr = ArrayList<Label>(size)
                var i = size
                // The loop counts down from size, so a size of 0 adds nothing and yields an empty
                // list.
                while (i != 0) {
                    arr.add(Label.CREATOR.createFromParcel(parcel))
                    i--
                }
                arr
            } else null

            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            val severity = if (parcel.readInt() != 0) Severity.valueOf(parcel.readString()!!) else null

            val links: ArrayList<Link>? = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val arr = ArrayList<Link>(size)
                var i = size
                while (i != 0) {
                    arr.add(Link.createFromParcel(parcel))
                    i--
                }
                arr
            } else null

            return Report(
                id = id,
                type = type,
                timestamp = timestamp,
                title = title,
                description = desc,
                location = loc,
                labelObjects = labels,
                severity = severity,
                links = links
            )
        }

        override fun newArray(size: Int): Array<Report?> {
            return arrayOfNulls(size)
        }
    }

    override val createdOn: Date?
        get() = timestamp?.let {
            // The timestamp is in seconds, and it is truncated before being scaled. For example,
            // 1500000000.7 becomes 1500000000 and then 1500000000000 ms.
            Date(it.toLong() * 1000)
        }

    /**
     * This maps each Label to its name. It returns null when labelObjects is null and an empty
     * list when labelObjects is empty.
     */
    override val labels: List<String>?
        get() = labelObjects?.map { it.name }

    override fun getSuggestionType(): String = Suggestion.SUGGESTION_TYPE_REPORT

}
