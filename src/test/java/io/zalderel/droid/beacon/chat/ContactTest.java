/*
 * Robolectric tests of adding emergency contacts. Each test signs in with a US SIM country, fills
 * CreateContactActivity's name, last name and phone fields and saves. It then checks the dialog
 * shown, the JSON the backend received and the rows ContactDBManager lists, all or only unsynced.
 * The offline tests stop the backend, save, bring it back on the same port and run the pending
 * SyncContactsWorker, which must then post the contact the first attempt left unsynced. One test
 * calls CreateContactUseCase directly to see the error it ends with.
 */
package io.zalderel.droid.beacon.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.domain.contacts.CreateContactUseCase;
import io.zalderel.droid.beacon.entities.Contact;
import io.zalderel.droid.beacon.ui.contacts.add.CreateContactActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.workers.SyncContactsWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ContactTest extends ChatHarness {

    @Before
    public void aUsSimCard() {
        signIn();
        // The US country lets a number without a country code be read as a US number: "(415)
        // 555-0132" becomes "+14155550132".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
    }

    private static long contactsCounted(HomeActivity home) {
        // Reads HomeActivity's private totalContacts field, boxed as a Long.
        return ReflectionHelpers.<Long>getField(home, "totalContacts");
    }

    private static void fill(CreateContactActivity add, String name, String lastName, String phone) {
        ((EditText) add.findViewById(R.id.contact_name)).setText(name);
        ((EditText) add.findViewById(R.id.contact_last_name)).setText(lastName);
        ((EditText) add.findViewById(R.id.contact_phone)).setText(phone);
        add.findViewById(R.id.save_button).performClick();
    }

    private static List<String> stored(boolean unsyncedOnly) {
        List<String> out = new ArrayList<>();
        // Blocks on the database query's single result; each entry reads as the stored full name,
        // a space and the phone.
        for (Contact c : new ContactDBManager().listContacts(unsyncedOnly).toBlocking().single()) out.add(c.name + " " + c.phone);
        return out;
    }

    private void runContactSync() throws Exception {
        // Marking constraints as met runs the sync work that is already pending.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(pendingWork(SyncContactsWorker.class));
    }

    @Test
    public void aNewContactIsPostedStoredAndCountedByHome() {
        HomeActivity home = open(HomeActivity.class, HomeActivity.getIntent(app, 0));
        waitUntil(() -> contactsCounted(home) == 2);
        shadowOf(home).clickMenuItem(R.id.action_add_contact);
        // The intent is captured so the result can be delivered back under the same request.
        Intent request = startedNext(home, CreateContactActivity.class);
        CreateContactActivity add = open(CreateContactActivity.class, request);
        fill(add, "Alex", "Morgan", "(415) 555-0132");
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        JsonObject posted = backend.received("contact").get(0);
        assertEquals("Alex Morgan", posted.get("name").getAsString());
        assertEquals("+14155550132", posted.get("phone").getAsString());
        // The JSON carries first and last name joined, the phone in international form and the
        // type emergency.
        assertEquals("emergency", posted.get("contact_type").getAsString());
        assertTrue(stored(false).contains("Alex Morgan +14155550132"));

        // Home counts 3 only after the result is delivered; saving alone is not shown to change
        // its count.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitUntil(() -> contactsCounted(home) == 3);
    }

    @Test
    public void aMissingNameOrPhoneOrAWrongNumberIsNamed() {
        CreateContactActivity add = open(CreateContactActivity.class, new Intent(app, CreateContactActivity.class));
        // A blank name counts as missing even though the phone is valid, so the name error is
        // shown first.
        fill(add, " ", "", "4155550132");
        assertEquals("Name missing: Please enter a name.", dialogShown());
        fill(add, "Alex", "", "");
        assertEquals("Phone missing: Please enter a phone number.", dialogShown());
        // A last name alone passes the name check; the seven-digit number fails as invalid.
        fill(add, "", "Morgan", "555-0132");
        assertEquals("Invalid phone: Please enter a valid phone number.", dialogShown());
        // Background work is let finish so that a post the checks let through would have been
        // recorded.
        answered();
        assertEquals(0, backend.received("contact").size());
    }

    @Test
    public void offlineTheContactIsKeptAndTheSyncPostsItLater() throws Exception {
        int port = goOffline();
        CreateContactActivity add = open(CreateContactActivity.class, new Intent(app, CreateContactActivity.class));
        fill(add, "Alex", "Morgan", "(415) 555-0132");
        waitUntil(add::isFinishing);
        // Only the new contact is listed as unsynced, and the screen finishes even though nothing
        // was posted.
        assertEquals(List.of("Alex Morgan +14155550132"), stored(true));

        goOnline(port);
        // Home is opened before the sync, so there is pending sync work for runContactSync() to
        // release.
        open(HomeActivity.class, HomeActivity.getIntent(app, 0));
        runContactSync();
        waitUntil(() -> backend.received("contact").size() == 1);
        assertEquals("+14155550132", backend.received("contact").get(0).get("phone").getAsString());
    }

    @Test
    public void aServerOutOfReachFailsThePostWithItsCause() {
        backend.stop();
        Contact contact = new Contact();
        contact.name = "Alex Morgan";
        contact.phone = "+14155550132";
        Throwable[] error = new Throwable[1];
        // The error is kept and null returned, so single() completes and the cause can be checked
        // after.
        new CreateContactUseCase(contact, "u-100").execute().onErrorReturn(e -> {
            error[0] = e;
            return null;
        }).toBlocking().single();
        // The cause itself must be the IO error, not a wrapper; the message shows what arrived
        // instead.
        assertTrue(String.valueOf(error[0]), error[0] instanceof IOException);
    }

    @Test
    public void aContactTheServerDidNotTakeIsPostedByTheSync() throws Exception {
        int port = backend.port();
        // Only the backend stops; the network still reads as connected, so the post is attempted
        // and fails.
        backend.stop();
        CreateContactActivity add = open(CreateContactActivity.class, new Intent(app, CreateContactActivity.class));
        fill(add, "Alex", "Morgan", "(415) 555-0132");
        assertEquals("Contact not added: The contact could not be saved. Please try again.", dialogShown());

        // The failed post still leaves the contact stored as unsynced.
        assertEquals(List.of("Alex Morgan +14155550132"), stored(true));

        goOnline(port);
        runContactSync();
        waitUntil(() -> backend.received("contact").size() == 1);
        assertEquals("Alex Morgan", backend.received("contact").get(0).get("name").getAsString());
    }
}
