/*
 * Looks up one stored team by id through the database manager, without a network request.
 */
package io.zalderel.droid.beacon.domain.team;

import io.zalderel.droid.beacon.data.db.TeamUserDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Team;

import rx.Observable;

public class FetchDBTeamUseCase implements UseCase<Team>{

    private TeamUserDBManager dbManager = new TeamUserDBManager();
    private String chatId;

    public FetchDBTeamUseCase(String chatId ) {

        this.chatId = chatId;

    }

    @Override
    public Observable<Team> execute() {

        // The field named chatId is passed to this lookup as the team id.
        return dbManager.getTeamWithId( this.chatId );

    }
}
