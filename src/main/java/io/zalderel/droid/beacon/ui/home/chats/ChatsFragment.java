/*
 * Hosts the chats screen, a swipe-to-refresh list backed by ChatsAdapter and driven by
 * ChatsPresenter. Each resume or swipe reads the stored user credentials and, if a presenter and
 * user exist, asks the presenter to fetch chats, which come back through showChats. Tapping a row
 * opens its conversation, or a notification view for notification rows. A long press starts a
 * multi-select action mode whose hide action asks the presenter, after a confirmation dialog, to
 * delete the selected chats. The create button ends any selection and opens the new-conversation
 * screen.
 */
package io.zalderel.droid.beacon.ui.home.chats;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.conversation.create.CreateConversationActivity;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ChatsFragment extends Fragment implements ChatsContract.View, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = ChatsFragment.class.getSimpleName();
    /**
     * One listener lives as long as the fragment, so clearModeChoices can reach the action mode it
     * last saw.
     */
    private SelectionListener selectionListener = new SelectionListener();
    private ChatsAdapter adapter;
    /**
     * Set in onCreate and set back to null when onDestroy calls finish, which hands null back
     * through setActionsListener; refresh checks for that null.
     */
    private ChatsContract.Listener presenter;
    // XML views
    private ListView chatList;
    private SwipeRefreshLayout swipeRefreshChats;

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        chatList = view.findViewById(R.id.chats);
        adapter = new ChatsAdapter();
        chatList.setAdapter(adapter);
        // Modal multiple choice makes a long press start an action mode, and checked-state changes
        // go to selectionListener.
        chatList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        chatList.setMultiChoiceModeListener(selectionListener);
        setListViewListeners();
        this.swipeRefreshChats = view.findViewById(R.id.chats_swipe_refresh);
        swipeRefreshChats.setOnRefreshListener(this);
        swipeRefreshChats.setColorSchemeColors(Utils.getAttrColor(getContext(), R.attr.colorPrimary));
        FloatingActionButton createChat = view.findViewById(R.id.create_chat);
        createChat.setOnClickListener((view1) -> gotoCreateChat());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter's constructor also calls setActionsListener with itself, so the field is
        // set twice to the same object; onCreate runs before onViewCreated, so the presenter
        // exists before the first refresh in onResume.
        presenter = new ChatsPresenter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        presenter.finish();
        super.onDestroy();
    }

    @Override
    public void showChats(List<Chat> chatsList) {
        // A null result (a failed read) keeps the rows already shown; an empty one clears them.
        // The refresh spinner is still stopped below.
        if (chatsList != null) {
            // Copies the rows into a new list and hands it to the adapter on the main thread.
            Observable
                    .from(chatsList)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(chats -> {
                adapter.setData(chats);
                chatList.invalidateViews();
            });
        }
        if (swipeRefreshChats != null) {
            swipeRefreshChats.setRefreshing(false);
        }
    }

    @Override
    public void setActionsListener(ChatsContract.Listener listener) {
        this.presenter = listener;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    public void refresh() {
        // Without stored credentials, or once the presenter has been released, this does nothing.
        final UserCredentials user = SharedPreferenceUtils.getUserCredentials(BeaconApp.get());
        if (presenter != null && user != null) {
            presenter.fetchChats(user.ID);
        }
    }

    private void setListViewListeners() {
        // Notification rows open the conversation screen in its notification form; all other rows
        // open the chat itself.
        chatList.setOnItemClickListener((parent, view, position, id) -> {
            Chat chat = (Chat) adapter.getItem(position);
            if (chat != null) {
                if (!chat.isNotification()) {
                    gotoChat(chat);
                } else {
                    gotoNotification(chat);
                }
            }
        });
    }

    /**
     * Ends the action mode if one has been seen; ending it clears the adapter's selection through
     * onDestroyActionMode.
     */
    public void clearModeChoices() {
        selectionListener.finishMode();
    }

    private void gotoCreateChat() {
        clearModeChoices();
        startActivity(new Intent(getActivity(), CreateConversationActivity.class));
    }

    private void gotoChat(Chat chat) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra("CONVERSATION_ID", chat.chatId);
        intent.putExtra("CONVERSATION_NAME", chat.getConversationName());
        startActivity(intent);
    }

    private void gotoNotification(Chat chat) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        // CONVERSATION_TAG marks this as a notification, and the intent carries its content,
        // author and date instead of a conversation name.
        intent.putExtra("CONVERSATION_TAG", true);
        intent.putExtra("CONVERSATION_ID", chat.chatId);
        intent.putExtra("CONVERSATION_CONTENT", chat.content);
        intent.putExtra("CONVERSATION_AUTHOR", chat.author);
        intent.putExtra("CONVERSATION_AUTHOR_NAME", chat.authorName);
        intent.putExtra("CONVERSATION_DATE", chat.creationDate);
        startActivity(intent);
    }

    /**
     * Links the list's modal selection to the adapter: checked rows toggle ids in the adapter's
     * set, and ending the mode clears that set.
     */
    private class SelectionListener implements AbsListView.MultiChoiceModeListener {
        private ActionMode mode;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (adapter == null)
                return;
            Chat chat = (Chat) adapter.getItem(position);
            // Notifications can't be selected
            if (!chat.isNotification()) {
                adapter.toggleSelection(position);
            }
            // With nothing selected the mode closes, for instance when the first row long-pressed
            // is a notification.
            if (adapter.getSelectedChats().isEmpty()) {
                finishMode();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() != R.id.hide) {
                return false;
            }
            // Deletion waits for confirmation. The selected ids are read before mode.finish,
            // because finishing the mode runs onDestroyActionMode, which clears the selection.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.hide_conversation_dialog_title)
                    .setMessage(R.string.hide_conversation_dialog_message)
                    .setNeutralButton(R.string.cancel, null)
                    .setPositiveButton(R.string.action_hide, (dialog, which) -> {
                        presenter.deleteChats(
                                adapter.getSelectedChats(),
                                SharedPreferenceUtils.getUserCredentials(getContext()).ID);
                        mode.finish();
                    })
                    .show();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.removeSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_chat_choice_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The mode is saved here because finishMode needs it; returning false tells the
            // framework the menu did not change.
            this.mode = mode;
            return false;
        }

        public void finishMode() {
            if (mode != null) {
                mode.finish();
            }
        }
    }

}
