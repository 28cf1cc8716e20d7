/*
 * Pairs the conversation screen with its presenter. The presenter resolves chats and answers
 * through setChat and refresh, while the view can swap or clear its presenter through
 * setActionsListener.
 */
package io.zalderel.droid.beacon.ui.conversation;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.ui.home.status.ProgressListener;

public interface ConversationContract {
    interface View extends ProgressListener {
        void setActionsListener(ConversationContract.Listener contract);

        void setChat(Chat chat);

        void refresh();

        void updateNotifications();
    }

    interface Listener extends Presenter {
        void fetchName(String chatId);

        /**
         * Takes the other participant's id, not a chat id.
         */
        void fetchChat(String participantId);

        void updateUnread(String chatId);

        void removeNotifications(String chatId);
    }
}
