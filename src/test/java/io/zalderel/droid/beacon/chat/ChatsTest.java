/*
 * Robolectric tests of the chats tab and conversation naming. The tab tests open HomeActivity on
 * tab 2 and read its ListView through rows(), which turns each adapter row into text. Then they
 * hide a conversation or refresh while offline and compare the rows with what the backend
 * recorded. A further test parses a Chat from JSON on its own to check which participant names it.
 */
package io.zalderel.droid.beacon.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.chats.ChatsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatsTest extends ChatHarness {

    /** Each row as "name | last message | icon". */
    static List<String> rows(ListView list) {
        // Each row is built with a null convert view, so every call inflates a fresh row from the
        // adapter.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The icon is told apart by the resource its drawable was made from; anything other
            // than ic_chat_single is reported as group.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.icon_type)).getDrawable()).getCreatedFromResId();
            out.add(text(row.findViewById(R.id.chat_name)) + " | " + text(row.findViewById(R.id.chat_last_message))
                    + " | " + (icon == R.drawable.ic_chat_single ? "single" : "group"));
        }
        return out;
    }

    private HomeActivity home;

    private ListView chatsTab() {
        signIn();
        // The activity is kept so later steps can reach its fragments.
        home = open(HomeActivity.class, HomeActivity.getIntent(app, 2));
        return home.findViewById(R.id.chats);
    }

    @Test
    public void theChatsTabShowsTheConversationsAndHidingTheLastOneEmptiesIt() {
        ListView list = chatsTab();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Priya Shah | Ten minutes away. | single"), rows(list));

        // The row must be checked before the hide action, and the confirm dialog's positive button
        // sends the request.
        list.setItemChecked(0, true);
        list.getRootView().findViewById(R.id.hide).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("chat-1", backend.received("chat_hide").get(0).get("conversation_id").getAsString());
    }

    @Test
    public void aParticipantWhoseIdHoldsMineIsNamed() {
        signIn();
        // user:u-1000 begins with user:u-100, yet Noah Park is the name given, so only Sam
        // Carter's entry is left out.
        Chat chat = Utils.gson().fromJson("{\"participants\": {\"user:u-100\": \"Sam Carter\", \"user:u-1000\": \"Noah Park\"}}", Chat.class);
        assertEquals("Noah Park", chat.getConversationName());
    }

    @Test
    public void storedConversationsStayWhenTheServerCannotBeReached() throws Exception {
        ListView list = chatsTab();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        goOffline();

        ((ChatsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatsFragment).findFirst().get()).onRefresh();
        answered();
        // The row stored before going offline is still shown unchanged.
        assertEquals(Collections.singletonList("Priya Shah | Ten minutes away. | single"), rows(list));
    }
}
