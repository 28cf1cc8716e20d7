/*
 * Turns local contacts into share contacts: the list from the local contacts use case is sorted by
 * name, emitted one contact at a time, and each contact is copied into a ShareContact with its
 * name, phone and email. toList then gathers the results back into a single list.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.contacts.FetchLocalContactsUseCase;
import io.zalderel.droid.beacon.entities.Contact;
import io.zalderel.droid.beacon.entities.ShareContact;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class ContactViewModel {

  FetchLocalContactsUseCase useCase = new FetchLocalContactsUseCase(false);

  public Observable<List<ShareContact>> getShareContacts() {
    return useCase.execute().flatMap(new Func1<List<Contact>, Observable<Contact>>() {
      @Override
      public Observable<Contact> call(List<Contact> contacts) {
        if (contacts != null) {
          Collections.sort(contacts,
            new ContactNameComparator());
        }
        // A null list becomes an empty stream, so toList then emits an empty list.
        return Observable.from(contacts != null ? contacts : Collections.<Contact>emptyList());
      }
    }).flatMap(new Func1<Contact, Observable<ShareContact>>() {
      @Override
      public Observable<ShareContact> call(Contact contact) {
        ShareContact shareContact = null;
        if (contact != null) {
          shareContact = new ShareContact();
          shareContact.name = contact.name;
          shareContact.phone = contact.phone;
          shareContact.email = contact.email;
          return Observable.just(shareContact);
        }
        return null;
      }
    }).toList();
  }


  /**
   * Contacts with a null name sort first, and two null names count as equal; other names compare
   * with String.compareTo, which is case-sensitive, so "Zoe" comes before "adam".
   */
  private class ContactNameComparator implements Comparator<Contact> {
    @Override
    public int compare(Contact lhs, Contact rhs) {
      if (lhs.name == null && rhs.name != null) {
        return -1;
      } else if (lhs.name != null && rhs.name == null) {
        return 1;
      } else if (lhs.name == null && rhs.name == null) {
        return 0;
      } else {
        return lhs.name.compareTo(rhs.name);
      }
    }
  }
}
