/*
 * Wraps a single label name, read from the JSON key "label" and parcelled as one string.
 */
package io.zalderel.droid.beacon.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Label(
        @Expose
        @SerializedName("label")
        val name: String
        ): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the name is written, so createFromParcel reads back exactly one string at this
     * position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel): Label {
            return Label(
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Label?> {
            return arrayOfNulls(size)
        }
    }
}
