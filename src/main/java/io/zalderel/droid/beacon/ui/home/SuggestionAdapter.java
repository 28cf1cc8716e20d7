/*
 * Renders Suggestion items in a ListView row with a type-based icon, a title and an action label,
 * and reports taps to a SuggestionActionListener. The adapter keeps its own data list and
 * overrides getCount, isEmpty and clear to use it, so setData and clear decide what is shown.
 * getView reuses rows through a holder stored in the view's tag. Each bind installs a click
 * listener for the bound item on both the row and its action button.
 */
package io.zalderel.droid.beacon.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Suggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array Adapter for the Suggestion Listview.
 */
public class SuggestionAdapter extends ArrayAdapter<Suggestion> {

    private static final String TAG = "SuggestionAdapter";
    /**
     * Rows are read from this list, not from the array given to the superclass; it starts as a
     * copy of the constructor array.
     */
    private List<Suggestion> data = new ArrayList<>();
    private SuggestionActionListener listener; // If an action is required on one of the Suggestions
    private int layoutId = R.layout.card_suggestion; // Reference to the LayoutId

    public SuggestionAdapter(Context context, int resource, Suggestion[] objects) {
        super(context, resource, objects);
        data.addAll(Arrays.asList(objects));
        // The resource passed in replaces the default card layout, and onCreateViewHolder inflates
        // it.
        layoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestionViewHolder viewHolder;
        // A new row is inflated only when the ListView has none to recycle; a recycled row carries
        // its holder in the tag set here.
        if (convertView == null) {
            viewHolder = onCreateViewHolder(parent);
            convertView = viewHolder.itemView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SuggestionViewHolder) convertView.getTag();
        }
        onBindViewHolder(viewHolder, position);
        return convertView;
    }

    private SuggestionViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        return new SuggestionViewHolder(view);
    }


    private void onBindViewHolder(SuggestionViewHolder holder, int position) {
        Suggestion item = data.get(position);
        holder.icon.setImageResource(iconFromType(item.getSuggestionType()));
        holder.title.setText(item.getSuggestionText());
        holder.action.setText(stringFromType(item.getSuggestionType()));
        // Built anew on each bind, so a recycled row reports its current item. The listener field
        // is read at click time, and a tap before setListener does nothing.
        View.OnClickListener onClickListener = v -> {
            if (listener != null) {
                listener.onSuggestionActionClicked(item);
            }
        };
        holder.itemView.setOnClickListener(onClickListener);
        holder.action.setOnClickListener(onClickListener);
    }

    public void setData(List<Suggestion> suggestions) {
        data.clear();
        // Replaces the whole list; the caller's entries are copied and the caller's list is not
        // kept.
        data.addAll(suggestions);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Empties the list that getCount and getView read, then redraws.
        data.clear();
        notifyDataSetChanged();
    }

    public void setListener(SuggestionActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.size() <= 0;
    }

    /**
     * Maps the suggestion type to the proper icon.
     *
     * @param stringType origin type
     * @return resId to the icon
     */
    private int iconFromType(String stringType) {
        // Unknown types fall back to the chat icon. The type must not be null, since a switch on a
        // null String throws NullPointerException.
        switch (stringType) {
            case "SUGGESTION_TYPE_PLACE":
                return R.drawable.ic_suggestion_place;
            case "SUGGESTION_TYPE_FACILITY":
                return R.drawable.ic_suggestion_facility;
            case "SUGGESTION_TYPE_REPORT":
                return R.drawable.ic_suggestion_report;
            default:
                return R.drawable.ic_chat_single;
        }
    }

    private int stringFromType(String stringType) {
        // Only places get the go label; every other type, known or not, gets view.
        switch (stringType) {
            case "SUGGESTION_TYPE_PLACE":
                return R.string.suggestion_action_go;
            default:
                return R.string.suggestion_action_view;
        }
    }

    /**
     * Callback for action that may be required for one of the Suggestions.
     */
    interface SuggestionActionListener {
        /**
         * Receives the tapped suggestion, whether the row or its action button was tapped.
         */
        void onSuggestionActionClicked(Suggestion action);
    }

    /**
     * View Holder class for the suggestion Lists.
     */
    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public AppCompatButton action;

        /**
         * Uses RecyclerView's holder type only to keep the itemView and three child views.
         * findViewById returns null for an id missing from the row layout, and binding would then
         * fail on that null field.
         */
        SuggestionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.suggestion_icon);
            title = itemView.findViewById(R.id.suggestion_title);
            action = itemView.findViewById(R.id.suggestion_action);
        }
    }
}
