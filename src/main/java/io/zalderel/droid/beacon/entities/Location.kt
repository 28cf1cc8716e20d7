/*
 * Plain coordinate pair that Gson maps from the short keys "t" for latitude and "n" for longitude;
 * both default to 0.0 when the constructor is given no value.
 */
package io.zalderel.droid.beacon.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Location(
        @Expose
        @SerializedName("t")
        override var latitude: Double = 0.0,
        @Expose
        @SerializedName("n")
        override var longitude: Double = 0.0
): ILocation {
	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Latitude is written before longitude; createFromParcel depends on that order and reads the
	 * first double as latitude.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeDouble(latitude)
		dest.writeDouble(longitude)
	}

	companion object CREATOR: Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            return Location(parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }
}
