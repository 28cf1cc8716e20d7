/*
 * Wraps two sharing use cases as Observables: share posts the contact list with the user id, the
 * FCM token and a type and emits a Boolean, and createLink fetches a ShareResult for the user from
 * the API.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.sharing.FetchAPILinkUseCase;
import io.zalderel.droid.beacon.domain.sharing.PostShareUseCase;
import io.zalderel.droid.beacon.entities.ShareContact;
import io.zalderel.droid.beacon.entities.ShareResult;

import java.util.List;

import rx.Observable;

public class ShareViewModel {


  public Observable<Boolean> share(List<ShareContact> contactList, String userId, String
    fcmToken, String type) {
    return new PostShareUseCase(contactList, userId, fcmToken, type).execute();
  }

  public Observable<ShareResult> createLink(String userId) {
    return new FetchAPILinkUseCase(userId).execute();
  }

}
