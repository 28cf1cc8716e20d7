/*
 * Saves a new contact through the remote use case first. On failure, or when offline, it stores
 * the contact in the local database marked unsynced. Both paths end in finallyDo on the main
 * thread, which tells the view whether the save worked. finish clears the view, so results that
 * arrive after the screen closes are ignored.
 */
package io.zalderel.droid.beacon.ui.contacts.add;

import io.zalderel.droid.beacon.domain.contacts.CreateContactUseCase;
import io.zalderel.droid.beacon.domain.contacts.CreateDBContactUseCase;
import io.zalderel.droid.beacon.entities.Contact;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import java.io.IOException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateContactPresenter implements CreateContactContract.Listener {
    private CreateContactContract.View view;

    public CreateContactPresenter(CreateContactContract.View contract) {
        view = contract;
    }

    @Override
    public void init() {}

    @Override
    public void saveContact(Contact contact, String uid) {
        new CreateContactUseCase(contact, uid)
                .execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(error -> {
                    // Kept unsynced, so the sync scheduled for the failure has it to post.
                    contact.synced = 0;
                    // A failed upload still stores the contact locally. Only an IOException
                    // schedules the sync here, and returning null makes finallyDo report the
                    // error.
                    new CreateDBContactUseCase(contact).execute().subscribe();
                    if (error instanceof IOException) {
                        WorkScheduler.scheduleSyncContactsWork();
                    }

                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finallyDo);
    }

    @Override
    public void saveContactOffline(Contact contact) {
        // Zero marks the contact as not yet on the server.
        contact.synced = 0;

        new CreateDBContactUseCase(contact)
                .execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> finallyDo(contact));
    }

    @Override
    public void finish() {
        view = null;
    }

    private void finallyDo(Contact contact) {
        // Success needs a contact whose id is zero or more. A null contact, such as the one
        // produced by a failed upload, counts as failure.
        if (contact != null && contact.getId() >= 0L) {
            if (view != null) {
                view.saved();
            }
            return;
        }

        if (view != null) {
            view.error();
        }
        // Every failure schedules a contacts sync, whether or not a view is still attached.
        WorkScheduler.scheduleSyncContactsWork();
    }
}
