/*
 * Supplies alert data as RxJava Observables: mass notifications come from the remote use case,
 * fall back to the local database when the remote list is null or empty, and are then sorted
 * newest first; feed entries come from the feed use case.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.notifications.FetchAPIMassNotificationsUseCase;
import io.zalderel.droid.beacon.domain.notifications.FetchDBMassNotificationsUseCase;
import io.zalderel.droid.beacon.domain.other.FetchFeedUseCase;
import io.zalderel.droid.beacon.entities.FeedEntry;
import io.zalderel.droid.beacon.entities.MassNotification;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;

public class AlertsViewModel {

  public Observable<List<MassNotification>> getRemoteNotifications(String userId) {
    return new FetchAPIMassNotificationsUseCase(userId).execute()
      .flatMap(notifications -> {
        if (notifications == null || notifications.isEmpty()) {
          return getLocalNotifications();
        } else {
          return Observable.just(notifications);
        }
      })
      .flatMap(notifications -> {
        // The list is sorted in place, so a list from either source must be mutable.
        Collections.sort(notifications, new NotificationDateComparator());
        return Observable.just(notifications);
      });
  }

  public Observable<List<FeedEntry>> getFeedList(String feedUrl, boolean limited) {
    // A limited feed passes 30 to the use case and an unlimited one passes true; FetchFeedUseCase
    // decides what each argument means.
    return (limited ? new FetchFeedUseCase(feedUrl, 30) : new FetchFeedUseCase(feedUrl,
      true))
      .execute();
  }

  private Observable<List<MassNotification>> getLocalNotifications() {
    return new FetchDBMassNotificationsUseCase().execute();
  }


  /**
   * Orders by creationDate descending: dates 5 and 9 compare as 1, so 9 sorts before 5.
   */
  private class NotificationDateComparator implements Comparator<MassNotification> {
    @Override
    public int compare(MassNotification lhs, MassNotification rhs) {
      if (lhs.creationDate < rhs.creationDate) {
        return 1;
      } else if (lhs.creationDate > rhs.creationDate) {
        return -1;
      } else {
        return 0;
      }

    }
  }
}
