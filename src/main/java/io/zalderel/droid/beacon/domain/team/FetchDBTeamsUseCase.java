/*
 * Lists every team stored in the local database by returning the manager's observable, without a
 * network call.
 */
package io.zalderel.droid.beacon.domain.team;

import io.zalderel.droid.beacon.data.db.TeamUserDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Team;

import java.util.List;

import rx.Observable;

public class FetchDBTeamsUseCase implements UseCase<List<Team>> {

    private TeamUserDBManager dbManager = new TeamUserDBManager();

    @Override
    public Observable<List<Team>> execute() {

        return dbManager.listTeams();

    }
}
