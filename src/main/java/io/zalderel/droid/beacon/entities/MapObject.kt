/*
 * Map items expose the drawable resource id used as their icon.
 */
package io.zalderel.droid.beacon.entities

interface MapObject {
	val icon: Int
}
