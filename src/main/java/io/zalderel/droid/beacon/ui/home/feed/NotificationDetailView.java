package io.zalderel.droid.beacon.ui.home.feed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.FeedEntry;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;

/**
 * Custom view showing the details of a feed notification.
 */
public class NotificationDetailView extends LinearLayout {

    /**
     * Inflating code calls this constructor; the child views looked up in renderData must already
     * be attached before it is used.
     */
    public NotificationDetailView(Context context) {
        super(context);
    }

    public NotificationDetailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NotificationDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fills the title, date and content views and wires the chat button to open a conversation
     * with the entry's author. Each call with an entry replaces the previous chat listener, since
     * a button holds only one click listener.
     */
    public void renderData(FeedEntry entry) {
        // With a null entry the text views and the chat button keep whatever they had before.
        if (entry!=null) {
            ((TextView) findViewById(R.id.feed_mn_title)).setText(entry.object.title);
            ((TextView) findViewById(R.id.feed_mn_date)).setText(Utils.formatDate(entry.object.createdOn, "MMM dd, yyyy, h:mm a"));
            ((TextView) findViewById(R.id.feed_mn_content)).setText(entry.object.description);
            setChatListener(v -> gotoChat(entry));
        }
    }

    public void setCheckInListener(OnClickListener listener) {
        findViewById(R.id.feed_mn_check_button).setOnClickListener(listener);
    }

    public void setEmergencyListener(OnClickListener listener) {
        findViewById(R.id.feed_mn_emergency_button).setOnClickListener(listener);
    }

    public void setChatListener(OnClickListener listener) {
        findViewById(R.id.feed_mn_chat_button).setOnClickListener(listener);
    }

    /**
     * Opens the conversation screen, keyed "user:<me>|user:<author>" as the map keys a teammate's
     * chat, and labelled with the author's name.
     */
    private void gotoChat(FeedEntry entry) {
        Intent intent = new Intent(getContext(), ConversationActivity.class);
        intent.putExtra("CONVERSATION_HASH", "user:" + SharedPreferenceUtils.getUserCredentials(getContext()).ID
                + "|user:" + entry.object.author);
        intent.putExtra("CONVERSATION_NAME", entry.object.authorName);
        getContext().startActivity(intent);
    }
}
