/*
 * Parcelable latitude and longitude pair shared by both Location types.
 */
package io.zalderel.droid.beacon.entities

import android.os.Parcelable

interface ILocation: Parcelable {
        var latitude: Double
        var longitude: Double
}
