/*
 * Shows one chat and lets the user send messages in it. The launching intent opens the chat in one
 * of three ways: as a notification carrying one message, by chat id, or by a participant hash. For
 * a hash, the presenter resolves a stored chat and pushes it back through setChat and refresh.
 * Messages load in pages of LIMIT through the view model, and an app-local broadcast appends
 * incoming messages while the screen is started. When finished, the presenter clears itself
 * through setActionsListener, so every call to it is guarded by a null check.
 */
package io.zalderel.droid.beacon.ui.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Chat;
import io.zalderel.droid.beacon.entities.Message;
import io.zalderel.droid.beacon.ui.notifications.MessageNotificationHelper;
import io.zalderel.droid.beacon.ui.view.OnEndlessScrollListener;
import io.zalderel.droid.beacon.viewmodel.ConversationViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConversationActivity
        extends BaseActivity
        implements ConversationContract.View, OnEndlessScrollListener.Callback {

    private static final String TAG = ConversationActivity.class.getSimpleName();
    /**
     * Prefix on each participant entry in the hash, e.g. "user:42".
     */
    private static final String USER = "user:";
    /**
     * Page size for message loads; only a full page of this many messages advances page.
     */
    private static final int LIMIT = 20;

    private ConversationViewModel viewModel = new ConversationViewModel();

    private RecyclerView messagesList;
    private EditText messageText;
    private MessagesAdapter messagesAdapter;
    private LinearLayoutManager messagesLayoutManager;
    private ConversationContract.Listener presenter;

    private String chatTitle;
    private String chatParticipantsHash;
    private String chatId;
    private String author;
    private String authorName;
    private String notificationContent;
    /**
     * Seconds value read from the intent; setChat sets it to -1, which ends notification mode.
     */
    private double notificationTS;
    private String notificationId;

    private OnEndlessScrollListener scrollListener;
    /**
     * Lets showProgress display the progress bar only the first time it is called.
     */
    private boolean firstCall = true;
    /**
     * Next page to request, starting at 1; it advances only after a full page arrives.
     */
    private int page = 1;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Appends the message carried by the broadcast to the adapter. Intents without that
            // extra, or with a null message, are ignored.
            if (intent != null && intent.hasExtra("CONVERSATION_MESSAGE")) {
                Message message = intent.getParcelableExtra("CONVERSATION_MESSAGE");
                if (message != null) {
                    messagesAdapter.addMessage(message);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        presenter = new ConversationPresenter(this);
        // Intent data is read before the title is set, because the title comes from it.
        initData();
        //noinspection ConstantConditions
        setTitle(Utils.null2String(chatTitle));
        initView();
        initProgressBar();

        setAnalyticsScreenName("chat");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent replaces the open chat: its id, hash and title, notification mode and
        // the messages and page shown.
        setIntent(intent);
        // author is cleared so that an earlier notification cannot keep isNotification true; page
        // and the list also restart for the new chat.
        author = null;
        page = 1;
        messagesAdapter.clear();
        initData();
        setTitle(Utils.null2String(chatTitle));
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_NEW_MESSAGE");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Marks the chat as read each time the screen starts.
        updateUnread();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A short first page is loaded again here: it replaces what is shown instead of adding to it.
        if (page == 1) messagesAdapter.clear();
        refresh();
        // Records the visible chat in app-wide state while the screen is resumed; onPause clears
        // it.
        BeaconApp.get().setChatId(chatId);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BeaconApp.get().setChatId(null);
    }

    @Override
    protected void onStop() {
        // Matches the registration in onStart, so broadcasts reach the list only between onStart
        // and onStop.
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.finish();
        super.onDestroy();
    }

    @Override
    public void setActionsListener(ConversationContract.Listener contract) {
        presenter = contract;
    }

    @Override
    public void setChat(Chat chat) {
        // A null chat is ignored. Clearing the author and notification text and setting the
        // timestamp to -1 turns a notification screen into a normal chat, so the next refresh
        // loads messages by chatId.
        if (chat != null) {
            chatId = chat.chatId;
            if (presenter != null) {
                presenter.removeNotifications(chat.chatId);
            }
            chatTitle = chat.getConversationName();
            //noinspection ConstantConditions
            setTitle(Utils.null2String(chatTitle));

            author = null;
            authorName = null;
            notificationContent = null;
            notificationTS = -1;
        }
    }

    @Override
    public void refresh() {
        // There are three modes. A notification shows one synthesized message. A known chatId
        // loads messages. A hash alone first resolves the chat through fetchChat, which calls
        // refresh again once a stored chat is found.
        if (isNotification()) {
            messagesAdapter.clear();
            messagesAdapter.addMessage(makeNotificationMessage());
        } else if (presenter != null) {
            if (!Utils.isEmpty(chatId)) {
                if (Utils.isEmpty(chatTitle)) {
                    presenter.fetchName(chatId);
                }

                loadMessages();
                presenter.removeNotifications(chatId);
            } else if (!Utils.isEmpty(chatParticipantsHash)) {
                presenter.fetchChat(parseParticipantHash());
            }
        }
    }

    @Override
    public void updateNotifications() {
        MessageNotificationHelper helper = new MessageNotificationHelper(this);
        helper.clearAll();
        helper.showNotifications();
    }

    @Override
    public void showProgress() {
        if (firstCall) {
            super.showProgress();
            firstCall = false;
        }
    }

    @Override
    public void onLoadMore() {
        // Triggered by the scroll listener. It loads the page stored in page, which grew only if
        // the last page was full.
        loadMessages();
    }

    private void initData() {
        // A true CONVERSATION_TAG selects notification mode and reads the message fields;
        // otherwise the chat is identified by hash, id and name.
        if (getIntent().hasExtra("CONVERSATION_TAG")
                && getIntent().getBooleanExtra("CONVERSATION_TAG", false)) {
            chatTitle = getString(R.string.notifications_list_row_title);
            author = getIntent().getStringExtra("CONVERSATION_AUTHOR");
            authorName = getIntent().getStringExtra("CONVERSATION_AUTHOR_NAME");
            notificationContent = getIntent().getStringExtra("CONVERSATION_CONTENT");
            // Without a date extra, the current time in seconds is used, which keeps
            // notificationTS above zero.
            notificationTS = getIntent().getDoubleExtra("CONVERSATION_DATE", now());
            notificationId = getIntent().getStringExtra("CONVERSATION_ID");
        } else {
            chatParticipantsHash = getIntent().getStringExtra("CONVERSATION_HASH");
            chatTitle = getIntent().getStringExtra("CONVERSATION_NAME");
            chatId = getIntent().getStringExtra("CONVERSATION_ID");
        }
    }

    private void initView() {
        messagesList = findViewById(R.id.conversation_messages);
        messagesList.setHasFixedSize(true);
        messagesLayoutManager = new LinearLayoutManager(this);
        // Reverse layout places position 0 at the bottom of the list.
        messagesLayoutManager.setReverseLayout(true);
        messagesList.setLayoutManager(messagesLayoutManager);

        messagesAdapter = new MessagesAdapter();
        messagesAdapter.setUserId(SharedPreferenceUtils.getUserCredentials(this).ID);
        messagesList.setAdapter(messagesAdapter);

        scrollListener = new OnEndlessScrollListener(messagesLayoutManager);
        scrollListener.setCallback(this);
        scrollListener.setVisibleThreshold(LIMIT);

        messagesList.addOnScrollListener(scrollListener);

        messageText = findViewById(R.id.conversation_message_txt);
        // Prefills the input from a string extra named CONVERSATION_MESSAGE, if the intent has
        // one.
        messageText.setText(getIntent().getStringExtra("CONVERSATION_MESSAGE"));
        AppCompatButton button = findViewById(R.id.send_button);
        button.setOnClickListener(view -> sendMessage());
    }

    private String parseParticipantHash() {
        // The hash is a "|"-separated list of participant entries. With own id "a",
        // "user:a|user:b" yields "b". Zero or more than one other participant returns null.
        String[] hash = chatParticipantsHash.split("\\|");
        Set<String> participants = new HashSet<>();
        String userId = SharedPreferenceUtils.getUserCredentials(this).ID;

        for (int i = 0; i < hash.length; i++) {
            String participant = hash[i].replace(USER, "");

            if (!participant.equals(userId)) {
                participants.add(participant);
            }
        }

        if (participants.size() == 1) {
            for (String id : participants) {
                return id;
            }
        }

        return null;
    }

    private void sendMessage() {
        if (presenter != null) {
            String message = messageText.getText().toString();
            String userId = SharedPreferenceUtils.getUserCredentials(this).ID;
            if (!message.isEmpty()) {
                List<String> participants = new ArrayList<>();
                // In notification mode, the author and the current user form the participant list.
                // Otherwise the hash entries are sent as they are, or null is sent when there is
                // no hash and only chatId identifies the chat.
                if (!isNotification()) {
                    if (chatParticipantsHash != null && !chatParticipantsHash.isEmpty()) {
                        participants = Arrays.asList(chatParticipantsHash.split("\\|"));
                    } else {
                        participants = null;
                    }
                } else {
                    participants.add(USER + author);
                    participants.add(USER + userId);
                }

                // The message is posted even when offline; the alert only informs the user
                // afterwards.
                postMessage(userId, chatId, participants, message);

                if (!Utils.isConnected(this)) {
                    showAlert(R.string.error_network_chat_title, R.string.error_network_chat_message);
                }
            }
            // The input is cleared even when it was empty.
            messageText.setText("");
        }
    }

    private void postMessage(String uid, String cid, List<String> participants, String message) {
        viewModel.postMessage(uid, cid, participants, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(postedMessage -> {
                    if (postedMessage != null) {
                        if (messagesAdapter != null) {
                            messagesAdapter.addMessage(postedMessage);
                        }

                        // fetchName loads the stored chat for the posted message's chatId. This
                        // lets a chat opened from a hash or a notification pick up its id and
                        // title through setChat.
                        if (presenter != null && !Utils.isEmpty(postedMessage.chatId)) {
                            presenter.fetchName(postedMessage.chatId);
                        }
                    }
                });
    }

    private void updateUnread() {
        if (presenter != null) {
            // Falls back to the notification's id when no chatId is set, as in notification mode.
            presenter.updateUnread( !Utils.isEmpty(chatId) ? chatId : notificationId );
        }
    }

    private void loadMessages() {
        String userId = SharedPreferenceUtils.getUserCredentials(this).ID;
        // The adapter shows a loading state until finallyDo runs, which also tells the scroll
        // listener it may request again.
        messagesAdapter.setLoading(true);
        viewModel.getMessages(userId, chatId, page, LIMIT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> {
                    messagesAdapter.setLoading(false);
                    messagesAdapter.notifyDataSetChanged();
                    scrollListener.finishLoading();
                })
                .onErrorReturn(error -> null)
                .subscribe(messageList -> {
                    if (messageList != null && !messageList.isEmpty()) {
                        messagesAdapter.addData(messageList);

                        // Example: 20 messages on page 1 move page to 2, while 12 messages keep
                        // page at 1, so the next load asks for page 1 again.
                        if (messageList.size() == LIMIT) {
                            page++;
                        }
                    }
                });
    }

    private Message makeNotificationMessage() {
        Message message = new Message();
        message.authorId = author;
        message.authorName = authorName;
        // chatId may be null here, since initData reads no chat id in notification mode.
        message.chatId = chatId;
        message.message = notificationContent;
        message.timestamp = notificationTS;

        return message;
    }

    private boolean isNotification() {
        // All three must hold: a non-empty author, non-empty content and a positive timestamp.
        return !Utils.isEmpty(author) && !Utils.isEmpty(notificationContent) && notificationTS > 0;
    }

    private double now() {
        // Integer division turns milliseconds into whole seconds, the unit used for
        // notificationTS.
        return System.currentTimeMillis() / 1000;
    }
}
