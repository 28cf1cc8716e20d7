/*
 * Declares the two sides of the team screen: the presenter loads teams and refreshes one by id,
 * the view displays them.
 */
package io.zalderel.droid.beacon.ui.team;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Team;

import java.util.List;

public class TeamContract {

  interface Listener extends Presenter {
    void getTeams();

    void fetchSelectedTeam(String teamId);
  }

  interface View {
      void setListener(Listener listener);

      void showTeams(List<Team> teams);

      void updateSelectedTeamName(Team team);
  }

}
