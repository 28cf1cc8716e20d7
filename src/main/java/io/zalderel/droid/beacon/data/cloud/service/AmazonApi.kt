/*
 * Declares an interface with no members, so it defines no requests.
 */
package io.zalderel.droid.beacon.data.cloud.service

interface AmazonApi
