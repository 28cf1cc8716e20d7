/*
 * Backs a ListView of teams with a single selection. selectedTeam holds which team is chosen,
 * matched by teamId, while selectedHolder points at the row currently showing the check mark so a
 * new click can hide it without a full redraw. Rows are recycled, with a ViewHolder kept in each
 * view's tag.
 */
package io.zalderel.droid.beacon.ui.team;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Team;

import java.util.ArrayList;
import java.util.List;

public class TeamAdapter extends BaseAdapter {

  /**
   * Replaced by reference in setTeams; callers must call notifyDataSetChanged themselves.
   */
  private List<Team> teams = new ArrayList<>();
  private ViewHolder selectedHolder;
  private Team selectedTeam;

  public TeamAdapter(Team team) {
    selectedTeam = team;
  }

  @Override
  public int getCount() {
    return teams.size();
  }

  @Override
  public Object getItem(final int position) {
    return teams.get(position);
  }

  @Override
  public long getItemId(final int position) {
    // Positions double as ids, so ids change whenever the list changes.
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    View view = convertView;
    ViewHolder holder;

    if (convertView == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_team, parent, false);
      holder = new ViewHolder(view);
      view.setTag(holder);
    } else {
      // A recycled row already carries its holder in its tag, skipping the view lookups.
      holder = (ViewHolder) view.getTag();
    }

    onBindViewHolder(holder, position);

    return view;
  }

  private void onBindViewHolder(final ViewHolder holder, final int position) {
    final Team team = teams.get(position);
    holder.teamNameTxt.setText(team.name);
    // Compared by teamId so a saved Team instance matches a freshly loaded one with the same id.
    if (selectedTeam != null && selectedTeam.teamId.equals(team.teamId)) {
      holder.checkBox.setVisibility(View.VISIBLE);
      selectedHolder = holder;
    } else {
      holder.checkBox.setVisibility(View.GONE);
      selectedHolder = null;
    }
    // Rebound on every bind so a recycled row's click acts on the team it now shows.
    holder.root.setOnClickListener((view) -> toggleSelection(team, holder));
  }

  private void toggleSelection(Team team, ViewHolder holder) {
    // Clicking the selected team clears the selection; INVISIBLE keeps the icon's space, unlike
    // GONE used in binding.
    if (selectedTeam != null && selectedTeam.teamId.equals(team.teamId)) {
      selectedTeam = null;
      holder.checkBox.setVisibility(View.INVISIBLE);
    } else {
      selectedTeam = team;
      if (selectedHolder != null) {
        selectedHolder.checkBox.setVisibility(View.INVISIBLE);
      }

      selectedHolder = holder;
      selectedHolder.checkBox.setVisibility(View.VISIBLE);
      // A full redraw makes every row's check mark agree with selectedTeam again.
      notifyDataSetChanged();
    }
  }

  public void setTeams(final List<Team> teams) {
    this.teams = teams;
  }

  public Team getSelectedTeam() {
    return selectedTeam;
  }

  public void setSelectedTeam(final Team selectedTeam) {
    this.selectedTeam = selectedTeam;
  }

  /**
   * Caches the row's views so getView does not search them on each bind.
   */
  static class ViewHolder {
    public View root;
    public TextView teamNameTxt;
    public ImageView checkBox;

    public ViewHolder(View view) {
      root = view;
      teamNameTxt = view.findViewById(R.id.team_name);
      checkBox = view.findViewById(R.id.team_check_box);
    }
  }
}
