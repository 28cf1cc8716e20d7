/*
 * Callback through which a feed entry is handed on to be shown.
 */
package io.zalderel.droid.beacon.ui.home.feed;

import io.zalderel.droid.beacon.entities.FeedEntry;

public interface OnShowNotificationListener {
    public void onShowNotification(FeedEntry entry);
}
