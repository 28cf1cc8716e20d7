/*
 * Loads teams for the team screen, showing the local database copy first and then a sorted list
 * from the API. It attaches itself to the view in its constructor and detaches in finish by
 * clearing the view's listener.
 */
package io.zalderel.droid.beacon.ui.team;

import io.zalderel.droid.beacon.domain.team.FetchAPITeamsUseCase;
import io.zalderel.droid.beacon.domain.team.FetchDBTeamUseCase;
import io.zalderel.droid.beacon.domain.team.FetchDBTeamsUseCase;
import io.zalderel.droid.beacon.entities.Team;

import java.util.Collections;
import java.util.Comparator;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TeamPresenter implements TeamContract.Listener {

  private static final String TAG = "TeamPresenter";
  private TeamContract.View view;

  public TeamPresenter(TeamContract.View view) {
    this.view = view;
    this.view.setListener(this);
  }

  @Override public void init() {

  }

  @Override public void getTeams() {
    FetchAPITeamsUseCase fetchAPITeamsUseCase = new FetchAPITeamsUseCase();
    FetchDBTeamsUseCase fetchDBTeamsUseCase = new FetchDBTeamsUseCase();
    TeamComparator comparator = new TeamComparator();

    // Database teams are shown unsorted; if either fetch fails, or the API returns nothing, the
    // database list stays on screen.
    fetchDBTeamsUseCase.execute()
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(teams -> {
          view.showTeams(teams);
          return fetchAPITeamsUseCase.execute();
        })
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn(throwable -> null)
        .subscribe(teams -> {
          // An empty API result is ignored so it cannot wipe the database list already shown.
          if (teams != null && !teams.isEmpty()) {
            Collections.sort(teams, comparator);
            view.showTeams(teams);
          }
        });
  }

  @Override public void fetchSelectedTeam(String teamId) {
    // Errors become null, which the view receives and saves.
    new FetchDBTeamUseCase(teamId).execute()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn(throwable -> null)
        .subscribe(team -> view.updateSelectedTeamName(team));
  }

  @Override public void finish() {
    this.view.setListener(null);
  }

  private class TeamComparator implements Comparator<Team> {
    /**
     * For example "beta" versus "Alpha" gives a positive result, so Alpha sorts first; a null name
     * versus "x" gives Boolean.compare(false, true), which is -1.
     */
    @Override public int compare(final Team t1, final Team t2) {
      // Teams with a null name come first. Otherwise the order ignores case.
      return t1.name != null && t2.name != null ? t1.name.compareToIgnoreCase(t2.name) : Boolean.compare(t1.name != null, t2.name != null);
    }
  }
}
