/*
 * Maps null and empty strings to null; any other string, even a blank one, passes through
 * unchanged.
 */
package io.zalderel.droid.beacon.helpers.extensions

val String?.nullIfEmpty: String?
    get() {
        return if (this.isNullOrEmpty()) null else this
    }
