/*
 * Loads chats for the view in three steps: the local database is read and shown at once, the chats
 * are then fetched from the API, and when that fetch ends the database is read and shown again.
 * Each non-null list is sorted newest first before it is shown. Deletes run one use case per chat
 * id on an io thread and then ask the view to refresh.
 */
package io.zalderel.droid.beacon.ui.home.chats;

import io.zalderel.droid.beacon.domain.messaging.DeleteChatUseCase;
import io.zalderel.droid.beacon.domain.messaging.FetchAPIChatsUseCase;
import io.zalderel.droid.beacon.domain.messaging.FetchDBChatsUseCase;
import io.zalderel.droid.beacon.entities.Chat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatsPresenter implements ChatsContract.Listener {

    private final static String TAG = ChatsPresenter.class.getSimpleName();

    private ChatsContract.View view;

    public ChatsPresenter(ChatsContract.View view) {
        this.view = view;
        this.view.setActionsListener(this);
    }

    @Override
    public void finish() {
        // The view then drops its reference to this presenter, so its later refreshes do nothing.
        view.setActionsListener(null);
    }

    @Override
    public void fetchChats(String userId) {
        FetchDBChatsUseCase fetchDBChatsUseCase = new FetchDBChatsUseCase();
        ChatComparator comparator = new ChatComparator();

        // A failed read becomes null, which the view treats as keeping its current rows; finallyDo
        // starts the API fetch whether the read succeeded or failed.
        fetchDBChatsUseCase.execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(error -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> {
                    fetchAPIChats(userId);
                })
                .subscribe(chats -> showChats(chats, comparator));
    }

    private void fetchAPIChats(String userId) {
        FetchAPIChatsUseCase fetchAPIChatsUseCase = new FetchAPIChatsUseCase(userId);

        // The API result itself is not used here; when the fetch ends, the database is read again
        // and shown.
        fetchAPIChatsUseCase.execute()
                .subscribeOn(Schedulers.io())
                .finallyDo(() -> {
                    fetchLocalChats();
                })
                .subscribe();
    }

    private void fetchLocalChats() {
        FetchDBChatsUseCase fetchDBChatsUseCase = new FetchDBChatsUseCase();
        ChatComparator comparator = new ChatComparator();

        fetchDBChatsUseCase.execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(error -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chats -> showChats(chats, comparator));
    }

    /**
     * Sorts in place before handing the list over; a null list is passed on unsorted.
     */
    private void showChats(List<Chat> chats, ChatComparator comparator) {
        if (chats != null && comparator != null) {
            Collections.sort(chats, comparator);
        }
        if (view != null) {
            view.showChats(chats);
        }
    }

    @Override
    public void deleteChats(List<String> chatIds, String userId) {

        // Each id becomes one DeleteChatUseCase; an error in any of them ends the stream with
        // false, so doOnCompleted still runs and the view refreshes.
        Observable
                .from(chatIds)
                .subscribeOn(Schedulers.io())
                .flatMap((id) -> new DeleteChatUseCase(userId, id).execute())
                .onErrorReturn(error -> {
                    return false;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> {
                    view.refresh();
                })
                .subscribe();
    }

    @Override
    public void init() {

    }

    /**
     * Orders by dateToCompare descending, so with values 200 and 100 the 200 chat comes first;
     * equal values compare as 0.
     */
    private class ChatComparator implements Comparator<Chat> {
        @Override
        public int compare(Chat o1, Chat o2) {
            if (o1.dateToCompare() < o2.dateToCompare()) {
                return 1;
            } else if (o1.dateToCompare() > o2.dateToCompare()) {
                return -1;
            }
            return 0;
        }
    }
}
