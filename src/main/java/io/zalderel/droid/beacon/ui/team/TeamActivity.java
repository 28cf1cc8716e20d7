/*
 * Presents a list of teams and lets the user pick one, saving the choice to shared preferences. A
 * TeamPresenter reloads teams on every resume and calls back with showTeams and
 * updateSelectedTeamName; the activity seeds the adapter with the saved team so the check mark
 * appears before any data arrives. The done action saves whatever the adapter has selected and
 * closes the screen.
 */
package io.zalderel.droid.beacon.ui.team;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Team;

import java.util.List;

public class TeamActivity extends BaseActivity implements TeamContract.View {

  private static final String TAG = "TeamActivity";
  private ListView teamListView;
  private TeamAdapter teamAdapter;
  private TeamContract.Listener presenter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_team);
    // The presenter's constructor also registers itself through setListener, assigning the same
    // object again.
    presenter = new TeamPresenter(this);

    teamListView = findViewById(R.id.team_list);
    teamAdapter = new TeamAdapter(SharedPreferenceUtils.getTeam(this));
    teamListView.setAdapter(teamAdapter);
    setTitle(getString(R.string.team_title));
    setAnalyticsScreenName("teams");
  }

  @Override protected void onResume() {
    super.onResume();
    // Reloaded on each resume so the list reflects the latest data after returning to the screen.
    presenter.getTeams();
  }

  @Override protected void onDestroy() {
    // finish calls back setListener(null), clearing presenter, which is why updateSelectedTeam
    // checks it for null.
    presenter.finish();
    super.onDestroy();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.team, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_done) {
      // The selection may be null if the user unchecked the only checked row; it is saved as is.
      saveTeam(teamAdapter.getSelectedTeam());
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void setListener(final TeamContract.Listener listener) {
    this.presenter = listener;
  }

  @Override public void showTeams(List<Team> teams) {
    teamAdapter.setTeams(teams);
    teamAdapter.notifyDataSetChanged();

    // After each list arrives the saved team is looked up again so its stored name can be
    // refreshed.
    updateSelectedTeam();
  }

  @Override public void updateSelectedTeamName(Team team) {
    // The presenter maps lookup errors to null, so a null team can reach here and is saved as
    // well.
    saveTeam(team);
    teamAdapter.setSelectedTeam(team);
    teamAdapter.notifyDataSetChanged();
  }

  private void saveTeam(Team team) {
    SharedPreferenceUtils.saveTeam(team, this);
  }

  private void updateSelectedTeam() {
    Team team = SharedPreferenceUtils.getTeam(this);
    if (presenter != null && team != null) {
      presenter.fetchSelectedTeam(team.teamId);
    }
  }

}
