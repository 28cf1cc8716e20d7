/*
 * Feeds the chat list rows by holding the chats to show and a set of selected chat ids, and
 * binding each row's name, last message, relative time, unread dot, type icon and selection tick.
 * setData replaces the rows, and toggleSelection and removeSelection edit the selected set; each
 * of them calls notifyDataSetChanged so the list redraws. getView recycles rows through a
 * ViewHolder kept in the view's tag.
 */
package io.zalderel.droid.beacon.ui.home.chats;

import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatsAdapter extends BaseAdapter {

    private static final String TAG = ChatsAdapter.class.getSimpleName();

    private List<Chat> chats = new ArrayList<>();
    /**
     * Selection is kept by chat id rather than by position, so a ticked chat stays ticked after
     * setData reorders the rows.
     */
    private Set<String> selected = new HashSet<>();

    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its holder cached in the tag, while a recycled row reuses that
        // holder; either way every field is rebound below, so nothing carries over from the row's
        // previous chat.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_chat, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        onBindViewHolder(viewHolder, position);
        return convertView;
    }

    public void setData(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        notifyDataSetChanged();
    }

    /**
     * Adds the chat's id if absent and removes it if present; the position must lie within the
     * current rows.
     */
    public void toggleSelection(int position) {
        Chat chat = chats.get(position);
        if (!selected.contains(chat.chatId)) {
            selected.add(chat.chatId);
        } else {
            selected.remove(chat.chatId);
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public List<String> getSelectedChats() {
        return new ArrayList<>(selected);
    }

    private void onBindViewHolder(final ViewHolder holder, int position) {
        final Chat chat = chats.get(position);

        // dateToCompare is taken as seconds, and the cast to long happens before the multiply, so
        // any value above 2,147,483 still converts to milliseconds without int overflow; minutes
        // are the smallest unit shown.
        final CharSequence relativeTimeString = DateUtils.getRelativeTimeSpanString(
                (long) chat.dateToCompare() * 1000,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

        holder.dateTxt.setText(relativeTimeString);

        final boolean isSelected = selected.contains(chat.chatId);
        holder.selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        int unreadVisibility = View.VISIBLE;
        if (chat.unread <= 0) {
            // INVISIBLE rather than GONE keeps the space the dot takes in the layout.
            unreadVisibility = View.INVISIBLE;
        }
        holder.newMsgIndicator.setVisibility(unreadVisibility);

        holder.nameTxt.setText(chat.getConversationName());
        // A missing last message or empty text shows as an empty line; otherwise the text is
        // parsed as HTML, so its tags are rendered rather than printed.
        holder.lastMessageTxt.setText(Html.fromHtml(
                chat.lastMessage != null && !Utils.isEmpty(chat.lastMessage.message)
                        ? chat.lastMessage.message : ""));

        int icon = R.drawable.ic_chat_group;
        if (!Utils.isEmpty(chat.getParticipantId())) {
            icon = R.drawable.ic_chat_single;
        }

        holder.type.setImageResource(icon);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTxt;
        public TextView lastMessageTxt;
        public TextView dateTxt;
        public ImageView selected;
        public ImageView type;
        public View newMsgIndicator;

        public View root;

        public ViewHolder(View root) {
            super(root);
            init(root);
        }

        private void init(View root) {
            nameTxt = root.findViewById(R.id.chat_name);
            lastMessageTxt = root.findViewById(R.id.chat_last_message);
            dateTxt = root.findViewById(R.id.chat_time);
            selected = root.findViewById(R.id.icon_selected);
            type = root.findViewById(R.id.icon_type);
            newMsgIndicator = root.findViewById(R.id.new_msg_indicator);
            this.root = root;
        }
    }
}
