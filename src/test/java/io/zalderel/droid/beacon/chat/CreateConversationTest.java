/*
 * Robolectric tests for the screen that picks chat participants. The list shows teams first, then
 * people, without the signed-in user. A single tap opens a chat keyed by the pick and the user,
 * and several checked rows plus the create button build a combined key and name. The list still
 * loads from storage when the server is unreachable. The picker helper waits until the rows equal
 * CHOICES. The send and shown helpers come from ConversationTest.
 */
package io.zalderel.droid.beacon.chat;

import static io.zalderel.droid.beacon.chat.ConversationTest.send;
import static io.zalderel.droid.beacon.chat.ConversationTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.conversation.create.CreateConversationActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CreateConversationTest extends ChatHarness {

    /** Teams by name, then people by name, without the user. */
    private static final List<String> CHOICES = Arrays.asList(
            "London Field Team", "Operations", "Dana Wells", "Lena Ortiz", "Priya Shah", "Tom Becker");

    private static List<String> choices(ListView list) {
        List<String> out = new ArrayList<>();
        // getView is called with no view to reuse, so each call builds and binds a fresh row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.participant_name)));
        }
        return out;
    }

    private ListView picker(CreateConversationActivity picker) {
        ListView list = picker.findViewById(R.id.selection_options);
        // Polling for equality with CHOICES checks the order as well as the contents.
        waitUntil(() -> choices(list).equals(CHOICES));
        return list;
    }

    @Test
    public void pickingAPersonOpensTheirChatAndTheFirstMessageCreatesIt() throws Exception {
        signIn();
        HomeActivity home = open(HomeActivity.class, HomeActivity.getIntent(app, 2));
        home.findViewById(R.id.create_chat).performClick();
        CreateConversationActivity create = next(home, CreateConversationActivity.class);
        ListView list = picker(create);
        // Position 3 is the fourth entry in CHOICES, a person rather than a team.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent toChat = startedNext(create, ConversationActivity.class);
        // The key lists the picked person first and the signed-in user last.
        assertEquals("user:u-103|user:u-100", toChat.getStringExtra("CONVERSATION_HASH"));
        // The picker finishes itself once it has started the chat.
        assertTrue(create.isFinishing());

        ConversationActivity chat = open(ConversationActivity.class, toChat);
        assertEquals("Lena Ortiz", chat.getTitle());
        waitUntil(ChatHarness::settles);
        send(chat, "Are you safe?");
        waitUntil(() -> shown(chat).size() == 1);
        JsonObject sent = backend.received("message").get(0);
        assertEquals("[\"user:u-100\",\"user:u-103\"]", sent.get("participants").toString());
        // Sending the first message creates a new conversation, so its id differs from the
        // existing chat-1.
        assertNotEquals("chat-1", sent.get("conversation_id").getAsString());
    }

    @Test
    public void aLongPressPicksSeveralAndTheKeyNamesThemAll() {
        signIn();
        CreateConversationActivity create = open(CreateConversationActivity.class, new Intent(app, CreateConversationActivity.class));
        ListView list = picker(create);
        // Positions 1 and 4 are the second team and a person. The key lists them in position
        // order, then the user, and the name joins their labels with ", ".
        list.setItemChecked(1, true);
        list.setItemChecked(4, true);
        create.findViewById(R.id.create).performClick();
        Intent toChat = startedNext(create, ConversationActivity.class);
        assertEquals("team:t-2|user:u-101|user:u-100", toChat.getStringExtra("CONVERSATION_HASH"));
        assertEquals("Operations, Priya Shah", toChat.getStringExtra("CONVERSATION_NAME"));
    }

    @Test
    public void withoutTheServerTheStoredTeamsAndPeopleAreOffered() {
        signIn();
        // The first open, made while online, lets the app store teams and people before the
        // backend becomes unreachable.
        picker(open(CreateConversationActivity.class, new Intent(app, CreateConversationActivity.class)));
        goOffline();
        ListView list = picker(open(CreateConversationActivity.class, new Intent(app, CreateConversationActivity.class)));
        answered();
        assertEquals(CHOICES, choices(list));
    }
}
