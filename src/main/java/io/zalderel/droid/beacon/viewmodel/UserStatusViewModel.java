/*
 * Wraps location and user use cases as Observables: ping uploads a location for a user and content
 * key, fetchLocation reads one back from the API, and getGhostingMode maps the current user from
 * the API to its ghosting value.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.location.FetchAPILocationUseCase;
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase;
import io.zalderel.droid.beacon.domain.user.FetchAPIUserSelfUseCase;
import io.zalderel.droid.beacon.entities.User;
import io.zalderel.droid.beacon.entities.UserLocation;

import rx.Observable;
import rx.functions.Func1;

public class UserStatusViewModel {


  public Observable<Boolean> ping(String userId, String contentKey, UserLocation location) {
    // Without a location nothing is sent and false is emitted at once.
    if (location != null) {
      return new SendLocationUseCase(userId, contentKey, location).execute();
    } else {
      return Observable.just(false);
    }
  }

  public Observable<UserLocation> fetchLocation(String userId, String contentKey) {
    return new FetchAPILocationUseCase(userId, contentKey).execute();
  }

  public Observable<Integer> getGhostingMode() {
    return new FetchAPIUserSelfUseCase().execute()
      .map(new Func1<User, Integer>() {
        @Override
        public Integer call(User user) {
          return user.ghosting;
        }
      });
  }

}
