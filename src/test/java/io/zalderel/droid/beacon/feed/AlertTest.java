/*
 * Robolectric tests for the alert screen, reached from the home panic button or opened directly. A
 * ten-second countdown, or a tap, sends a panic request, texts each stored contact and reports a
 * location tagged as an alert. The screen then shows a result dialog whose message depends on how
 * the contacts and the server responded. The tests advance the main looper to step through the
 * countdown, and use FeedHarness helpers to grant location, supply a location when one is
 * requested and read dialogs. Backend records under "panic", "emergency" and "location" show what
 * was sent.
 */
package io.zalderel.droid.beacon.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.data.db.ContactDBManager;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.Contact;
import io.zalderel.droid.beacon.ui.alert.AlertActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class AlertTest extends FeedHarness {

    private AlertActivity openAlertFromHome() {
        grantLocation();
        HomeActivity home = openHome(1);
        waitForContacts(2);
        home.findViewById(R.id.home_panic_button).performClick();
        // Home starts the alert for a result, so the test takes that intent and builds the screen
        // from it itself.
        Intent alert = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        // The screen has counted the contacts, as it has long before a user's ten seconds run out.
        waitUntil(() -> ReflectionHelpers.<Long>getField(screen, "count") >= 0);
        return screen;
    }

    private List<String> phonesTexted() {
        // Phones are sorted, so the comparison does not depend on the order in which texts are
        // sent.
        return backend.received("emergency").stream().map(e -> e.get("phone").getAsString()).sorted().collect(Collectors.toList());
    }

    private JsonObject alertFix() {
        // This returns the first location report whose trigger is "alert", or null if none has
        // arrived yet.
        return backend.received("location").stream().filter(trigger("alert")).findFirst().orElse(null);
    }

    @Test
    public void theCountdownRaisesTheAlertAndTellsMyContacts() {
        AlertActivity alert = openAlertFromHome();
        assertEquals("10", ((TextView) alert.findViewById(R.id.alert_progress_txt)).getText().toString());
        fixWhenListening(51.5101, -0.1340);

        // Five seconds into the ten-second countdown nothing has been sent. The next six seconds,
        // eleven in total, pass the end of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(backend.received("panic").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(string(R.string.alerts_dialog_title) + ": " + string(R.string.alerts_dialog_message),
                dialogShown(R.string.alerts_dialog_title));
        assertEquals("1", backend.received("panic").get(0).get("panicked").getAsString());
        waitUntil(() -> phonesTexted().size() == 2 && alertFix() != null);
        assertEquals(List.of("+442079460000", "+447700900999"), phonesTexted());
        JsonObject fix = alertFix();
        // The location sent with the alert carries emergency = 1.
        assertEquals(1, fix.get("emergency").getAsInt());

        ShadowDialog.getLatestDialog().dismiss();
        // Idling the looper lets the dismissal run, and that finishes the screen with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
    }

    @Test
    public void tappingSendsAtOnceAndCancelSendsNothing() {
        AlertActivity cancelled = openAlertFromHome();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        // Idling past the full ten seconds after cancelling shows that the countdown stopped and
        // nothing was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(backend.received("panic").isEmpty());

        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, AlertActivity.getIntent(app)).setup().get();
        fixWhenListening(51.5101, -0.1340);
        alert.findViewById(R.id.progress_container).performClick();
        dialogShown(R.string.alerts_dialog_title);
        // After a tap, the countdown text is replaced by "!".
        assertEquals("!", ((TextView) alert.findViewById(R.id.alert_progress_txt)).getText().toString());
        assertEquals(1, backend.received("panic").size());
    }

    @Test
    public void inImmediateModeATapSendsOnceAndStoppingEndsTheUpdates() {
        signIn();
        grantLocation();
        Configuration immediate = new Configuration();
        immediate.panicImmediately = true;
        SharedPreferenceUtils.saveConfiguration(immediate, app);
        ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class, AlertActivity.getIntent(app)).setup();
        LocationManager gps = app.getSystemService(LocationManager.class);
        // The screen registers a location listener. After a pause and resume, the second wait
        // shows it is registered again.
        waitUntil(() -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        screen.pause().resume();
        waitUntil(() -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());

        screen.get().findViewById(R.id.progress_container).performClick();
        waitUntil(() -> backend.received("panic").size() == 1);
        fixWhenListening(51.5101, -0.1340);
        // One real second passes after the location arrives, so a second panic request would
        // already be recorded.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(1, backend.received("panic").size());
        screen.pause().stop();
        // Stopping the screen removes every location listener.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aContactWhoCannotBeTextedIsNotToldAsNotified() {
        signIn();
        Contact desk = new Contact();
        desk.name = "Front desk";
        desk.phone = "+999 12";
        // The only stored contact has a number the alert cannot text. Once count reaches 1, the
        // screen has loaded it.
        new ContactDBManager().save(desk).toBlocking().first();
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, AlertActivity.getIntent(app)).setup().get();
        waitUntil(() -> ReflectionHelpers.<Long>getField(alert, "count") == 1);
        alert.findViewById(R.id.progress_container).performClick();
        assertEquals(string(R.string.alerts_dialog_title) + ": " + string(R.string.alerts_dialog_message_contacts_failed),
                dialogShown(R.string.alerts_dialog_title));
        assertEquals(1, backend.received("panic").size());
    }

    @Test
    public void withoutContactsOrServerTheDialogSaysSo() {
        signIn();
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, AlertActivity.getIntent(app)).setup().get();
        alert.findViewById(R.id.progress_container).performClick();
        // No location permission: the alert goes out without a location.
        assertEquals(string(R.string.alerts_dialog_title) + ": " + string(R.string.alerts_dialog_message_no_contacts),
                dialogShown(R.string.alerts_dialog_title));
        assertEquals(1, backend.received("panic").size());
        assertTrue(backend.received("emergency").isEmpty() && alertFix() == null);

        // With the backend stopped, the next alert fails, and the screen shows the error dialog
        // title instead.
        backend.stop();
        AlertActivity failed = Robolectric.buildActivity(AlertActivity.class, AlertActivity.getIntent(app)).setup().get();
        failed.findViewById(R.id.progress_container).performClick();
        dialogShown(R.string.error_alerts_dialog_title);
    }
}
