/*
 * Fetches the user's teams on the io scheduler and calls deleteTeams when the list arrives. It
 * then saves each team through the database manager and emits the saved teams as one list.
 */
package io.zalderel.droid.beacon.domain.team;

import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.data.db.TeamUserDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Team;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FetchAPITeamsUseCase implements UseCase<List<Team>> {

    private UserClient client = new UserClient();
    private TeamUserDBManager dbManager = new TeamUserDBManager();

    @Override
    public Observable<List<Team>> execute() {

        return client.getUserTeams()
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<Team>, Observable<Team>>() {
                    @Override
                    public Observable<Team> call(List<Team> teams) {

                        // This runs once per fetched list, only after a successful fetch and
                        // before the teams are saved.
                        dbManager.deleteTeams();

                        return Observable.from(teams);
                    }
                })
                .flatMap(new Func1<Team, Observable<Team>>() {
                    @Override
                    public Observable<Team> call(Team team) {
                        // Saves can interleave under flatMap, so the final list's order may differ
                        // from the server's.
                        return dbManager.saveTeam(team);
                    }
                }).toList();

    }

}
