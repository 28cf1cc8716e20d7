/*
 * Robolectric tests that drive the conversation screen against the fake backend from ChatHarness.
 * They open a chat from the home list, from a participant key, from a message notification and
 * from the feed, and they send messages while offline. Each test signs in, opens or launches an
 * activity, and polls with waitUntil until the message list reaches the expected size. It then
 * checks the title, the rows on screen and the request bodies the backend recorded under
 * "message". The static helpers shown and send are also used by CreateConversationTest. The
 * offline tests pass the port returned by goOffline back to goOnline, and release queued sends
 * through WorkManager's test driver.
 */
package io.zalderel.droid.beacon.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.domain.messaging.FetchAPIChatsUseCase;
import io.zalderel.droid.beacon.domain.messaging.PostMessageUseCase;
import io.zalderel.droid.beacon.entities.Message;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.notifications.CIRNotificationHelper;
import io.zalderel.droid.beacon.ui.notifications.MessageNotificationHelper;
import io.zalderel.droid.beacon.workers.SyncUnsentMessagesWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ConversationTest extends ChatHarness {

    /** The messages on screen, newest (bottom) first. */
    static List<String> shown(ConversationActivity chat) {
        // Each position is bound by hand through the adapter instead of reading laid-out children,
        // so the list never needs to be measured or laid out.
        RecyclerView list = chat.findViewById(R.id.conversation_messages);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        // The loop stops one short of getItemCount, so the last adapter position is never read.
        // With the two stored messages the adapter reports 3 items and two strings come back. An
        // empty adapter yields an empty list.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            // A fresh holder is created for each position's view type, so no row is recycled or
            // carries another row's text.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(text(holder.itemView.findViewById(R.id.message_text)));
        }
        return out;
    }

    /**
     * The text is put in the input before the click that submits it.
     */
    static void send(ConversationActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.conversation_message_txt)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    /** The intent the map's teammate popup starts (MapTest checks the key it builds). */
    private Intent byKey(String key, String name) {
        // The chat is addressed by a participant key under CONVERSATION_HASH rather than by
        // CONVERSATION_ID, so the screen must look up the stored chat itself.
        return new Intent(app, ConversationActivity.class).putExtra("CONVERSATION_HASH", key).putExtra("CONVERSATION_NAME", name);
    }

    /**
     * Ordered the way shown returns rows, newest first.
     */
    private static final List<String> HISTORY = Arrays.asList("Ten minutes away.", "Are you near the office?");

    /** The tray entry MessageNotificationHelper posts for a message that came in. */
    private Intent notificationTap(String chatId, String text) {
        Message m = new Message();
        // The id is derived from the text's hash, so the same text always gives the same message
        // id.
        m.messageId = "m-" + text.hashCode();
        m.chatId = chatId;
        m.authorName = "Priya Shah";
        m.message = text;
        // The timestamp is in seconds: milliseconds divided by 1000.
        m.timestamp = System.currentTimeMillis() / 1000;
        new MessageNotificationHelper(app).addNotification(m);
        // This reads the tray entry with id 1 and unwraps its PendingIntent into the saved Intent.
        // A test can then hand that intent to the screen exactly as a tap would.
        return shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentIntent).getSavedIntent();
    }

    @Test
    public void aChatRowOpensTheConversationAndASentMessageShows() {
        signIn();
        HomeActivity home = open(HomeActivity.class, HomeActivity.getIntent(app, 2));
        ListView list = home.findViewById(R.id.chats);
        // The chat list loads asynchronously, so the click waits until the single chat row exists.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ConversationActivity chat = next(home, ConversationActivity.class);
        waitUntil(() -> shown(chat).size() == 2);
        assertEquals("Priya Shah", chat.getTitle());
        assertEquals(HISTORY, shown(chat));

        send(chat, "On my way");
        waitUntil(() -> shown(chat).size() == 3);
        assertEquals("On my way", shown(chat).get(0));
        // The first recorded message body is this send, because nothing else posted a message in
        // this test.
        JsonObject sent = backend.received("message").get(0);
        assertEquals("chat-1", sent.get("conversation_id").getAsString());
        assertEquals("On my way", sent.get("msg").getAsString());
    }

    @Test
    public void theMapsTeammateKeyFindsTheStoredChat() throws Exception {
        signIn();
        // A stored chat with someone whose id holds Priya's is not hers.
        new PostMessageUseCase("u-100", null, Arrays.asList("user:u-1010", "user:u-100"), "Hi Noah").execute().toBlocking().single();
        // The fetch blocks until the backend's chats are stored locally, before the screen looks
        // the key up.
        new FetchAPIChatsUseCase("u-100").execute().toList().toBlocking().single();
        ConversationActivity priya = open(ConversationActivity.class, byKey("user:u-100|user:u-101", "Priya Shah"));
        waitUntil(() -> shown(priya).size() == 2);
        assertEquals(HISTORY, shown(priya));
        assertEquals("Priya Shah", priya.getTitle());
        waitUntil(ChatHarness::settles);
    }

    @Test
    public void aMessageNotificationOpensItsChatAndClearsOnlyItsOwnEntry() throws Exception {
        signIn();
        // A second tray entry is posted first, so the check below can prove that only the chat's
        // own entry is removed.
        new CIRNotificationHelper(app).showNotification("Please check in");
        ConversationActivity chat = open(ConversationActivity.class, notificationTap("chat-1", "Where are you?"));
        waitUntil(() -> shown(chat).size() == 2);
        waitUntil(ChatHarness::settles);
        // Only the check-in request (6) is left; the chat's entry (1) is gone.
        StatusBarNotification[] shown = app.getSystemService(NotificationManager.class).getActiveNotifications();
        // If the count is wrong, the failure message lists the ids that remain.
        assertEquals(Arrays.toString(Arrays.stream(shown).mapToInt(StatusBarNotification::getId).toArray()), 1, shown.length);
        assertEquals(6, shown[0].getId());
    }

    @Test
    public void aNotificationForAnotherChatReplacesTheOpenOne() throws Exception {
        signIn();
        // The chat id of the newly created conversation is kept, so the test can check where the
        // later reply goes.
        String other = new PostMessageUseCase("u-100", null, Arrays.asList("user:u-103", "user:u-100"), "Hi Lena")
                .execute().toBlocking().single().chatId;
        new FetchAPIChatsUseCase("u-100").execute().toList().toBlocking().single();
        // launch returns the controller, which is needed to deliver a new intent to this same
        // running activity.
        ActivityController<ConversationActivity> controller = launch(ConversationActivity.class, byKey("user:u-100|user:u-101", "Priya Shah"));
        ConversationActivity chat = controller.get();
        waitUntil(() -> shown(chat).size() == 2 && settles());

        // newIntent reaches the open screen instead of starting another one, so the screen must
        // switch chats in place.
        controller.newIntent(notificationTap(other, "Hi Lena"));
        waitUntil(() -> shown(chat).contains("Hi Lena"));
        answered();
        assertEquals("Lena Ortiz", chat.getTitle());
        // Only the other chat's message remains, so the first chat's history was dropped rather
        // than merged.
        assertEquals(Arrays.asList("Hi Lena"), shown(chat));
        send(chat, "All fine here");
        waitUntil(() -> backend.received("message").size() == 2);
        // Index 1 is used because the PostMessageUseCase call above recorded the first message.
        assertEquals(other, backend.received("message").get(1).get("conversation_id").getAsString());
    }

    @Test
    public void offlineTheStoredMessagesShowAndNewOnesAreQueuedUntilTheWorkerSendsThem() throws Exception {
        signIn();
        Intent chatOne = new Intent(app, ConversationActivity.class).putExtra("CONVERSATION_ID", "chat-1").putExtra("CONVERSATION_NAME", "Priya Shah");
        // Opening once while online stores the history locally, so the offline screen below has
        // something to show.
        ConversationActivity online = open(ConversationActivity.class, chatOne);
        waitUntil(() -> shown(online).size() == 2);
        int port = goOffline();
        ConversationActivity chat = open(ConversationActivity.class, chatOne);
        waitUntil(() -> shown(chat).size() == 2);
        assertEquals(HISTORY, shown(chat));

        send(chat, "First offline");
        assertEquals("Message not sent: It will be sent when you are back online.", dialogShown());
        waitUntil(() -> shown(chat).size() == 3);
        send(chat, "Second offline");
        waitUntil(() -> shown(chat).size() == 4);
        // Newest first: the second offline message sits above the first.
        assertEquals(Arrays.asList("Second offline", "First offline"), shown(chat).subList(0, 2));

        goOnline(port);
        // Marking the pending SyncUnsentMessagesWorker's constraints as met lets the test driver
        // run it now that the backend is reachable.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(pendingWork(SyncUnsentMessagesWorker.class));
        waitUntil(() -> backend.received("message").size() == 2);
        List<String> sent = new ArrayList<>();
        for (JsonObject m : backend.received("message")) sent.add(m.get("conversation_id").getAsString() + ": " + m.get("msg").getAsString());
        // The two sends are sorted, so the check does not depend on the order in which the worker
        // sends them.
        sent.sort(null);
        assertEquals(Arrays.asList("chat-1: First offline", "chat-1: Second offline"), sent);
    }

    @Test
    public void backInTheChatAMessageSentWhileAwayShowsOnce() throws Exception {
        signIn();
        ActivityController<ConversationActivity> controller = launch(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("CONVERSATION_ID", "chat-1").putExtra("CONVERSATION_NAME", "Priya Shah"));
        ConversationActivity chat = controller.get();
        waitUntil(() -> shown(chat).size() == 2 && settles());
        int port = goOffline();
        send(chat, "First offline");
        dialogShown();
        waitUntil(() -> shown(chat).size() == 3);

        // The screen is paused before going online, so the worker delivers the queued message
        // while the screen is away. The resume then has to reconcile the stored copy with the sent
        // one.
        controller.pause();
        goOnline(port);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(pendingWork(SyncUnsentMessagesWorker.class));
        waitUntil(() -> backend.received("message").size() == 1 && settles());
        controller.resume();
        waitUntil(ChatHarness::settles);
        // The message sent while away appears exactly once, above the two history entries.
        assertEquals(Arrays.asList("First offline", "Ten minutes away.", "Are you near the office?"), shown(chat));
    }

    @Test
    public void theFeedsChatButtonWritesToTheAuthor() throws Exception {
        signIn();
        HomeActivity home = open(HomeActivity.class, HomeActivity.getIntent(app, 1));
        RecyclerView feed = home.findViewById(R.id.notifications_list);
        waitUntil(() -> {
            // The feed is measured and laid out at 1000 by 4000 pixels on each poll, because
            // getChildCount only counts children that have been laid out.
            feed.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            feed.layout(0, 0, 1000, 4000);
            return feed.getChildCount() == 4;
        });
        // The first feed row is selected before the chat button, which then writes to that row's
        // author.
        feed.getChildAt(0).performClick();
        home.findViewById(R.id.feed_mn_chat_button).performClick();
        ConversationActivity chat = next(home, ConversationActivity.class);
        assertEquals("Dana Wells", chat.getTitle());
        waitUntil(ChatHarness::settles);
        send(chat, "Checked in");
        // A new chat is created, so the only row is the message just sent.
        waitUntil(() -> shown(chat).size() == 1);
        assertEquals("[\"user:u-100\",\"user:u-104\"]", backend.received("message").get(0).get("participants").toString());
    }
}
