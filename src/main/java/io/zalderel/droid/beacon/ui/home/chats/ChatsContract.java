/*
 * Defines both sides of the chats screen: the view shows chat lists and can refresh, and the
 * listener, a Presenter, fetches and deletes a user's chats.
 */
package io.zalderel.droid.beacon.ui.home.chats;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Chat;

import java.util.List;

public class ChatsContract {

    interface View {
        void showChats(List<Chat> chats);

        void setActionsListener(Listener listener);

        void refresh();
    }

    interface Listener extends Presenter {
        void fetchChats(String userId);

        void deleteChats(List<String> chatIds, String userId);
    }
}
