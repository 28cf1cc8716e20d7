/*
 * Shows a conversation's messages in a RecyclerView, followed by one extra loader row at the end
 * whenever any messages are present. getItemCount and getItemViewType work together so that
 * positions below the last one map to messages and the last one maps to a progress row. A message
 * row uses the "self" layout when its author id matches the id given to setUserId, and the "any"
 * layout otherwise. Message bodies are parsed as HTML, and every link in them is rewired to open
 * the report detail screen for that message. setData, addData and addMessage skip messages already
 * in the list, judged by List.contains, and then refresh the whole list.
 */
package io.zalderel.droid.beacon.ui.conversation;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Message;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final private static String TAG = "MessagesAdapter";

    /**
     * View-type codes from getItemViewType, which onCreateViewHolder maps to layouts; LOAD is
     * negative so it can never clash with the two message layouts.
     */
    final private static int VIEW_TYPE_ANY = 0;
    final private static int VIEW_TYPE_SELF = 1;
    final private static int VIEW_TYPE_LOAD = -1;

    /**
     * Id of the current user, compared with each message's authorId to pick the self layout; while
     * it is null no message is drawn as self.
     */
    private String userId;
    private List<Message> messages;
    /**
     * Only read when the loader row is bound; setLoading changes it without notifying, so the bar
     * shows or hides on the loader row's next bind.
     */
    private boolean isLoading;

    public MessagesAdapter() {
        messages = new ArrayList<>();
        isLoading = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;

        if (viewType == VIEW_TYPE_LOAD) {
            v = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.card_loader, parent, false);
            vh = new ProgressViewHolder(v);
        } else {
            int layout = viewType == VIEW_TYPE_SELF ? R.layout.card_message_self :
                    R.layout.card_message_any;
            v = LayoutInflater.
                    from(parent.getContext()).
                    inflate(layout, parent, false);
            vh = new MessageViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            Message message = messages.get(position);

            bindMessageText(messageViewHolder.messageTxt, message);

            // The timestamp is in seconds and is widened to long before multiplying, so the
            // millisecond value cannot overflow int; for example 90 becomes 90000 ms, rendered
            // relative to now at minute resolution in abbreviated form.
            CharSequence time = DateUtils.getRelativeTimeSpanString(
                    ((long) message.timestamp) * 1000,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
            messageViewHolder.timeTxt.setText(time);
            // authorTxt is null when the inflated layout has no author view, so the author name is
            // set only on layouts that have one.
            if (messageViewHolder.authorTxt != null) {
                messageViewHolder.authorTxt.setText(Utils.null2String(message.authorName));
            }
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progress.setVisibility(
                    isLoading ? View.VISIBLE : View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        // With no messages there is no loader row either; otherwise the count is one extra, e.g. 3
        // messages give 4 rows with the loader at position 3.
        return messages.isEmpty() ? 0 : messages.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // Every position except the last is a message index, because getItemCount adds exactly one
        // trailing row.
        if (position == 0 || position != getItemCount() - 1) {
            Message message = messages.get(position);
            // An empty or missing authorId never counts as self, even when userId is also empty.
            if (!Utils.isEmpty(message.authorId)) {
                if (message.authorId.equals(userId)) {
                    return VIEW_TYPE_SELF;
                }
            }
            return VIEW_TYPE_ANY;
        }
        return VIEW_TYPE_LOAD;
    }

    /**
     * Replaces the contents of the adapter's own list rather than adopting the caller's list, and
     * still drops duplicates inside the new batch through addData.
     */
    public void setData(List<Message> messages) {
        this.messages.clear();
        addData(messages);
    }

    /**
     * Observable.from runs synchronously here, so each accepted message is appended before the
     * next one is filtered; a repeat within the same batch is therefore dropped as well. finallyDo
     * triggers one notifyDataSetChanged after the whole batch.
     */
    public void addData(List<Message> messages) {
        Observable.from(messages)
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        return !MessagesAdapter.this.messages.contains(message);
                    }
                })
                .finallyDo(new Action0() {
                    @Override
                    public void call() {
                        MessagesAdapter.this.notifyDataSetChanged();
                    }
                })
                .subscribe(new Action1<Message>() {
                    @Override
                    public void call(Message message) {
                        MessagesAdapter.this.messages.add(message);
                    }
                });
    }

    /**
     * A new message goes to index 0, above older ones and away from the trailing loader row; a
     * message already present is ignored and triggers no refresh.
     */
    public void addMessage(Message message) {
        if (!messages.contains(message)) {
            messages.add(0, message);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Replaces every URL span produced by the HTML parse with a ClickableSpan over the same range
     * that opens the report detail for this message; the movement method set at the end is what
     * lets taps on those spans reach onClick.
     */
    private void bindMessageText(final TextView text, final Message message) {

        CharSequence sequence = Html.fromHtml(message.message);
        SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
        URLSpan[] urlSpans = builder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urlSpans) {
            makeLinkClickable(builder, span, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    gotoReportActivity(text.getContext(), message);
                }
            });
        }

        text.setText(builder);
        text.setLinksClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Copies the URL span's start, end and flags onto the new span, then removes the original so a
     * tap runs only the new click handler and does not also open the URL.
     */
    private void makeLinkClickable(SpannableStringBuilder builder,
                                   URLSpan span,
                                   ClickableSpan clickableSpan) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        builder.setSpan(clickableSpan, start, end, flags);
        builder.removeSpan(span);
    }

    private void gotoReportActivity(Context context, Message message) {
        ReportDetailActivity.launch(context, message);
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageTxt;
        public TextView timeTxt;
        public TextView authorTxt;

        public MessageViewHolder(View view) {
            super(view);
            init(view);
        }

        private void init(View v) {
            this.messageTxt = v.findViewById(R.id.message_text);
            this.timeTxt = v.findViewById(R.id.message_time);
            this.authorTxt = v.findViewById(R.id.message_author);
        }

    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progress;

        public ProgressViewHolder(View view) {
            super(view);
            init(view);
        }

        private void init(View v) {
            this.progress = v.findViewById(R.id.conversation_loader);
        }
    }
}
