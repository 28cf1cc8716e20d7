/*
 * Runs the conversation screen's database work on the IO scheduler and delivers the results on the
 * main thread. Both chat lookups, by id and by participant, end with setChat and then refresh, so
 * the activity switches to the found chat and loads its messages. Deleting a chat's stored
 * notifications makes the view rebuild the system notifications. Unread counts are reset without
 * any answer to the view.
 */
package io.zalderel.droid.beacon.ui.conversation;

import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.domain.messaging.FetchDBChatUseCase;
import io.zalderel.droid.beacon.domain.messaging.FetchDBChatWithIdUseCase;
import io.zalderel.droid.beacon.domain.messaging.UpdateDBChatUnreadUseCase;
import io.zalderel.droid.beacon.domain.notifications.DeleteDBNotificationsUseCase;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConversationPresenter implements ConversationContract.Listener {
    private static final String TAG = ConversationPresenter.class.getSimpleName();

    private ConversationContract.View view;

    public ConversationPresenter(ConversationContract.View contract) {
        view = contract;
        // The presenter registers itself on the view. finish() unregisters it, which leaves the
        // activity's presenter null so its guarded calls stop, and lets go of the view.
        view.setActionsListener(this);
    }

    @Override
    public void init() {}

    @Override
    public void removeNotifications(String chatId) {
        // Empty ids are skipped; a failed delete counts as not done and leaves the notifications
        // as shown.
        if (!Utils.isEmpty(chatId)) {
            new DeleteDBNotificationsUseCase(chatId)
                    .execute()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> false)
                    .subscribe(done -> {
                        if (done && view != null) {
                            view.updateNotifications();
                        }
                    });
        }
    }

    @Override
    public void fetchName(String cid) {
        new FetchDBChatWithIdUseCase(cid)
                .execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(error -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chat -> {
                    // Nothing happens when no chat is stored or the view is detached. refresh then
                    // finds chatId set, and it fetches the name again only if the chat's name is
                    // empty.
                    if (chat != null && view != null) {
                        view.setChat(chat);
                        view.refresh();
                    }
                });
    }

    @Override
    public void fetchChat(String participantId) {
        new FetchDBChatUseCase(participantId)
                .execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(error -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chat -> {
                    // Same outcome as fetchName; here the lookup is by the one other participant
                    // parsed from the hash.
                    if (chat != null && view != null) {
                        view.setChat(chat);
                        view.refresh();
                    }
                });
    }

    @Override
    public void updateUnread(String cid) {
        // Sets the chat's unread count to 0.
        new UpdateDBChatUnreadUseCase(cid, 0)
                .execute()
                .doOnError( error -> {})
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void finish() {
        // Clears the view's reference to this presenter and drops the view, so answers still on
        // their way no longer reach the finished screen.
        view.setActionsListener(null);
        view = null;
    }
}
