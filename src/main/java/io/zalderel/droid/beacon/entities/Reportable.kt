/*
 * Defines the shared contract for parcelable reports that can be mapped and suggested. It is
 * generic over the location type they use.
 */
package io.zalderel.droid.beacon.entities

import android.os.Parcelable
import java.util.Date

interface Reportable<LocType: ILocation> : MapObject, Suggestion, Parcelable {
    var id: String
    val createdOn: Date?
    var title: String
    var description: String
    var location: LocType
    val labels: List<String>?
}
