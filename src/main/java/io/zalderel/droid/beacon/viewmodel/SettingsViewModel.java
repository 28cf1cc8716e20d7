/*
 * Sends the given ghosting value through PutGhostingUseCase and returns its Boolean result as an
 * Observable.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.user.PutGhostingUseCase;

import rx.Observable;

public class SettingsViewModel {

  public Observable<Boolean> toggleGhosting(int ghosting) {
    return new PutGhostingUseCase(ghosting).execute();
  }

}
