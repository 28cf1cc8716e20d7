/*
 * Robolectric tests of how the app handles push messages. push() builds the intent the messaging
 * host would deliver and hands it to a freshly set up BeaconMessagingService, after checking that
 * the manifest routes MESSAGING_EVENT to that class. process() sets whether the app's process is
 * listed as foreground or background, and the tests check which path each push type takes: into an
 * open screen, a started activity or broadcast, or a posted notification read back by id.
 * Preference flags such as check-in requested and ghost mode are set or reset between pushes, so
 * each assertion sees only the last push's effect.
 */
package io.zalderel.droid.beacon.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.services.BeaconMessagingService;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.pmn.PaceMassNotificationActivity;
import io.zalderel.droid.beacon.ui.settings.SettingsActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppHarness {

    /** What the push host does: the message reaches the app's MESSAGING_EVENT service as a c2dm intent. */
    private void push(String... keysAndValues) {
        // Each push gets a random message id, so no two pushes share one. The from value is fixed.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", UUID.randomUUID().toString()).putExtra("from", "beacon");
        // Arguments are taken as key/value pairs: ("type", "message", "message", json) puts
        // type=message and message=json.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        service().handleIntent(intent);
    }

    private BeaconMessagingService service() {
        ResolveInfo resolved = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(BeaconMessagingService.class.getName(), resolved.serviceInfo.name);
        // Each call builds a new service instance with onCreate already run, so pushes share no
        // service state.
        return Robolectric.setupService(BeaconMessagingService.class);
    }

    /** The app's process as the ActivityManager lists it: in the foreground, or in the background. */
    private void process(boolean foreground) {
        // A single entry with pid 1 replaces the process list, so any importance check sees only
        // this app.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    private Notification notification(int id) {
        // Returns null when nothing was posted under that id, which the tests use to show a push
        // did not notify.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String message(String chat, String id, String text) {
        // Author and timestamp are fixed, so only the chat, message id and text differ between
        // pushes.
        return "{\"id\":\"" + id + "\",\"conversation_id\":\"" + chat + "\",\"author_id\":\"u-101\","
                + "\"author_name\":\"Priya Shah\",\"msg\":\"" + text + "\",\"message_ts\":1700000000}";
    }

    @Test
    public void aMessageJoinsTheOpenConversationElseTheNotification() {
        signIn();
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("CONVERSATION_ID", "chat-1")).setup();
        RecyclerView list = chat.get().findViewById(R.id.conversation_messages);
        // More than two rows means the stored conversation has loaded, so the later count compares
        // against a settled list.
        waitUntil(() -> list.getAdapter().getItemCount() > 2);
        int before = list.getAdapter().getItemCount();

        push("type", "message", "message", message("chat-1", "m-50", "On my way"));
        waitUntil(() -> list.getAdapter().getItemCount() == before + 1);
        // While the conversation is resumed, a message for it is added to the list and posts no
        // notification 1.
        assertNull(notification(1));

        // After pause the same chat no longer takes the message, so it goes to notification 1 and
        // the row count stays at before + 1.
        chat.pause();
        push("type", "message", "message", message("chat-1", "m-51", "Where are you?"));
        waitUntil(() -> notification(1) != null);
        CharSequence[] lines = notification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Each inbox line is the author name, three spaces, then the text.
        assertEquals("Priya Shah   Where are you?", lines[0].toString());
        assertEquals(before + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void aMassNotificationOpensItsDialogElseNotifies() {
        signIn();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        process(true);
        push("type", "mass_notification", "msg", "Shelter in place", "cir", "1", "oid", "r-2");
        // Idling the main looper lets the queued activity start run before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PaceMassNotificationActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Shelter in place", dialog.getStringExtra("MASS_NOTIFICATION_MESSAGE"));
        assertEquals("r-2", dialog.getStringExtra("MASS_NOTIFICATION_OID"));
        assertTrue(dialog.getBooleanExtra("MASS_NOTIFICATION_CIR", false));
        assertEquals(1, SharedPreferenceUtils.getCheckInRequested(app));

        // The flag is cleared so the next assertion shows that a cir of 0 does not set it again.
        SharedPreferenceUtils.saveCheckInRequested(0, app);
        process(false);
        push("type", "mass_notification", "msg", "Roads reopened", "cir", "0");
        // No looper idle is needed: in the background the notification is posted by the time
        // handleIntent returns.
        assertEquals("Roads reopened", notification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification(3).actions);
        assertEquals(0, SharedPreferenceUtils.getCheckInRequested(app));
    }

    @Test
    public void aCheckInRequestNotifiesWithItsActions() {
        signIn();
        push("type", "check_in_request", "content", "Please confirm you are safe");
        Notification n = notification(6);
        assertEquals("Please confirm you are safe", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList(app.getString(R.string.home_check_button_ok), app.getString(R.string.home_alert_button_ok)),
                Arrays.asList(n.actions[0].title.toString(), n.actions[1].title.toString()));
        // Unlike a mass notification with cir 0, a check-in request sets the flag.
        assertEquals(1, SharedPreferenceUtils.getCheckInRequested(app));
        // The request sounds and pops up.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class).getNotificationChannel("check_in_request").getImportance());
    }

    @Test
    public void ghostingDisabledTurnsGhostModeOffAndSaysSo() {
        signIn();
        SharedPreferenceUtils.saveGhostMode(1, app);
        process(true);
        push("type", "ghosting_disabled");
        assertEquals(0, SharedPreferenceUtils.getGhostMode(app));
        // In the foreground the change is announced by broadcast instead of notification 2.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "io.zalderel.droid.beacon.ACTIONS_DISABLE_GHOST".equals(i.getAction())));
        assertNull(notification(2));

        SharedPreferenceUtils.saveGhostMode(1, app);
        process(false);
        push("type", "ghosting_disabled");
        assertEquals(0, SharedPreferenceUtils.getGhostMode(app));
        assertEquals(app.getString(R.string.home_disable_ghost_content),
                notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenIsSentToTheServer() {
        signIn();
        // NEW_TOKEN with a token extra is how the messaging host hands over a fresh token; the
        // upload runs off the test thread, hence the wait.
        service().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));
        waitUntil(() -> !backend.received("push_token").isEmpty());
        assertEquals("fcm-token-2", backend.received("push_token").get(0).get("push_token").getAsString());

        // A later upload, here the one after an app upgrade, sends the same token.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The package-replaced broadcast triggers a second upload, so the wait is for a count of
        // two.
        waitUntil(() -> backend.received("push_token").size() == 2);
        assertEquals("fcm-token-2", backend.received("push_token").get(1).get("push_token").getAsString());
    }

    @Test
    public void aMessagePushedWhileItsChatIsClosedShowsWhenTheChatIsOpened() {
        signIn();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("CONVERSATION_ID", "chat-1");
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        // An array holds the list so the lambda can read it after it is replaced by the reopened
        // screen's list.
        RecyclerView[] list = {chat.get().findViewById(R.id.conversation_messages)};
        waitUntil(() -> list[0].getAdapter().getItemCount() > 2);
        int before = list[0].getAdapter().getItemCount();
        // The screen is fully destroyed, so the push can only reach the notification and whatever
        // the reopened screen loads.
        chat.pause().stop().destroy();

        push("type", "message", "message", message("chat-1", "m-52", "Meet at the gate"));
        waitUntil(() -> notification(1) != null);
        list[0] = Robolectric.buildActivity(ConversationActivity.class, open).setup().get().findViewById(R.id.conversation_messages);
        waitUntil(() -> list[0].getAdapter().getItemCount() == before + 1);
    }
}
