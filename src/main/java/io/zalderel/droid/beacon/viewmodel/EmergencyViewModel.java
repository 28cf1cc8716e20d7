/*
 * Emits the stored contact count from CountContactsUseCase as an Observable of Long.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.contacts.CountContactsUseCase;

import rx.Observable;

public class EmergencyViewModel {


  public Observable<Long> countEmergencyContacts() {
    return new CountContactsUseCase().execute();
  }
}
