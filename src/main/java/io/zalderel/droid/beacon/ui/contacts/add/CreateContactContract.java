/*
 * Pairs the add-contact screen with its presenter. The presenter saves either online with a user
 * id or locally, and reports back through saved or error.
 */
package io.zalderel.droid.beacon.ui.contacts.add;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Contact;

public interface CreateContactContract {
    interface View {
        void saved();

        void error();
    }

    interface Listener extends Presenter {
        void saveContact(Contact contact, String uid);

        void saveContactOffline(Contact contact);
    }
}
