/*
 * Presents teams and users as one ListView index space, teams first, with a divider on the first
 * user row and a check icon on selected rows. Selection is kept in a SparseBooleanArray keyed by
 * row position and holds only true entries, because deselection deletes the key. Every selection
 * change calls notifyDataSetChanged so the icons are redrawn. The activity reads the selection
 * back through getSelectedIds and getItem to build conversation ids.
 */
package io.zalderel.droid.beacon.ui.conversation.create;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.User;

import java.util.ArrayList;
import java.util.List;

public class SelectionAdapter extends BaseAdapter {

    /**
     * setTeams and setUsers store the given references, and the selection is keyed by position
     * rather than by id, so replacing the lists leaves existing selections pointing at whatever
     * now sits at those positions.
     */
    private List<Team> teams;
    private List<User> users;
    private SparseBooleanArray selectedItemsIds;

    public SelectionAdapter() {
        this.teams = new ArrayList<>();
        this.users = new ArrayList<>();
        this.selectedItemsIds = new SparseBooleanArray();
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return teams.size() + users.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the teams are shifted down; e.g. with 2 teams and 3 users, position 3
        // returns users.get(1).
        List<?> list = i < teams.size() ? teams : users;
        if (list == users) {
            i = i - teams.size();
        }
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, which matches how selections are keyed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            view = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.card_participant, viewGroup, false);
            vh = new ViewHolder(view);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        onBindViewHolder(vh, i);
        return view;
    }

    private void onBindViewHolder(ViewHolder viewHolder, int position) {
        String name = position < teams.size() ?
                teams.get(position).name :
                users.get(position - teams.size()).name;
        viewHolder.nameTxt.setText(name);


        // The divider marks the boundary between teams and users; with 2 teams it appears on
        // position 2, and on no row if there are no users.
        viewHolder.divider.setVisibility(
                position == teams.size() ?
                        View.VISIBLE : View.GONE);

        // A resource id of 0 means no drawable, so unselected rows show no left icon.
        viewHolder.nameTxt.setCompoundDrawablesWithIntrinsicBounds(
                selectedItemsIds.get(position) ?
                        R.drawable.ic_item_selected : 0, 0, 0, 0);
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        selectedItemsIds.clear();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    static class ViewHolder {
        public TextView nameTxt;
        public View divider;

        public ViewHolder(View view) {
            this.nameTxt = view.findViewById(R.id.participant_name);
            this.divider = view.findViewById(R.id.divider);
        }
    }
}
